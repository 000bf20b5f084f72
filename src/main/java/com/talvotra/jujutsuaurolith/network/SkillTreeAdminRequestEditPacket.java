/*
 * Asks the server to open the skill tree editor for a chosen online player. The handler repeats
 * the mutate packet's gate: the sender must pass the m_20310_(2) permission check, and the target
 * must be found by UUID among connected players. It then hands both players to
 * SkillTreeService.openTreeEditor. If either check fails, the request is dropped without a reply.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SkillTreeAdminRequestEditPacket(UUID targetId) {
	public static void encode(SkillTreeAdminRequestEditPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130077_(packet.targetId());
	}

	public static SkillTreeAdminRequestEditPacket decode(FriendlyByteBuf buffer) {
		return new SkillTreeAdminRequestEditPacket(buffer.m_130259_());
	}

	public static void handle(SkillTreeAdminRequestEditPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer editor = context.getSender();
			if (editor == null || !editor.m_20310_(2)) {
				return;
			}
			ServerPlayer target = editor.f_8924_.m_6846_().m_11259_(packet.targetId());
			if (target == null) {
				return;
			}
			SkillTreeService.openTreeEditor(editor, target);
		});
		context.setPacketHandled(true);
	}
}

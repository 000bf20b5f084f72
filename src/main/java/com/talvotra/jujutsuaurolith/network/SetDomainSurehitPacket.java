/*
 * Records which technique id the player's domain surehit uses. On the server thread the handler
 * refuses while the domain expansion effect is active. Otherwise it stores the id in persistent
 * data under aurolith:domain_surehit_tech and shows the player a message naming the technique
 * through getTechniqueDisplayName.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SetDomainSurehitPacket(int techId) {
	public static void encode(SetDomainSurehitPacket packet, FriendlyByteBuf buffer) {
		buffer.writeInt(packet.techId);
	}

	public static SetDomainSurehitPacket decode(FriendlyByteBuf buffer) {
		return new SetDomainSurehitPacket(buffer.readInt());
	}

	public static void handle(SetDomainSurehitPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) {
				return;
			}
			// Invariant: never change the surehit target while a domain is already manifested.
			if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
				return;
			}
			player.getPersistentData().m_128405_("aurolith:domain_surehit_tech", packet.techId);
			// The message is sent only after the store, so it reflects the value just saved.
			player.m_5661_(Component.m_237113_("Domain surehit set to " + YutaCopyService.getTechniqueDisplayName(packet.techId)), true);
		});
		context.setPacketHandled(true);
	}
}

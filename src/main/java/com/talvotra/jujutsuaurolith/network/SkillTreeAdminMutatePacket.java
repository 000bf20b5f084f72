/*
 * Carries an operator's skill tree edit for another online player. The editor and the target UUID
 * are resolved on the server, and then the action selects a SkillTreeService call. Node actions
 * use nodeId, stat actions use statId and amount, PRESTIGE uses amount, and RESET, LIQUIDATE and
 * UNLOCK_ALL use only the target. Each of the last four then sends the target's snapshot back to
 * the editor.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SkillTreeAdminMutatePacket(
		UUID targetId,
		Action action,
		String nodeId,
		String statId,
		int amount) {
	public enum Action {
		NODE_ADD,
		NODE_REMOVE,
		STAT_ADD,
		STAT_SET,
		RESET,
		LIQUIDATE,
		UNLOCK_ALL,
		PRESTIGE
	}

	public static void encode(SkillTreeAdminMutatePacket packet, FriendlyByteBuf buffer) {
		buffer.m_130077_(packet.targetId());
		buffer.m_130068_(packet.action());
		// Null ids are written as empty strings, so every decoded packet carries a non-null nodeId
		// and statId.
		buffer.m_130070_(packet.nodeId() == null ? "" : packet.nodeId());
		buffer.m_130070_(packet.statId() == null ? "" : packet.statId());
		buffer.m_130130_(packet.amount());
	}

	public static SkillTreeAdminMutatePacket decode(FriendlyByteBuf buffer) {
		return new SkillTreeAdminMutatePacket(
				buffer.m_130259_(),
				buffer.m_130066_(Action.class),
				buffer.m_130277_(),
				buffer.m_130277_(),
				buffer.m_130242_());
	}

	public static void handle(SkillTreeAdminMutatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer editor = context.getSender();
			// Both the editor and target are resolved on the server, and the editor's permission is
			// re-checked here. A modified client cannot mint points for an arbitrary player.
			if (editor == null || !editor.m_20310_(2)) {
				return;
			}
			// Looks up the target among the server's connected players by UUID. An offline or
			// unknown id ends the request.
			ServerPlayer target = editor.f_8924_.m_6846_().m_11259_(packet.targetId());
			if (target == null) {
				return;
			}
			// Any IllegalArgumentException, whether from fromId on an unknown id or from a service
			// call, skips the rest of that case, including its snapshot sync.
			try {
				switch (packet.action()) {
					// The node and stat cases pass the editor to the service, while the four bulk
					// cases below call syncEditorSnapshot themselves.
					case NODE_ADD -> SkillTreeService.adminUnlockNode(editor, target,
							SkillTreeNode.fromId(packet.nodeId()));
					case NODE_REMOVE -> SkillTreeService.adminLockNode(editor, target,
							SkillTreeNode.fromId(packet.nodeId()));
					case STAT_ADD -> SkillTreeService.adminAdjustStatPoints(editor, target,
							SkillTreeStat.fromId(packet.statId()), packet.amount());
					case STAT_SET -> SkillTreeService.adminSetStatPoints(editor, target,
							SkillTreeStat.fromId(packet.statId()), packet.amount());
					case RESET -> {
						SkillTreeService.reset(target);
						syncEditorSnapshot(editor, target);
					}
					case LIQUIDATE -> {
						SkillTreeService.liquidate(target);
						syncEditorSnapshot(editor, target);
					}
					case UNLOCK_ALL -> {
						SkillTreeService.fullUnlock(target);
						syncEditorSnapshot(editor, target);
					}
					case PRESTIGE -> {
						SkillTreeService.addPrestigeLevel(target, packet.amount());
						syncEditorSnapshot(editor, target);
					}
				}
			} catch (IllegalArgumentException ignored) {
				// A forged identifier or impossible amount must not become an exploit path.
			}
		});
		context.setPacketHandled(true);
	}

	private static void syncEditorSnapshot(ServerPlayer editor, ServerPlayer target) {
		// Sends the target's snapshot to the editor, tagged with the target's id and name.
		AurolithNetwork.syncSkillTreeSnapshot(
				editor, SkillTreeService.getSnapshot(target), false, true, target.m_20148_(), target.m_36316_().getName());
	}
}

/*
 * Handles a client request to pick or clear the player's active copied technique. On the server
 * thread it first checks copy authority, then reads the current active id from persistent data. A
 * positive id switches to that copy and re-syncs advancements and the cycler display, while zero
 * or below clears it. Both paths that change state end by sending copy data back, and requests
 * that change nothing return before any sync.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SetActiveCopyTechniquePacket(int techniqueId) {
	public static void encode(SetActiveCopyTechniquePacket packet, FriendlyByteBuf buffer) {
		buffer.writeInt(packet.techniqueId);
	}

	public static SetActiveCopyTechniquePacket decode(FriendlyByteBuf buffer) {
		return new SetActiveCopyTechniquePacket(buffer.readInt());
	}

	public static void handle(SetActiveCopyTechniquePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) {
				return;
			}
			// Invariant: a non-Geto user needs Yuta copy authority and a fully manifested Rika.
			JujutsucraftModVariables.PlayerVariables vars = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			// A value of 18 in either technique slot skips both checks below. A missing capability
			// counts as not Geto, so the checks still apply.
			boolean isGeto = vars != null && (vars.PlayerCurseTechnique == 18 || vars.PlayerCurseTechnique2 == 18);
			if (!isGeto) {
				if (!YutaCopyService.hasSkillCopyAdvancement(player)) {
					return;
				}
				if (!YutaRikaService.isFullManifestation(player)) {
					player.m_240418_(Component.m_237115_("message.jujutsucraft_aurelionite.rika_required"), true);
					return;
				}
			}

			int currentActive = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
			// Zero or a negative id means clear. With active 5 and packet 0 the copy is cleared
			// and synced, while active 0 with packet -1 does nothing.
			if (packet.techniqueId <= 0) {
				if (currentActive <= 0) {
					return;
				}
				YutaRikaService.clearActiveCopyTechnique(player);
			} else {
				if (currentActive == packet.techniqueId) {
					return;
				}
				// The id must appear in the player's stored copy list, so a client cannot activate
				// a technique it has not copied.
				if (!hasCopiedTechnique(player, packet.techniqueId)) {
					return;
				}
				// Selecting a new copy clears the previous one first.
				YutaRikaService.clearActiveCopyTechnique(player);
				player.getPersistentData().m_128405_("aurolith:active_copy_technique", packet.techniqueId);
				YutaCopyService.syncTechniqueAdvancements(player, packet.techniqueId);
				CyclerDisplayService.syncToPlayer(player, false);
			}
			AurolithNetwork.syncCopyData(player);
		});
		context.setPacketHandled(true);
	}

	/**
	 * Scans the yuta_copies entries in order and returns on the first entry whose techniqueId
	 * matches.
	 */
	private static boolean hasCopiedTechnique(ServerPlayer player, int techniqueId) {
		ListTag copies = player.getPersistentData().m_128437_("yuta_copies", 10);
		for (int i = 0; i < copies.size(); i++) {
			if (copies.m_128728_(i).m_128451_("techniqueId") == techniqueId) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Lets the client reorder the player's stored copy list. The decoder caps the count at
 * MAX_COPY_TECHNIQUES before allocating. The handler maps each stored entry by techniqueId and
 * accepts the request only if it is an exact permutation of the stored ids. It then rebuilds the
 * list in the requested order and syncs copy data.
 */
package com.talvotra.jujutsuaurolith.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SetCopyOrderPacket(int[] techniqueIds) {
	public static void encode(SetCopyOrderPacket packet, FriendlyByteBuf buffer) {
		buffer.writeInt(packet.techniqueIds.length);
		for (int id : packet.techniqueIds) {
			buffer.writeInt(id);
		}
	}

	public static SetCopyOrderPacket decode(FriendlyByteBuf buffer) {
		int count = NetworkInputLimits.requireCount(
				buffer.readInt(), NetworkInputLimits.MAX_COPY_TECHNIQUES, "copy techniques");
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = buffer.readInt();
		}
		return new SetCopyOrderPacket(ids);
	}

	public static void handle(SetCopyOrderPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) {
				return;
			}

			ListTag existing = player.getPersistentData().m_128437_("yuta_copies", 10);

			// The parallel ids array feeds the permutation check, and the map lets the rebuild
			// find each entry by its id.
			int[] existingTechniqueIds = new int[existing.size()];
			Map<Integer, CompoundTag> copyMap = new HashMap<>();
			for (int i = 0; i < existing.size(); i++) {
				CompoundTag tag = existing.m_128728_(i);
				int techniqueId = tag.m_128451_("techniqueId");
				existingTechniqueIds[i] = techniqueId;
				copyMap.put(techniqueId, tag);
			}
			// Invariant: an order packet may change only the cycle, never the inventory.
			if (!NetworkInputLimits.isExactPermutation(existingTechniqueIds, packet.techniqueIds)) {
				return;
			}

			ListTag newList = new ListTag();
			// copyMap.get cannot return null here, because the permutation check already rejected
			// duplicates and unknown ids. For example, stored [3,7,9] with a request of [9,3,7] is
			// rebuilt as 9, 3, 7.
			for (int techId : packet.techniqueIds) {
				newList.add(copyMap.get(techId).m_6426_());
			}

			player.getPersistentData().m_128365_("yuta_copies", newList);
			AurolithNetwork.syncCopyData(player);
		});
		context.setPacketHandled(true);
	}
}

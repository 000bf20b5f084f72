/*
 * Keeps the chunks around a caster's barrier loaded by holding tickets keyed to that caster, and
 * records the ticketed chunk keys as a long array in the caster's persistent data.
 * syncBarrierChunks builds the wanted set from one or more centers, drops tickets outside it, adds
 * tickets for new chunks, then stores the set for the next comparison. clearBarrierChunks drops
 * every recorded ticket and the record itself. Additions and removals use the same ticket type,
 * distance and caster key, so each removal pairs with an earlier addition.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class BarrierChunkLoadingService {
	private static final String TRACKED_CHUNKS_KEY = "jujutsucraft_aurelionite:barrier_loaded_chunks";
	private static final TicketType<ChunkPos> BARRIER_TICKET = TicketType.<ChunkPos>m_9462_("jujutsucraft_aurelionite_barrier", Comparator.comparingLong(ChunkPos::m_45588_));
	private static final int TICKET_DISTANCE = 2;
	private static final double CHUNK_PADDING = 2.0;

	private BarrierChunkLoadingService() {
	}

	public static void syncBarrierChunks(LivingEntity caster, double radius) {
		// The one-argument form centres on the coordinates stored under x_pos_doma, y_pos_doma and
		// z_pos_doma in the caster's data.
		syncBarrierChunks(caster, radius, readCenter(caster));
	}

	public static void syncBarrierChunks(LivingEntity caster, double radius, Vec3... centers) {
		if (caster == null || !(caster.m_9236_() instanceof ServerLevel level))
			return;
		Set<Long> desired = new HashSet<>();
		// A null centers array leaves the wanted set empty, so the loop below releases every
		// tracked ticket.
		if (centers != null) {
			for (Vec3 center : centers)
				addChunksForCenter(desired, center, radius);
		}
		CompoundTag data = caster.getPersistentData();
		Set<Long> current = readTrackedChunks(data);

		// Release tickets for chunks no longer covered, then add tickets for new ones
		for (long chunkPos : current) {
			if (desired.contains(chunkPos))
				continue;
			ChunkPos pos = new ChunkPos(chunkPos);
			level.m_7726_().m_8438_(BARRIER_TICKET, pos, TICKET_DISTANCE, ticketKey(caster));
		}
		// Only chunks not already tracked get a new ticket, so repeated calls over the same area
		// add nothing.
		for (long chunkPos : desired) {
			if (current.contains(chunkPos))
				continue;
			ChunkPos pos = new ChunkPos(chunkPos);
			level.m_7726_().m_8387_(BARRIER_TICKET, pos, TICKET_DISTANCE, ticketKey(caster));
			level.m_6325_(pos.f_45578_, pos.f_45579_);
		}
		storeTrackedChunks(data, desired);
	}

	public static void clearBarrierChunks(LivingEntity caster) {
		if (caster == null || !(caster.m_9236_() instanceof ServerLevel level))
			return;
		CompoundTag data = caster.getPersistentData();
		for (long chunkPos : readTrackedChunks(data)) {
			ChunkPos pos = new ChunkPos(chunkPos);
			level.m_7726_().m_8438_(BARRIER_TICKET, pos, TICKET_DISTANCE, ticketKey(caster));
		}
		// Removing the record means the next sync starts from an empty set and adds tickets for
		// its whole area again.
		data.m_128473_(TRACKED_CHUNKS_KEY);
	}

	private static Vec3 readCenter(LivingEntity caster) {
		return new Vec3(caster.getPersistentData().m_128459_("x_pos_doma"), caster.getPersistentData().m_128459_("y_pos_doma"),
				caster.getPersistentData().m_128459_("z_pos_doma"));
	}

	// Ticket key derived from the caster's UUID, so casters sharing a chunk hold separate tickets.
	private static ChunkPos ticketKey(LivingEntity caster) {
		UUID id = caster.m_20148_();
		return new ChunkPos(id.getMostSignificantBits() ^ id.getLeastSignificantBits());
	}

	private static void addChunksForCenter(Set<Long> chunks, Vec3 center, double radius) {
		if (chunks == null || center == null)
			return;
		// A negative radius counts as 0, and two blocks of padding are always added; e.g. radius
		// 10 reaches 12 blocks to either side. The loops take the full square of chunks between
		// the bounds, and chunks shared by overlapping centers merge in the set.
		double expandedRadius = Math.max(radius, 0.0) + CHUNK_PADDING;
		int minChunkX = SectionPos.m_123171_(Mth.m_14107_(center.f_82479_ - expandedRadius));
		int maxChunkX = SectionPos.m_123171_(Mth.m_14107_(center.f_82479_ + expandedRadius));
		int minChunkZ = SectionPos.m_123171_(Mth.m_14107_(center.f_82481_ - expandedRadius));
		int maxChunkZ = SectionPos.m_123171_(Mth.m_14107_(center.f_82481_ + expandedRadius));
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
				chunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
		}
	}

	private static Set<Long> readTrackedChunks(CompoundTag data) {
		Set<Long> chunks = new HashSet<>();
		for (long value : data.m_128467_(TRACKED_CHUNKS_KEY))
			chunks.add(value);
		return chunks;
	}

	private static void storeTrackedChunks(CompoundTag data, Set<Long> chunks) {
		long[] values = new long[chunks.size()];
		int index = 0;
		for (long chunk : chunks)
			values[index++] = chunk;
		data.m_128388_(TRACKED_CHUNKS_KEY, values);
	}
}

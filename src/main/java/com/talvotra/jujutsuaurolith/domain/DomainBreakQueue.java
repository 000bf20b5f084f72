/*
 * Turns queued barrier positions into temporary holes and later restores them, keeping one queue
 * per dimension and per caster id in the static QUEUES map. enqueueBreak adds positions to a
 * caster's queue. On each server tick, onServerTick drains up to 32 successful breaks per queue.
 * Each successful break may also open holes in the 5x5x5 cube around it and records a HoleRecord.
 * Holes older than the grace period are handed to DomainBarrierUtil.restoreVirtualHole, at most
 * six per queue per tick. The same loop drives BarrierWoundedSet healing, drops queues idle for
 * 200 ticks, and flushes DomainBarrierBreakProgressData once for every level.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainBreakQueue {
	/**
	 * Counts only breaks that actually opened a hole; entries that fail are still consumed, so one
	 * tick can use up more than 32 entries.
	 */
	private static final int BREAK_BATCH_SIZE = 32;
	/**
	 * Maximum number of holes restored per queue per tick.
	 */
	private static final int RESTORE_BATCH_SIZE = 6;
	/**
	 * A hole becomes eligible for restore once the tick counter is at least 100 past its
	 * openedAtTick; escape holes can be held longer by isEscapeStillFrozen.
	 */
	private static final long HOLE_GRACE_TICKS = 100L;
	/**
	 * The 5x5x5 cube around a centre has 124 neighbours, so at most 48 of them are opened per
	 * centre.
	 */
	private static final int MAX_SIDE_HOLE_EXPANSION = 48;
	/**
	 * Written into a neighbouring barrier's persistent data by stampNeighbor, only when that
	 * neighbour has no value stored yet.
	 */
	private static final String OLD_BLOCK_KEY = "aurolith:old_block";
	private static final String OLD_BARRIER_KEY = "aurolith:old_barrier";
	private static final ResourceLocation BARRIER_TAG_ID = ResourceLocation.parse("jujutsucraft:barrier");
	private static final TagKey<Block> BARRIER_TAG = BlockTags.create(BARRIER_TAG_ID);
	/**
	 * Keyed by dimension, then by caster id; entries are created by queueFor and removed by the
	 * idle countdown or clearAll.
	 */
	private static final Map<ResourceKey<Level>, Map<String, BreakQueue>> QUEUES = new HashMap<>();

	private DomainBreakQueue() {
	}

	/**
	 * Everything needed to put one hole back: oldBarrier is the canonical state string, or empty
	 * if canonicalization failed; oldBlock is empty for tag-only barriers; a non-null escapeOwner
	 * marks an escape hole.
	 */
	public record HoleRecord(BlockPos pos, String oldBarrier, String oldBlock, String casterId, long openedAtTick, UUID escapeOwner) {
		public boolean isEscapeHole() {
			return this.escapeOwner != null;
		}
	}

	private static final class BreakQueue {
		/**
		 * Keyed by position, so enqueueing the same position twice keeps one entry holding the
		 * latest escape owner; HashMap order makes drain order unspecified.
		 */
		final Map<BlockPos, UUID> pendingBreaks = new HashMap<>();
		/**
		 * Kept in the order holes were opened, which is the order drainExpiredHoles scans them.
		 */
		final ArrayDeque<HoleRecord> brokenHoles = new ArrayDeque<>();
		/**
		 * Consecutive ticks in which this queue did no work; the queue is dropped at 200.
		 */
		int emptyTicks;
	}

	public static void enqueueBreak(ServerLevel level, BlockPos pos, String casterId) {
		enqueueBreak(level, pos, casterId, null);
	}

	/**
	 * Creates the caster's queue on demand and resets its idle count so it survives at least
	 * another 200 ticks.
	 */
	public static void enqueueBreak(ServerLevel level, BlockPos pos, String casterId, UUID escapeOwner) {
		BreakQueue q = queueFor(level, casterId, true);
		q.pendingBreaks.put(pos.m_7949_(), escapeOwner);
		q.emptyTicks = 0;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs even with no queues, so crack stages of hits that broke nothing still go out.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return;
		}
		for (ServerLevel level : server.m_129785_()) {
			ResourceKey<Level> dimKey = level.m_46472_();
			Map<String, BreakQueue> byCaster = QUEUES.get(dimKey);
			if (byCaster != null && !byCaster.isEmpty()) {
				java.util.Iterator<Map.Entry<String, BreakQueue>> casterIt = byCaster.entrySet().iterator();
				while (casterIt.hasNext()) {
					Map.Entry<String, BreakQueue> entry = casterIt.next();
					String casterId = entry.getKey();
					BreakQueue q = entry.getValue();
					// Resolved again every tick; null for a blank id, a non-UUID id, or no living
					// entity with that UUID in this level.
					LivingEntity caster = resolveCaster(level, casterId);
					boolean empty = true;
					if (!q.pendingBreaks.isEmpty()) {
						drainPendingBreaks(level, q, casterId);
						empty = false;
					}
					// A resolved caster heals its wounds. A non-blank id that resolves to nothing
					// has its wounded positions taken and their crack visuals cleared, without any
					// healing. A null or blank id heals by id.
					if (caster != null) {
						int healed = BarrierWoundedSet.healTick(level, caster);
						if (healed > 0) {
							empty = false;
						}
					} else if (casterId != null && !casterId.isBlank()) {
						Set<BlockPos> orphaned = BarrierWoundedSet.takeById(casterId);
						if (orphaned != null) {
							for (BlockPos pos : orphaned) {
								DomainBarrierBreakProgressData.clearVisualProgress(level, pos);
							}
						}
					} else {
						int healed = BarrierWoundedSet.healTickId(level, casterId);
						if (healed > 0) {
							empty = false;
						}
					}
					if (!q.brokenHoles.isEmpty()) {
						drainExpiredHoles(level, q);
						empty = false;
					}
					// Idle means no pending breaks, no holes waiting and no healing this tick. The
					// iterator's remove is used because the map is being iterated.
					if (empty) {
						q.emptyTicks++;
						if (q.emptyTicks >= 200) {
							casterIt.remove();
						}
					} else {
						q.emptyTicks = 0;
					}
				}
				// Empty dimension maps are dropped so the lookup above finds nothing to do.
				if (byCaster.isEmpty()) {
					QUEUES.remove(dimKey);
				}
			}
			// Runs for every level, whether or not it has any queues.
			DomainBarrierBreakProgressData.flushPending(level);
		}
	}

	private static void drainPendingBreaks(ServerLevel level, BreakQueue q, String queueCasterId) {
		int drained = 0;
		java.util.Iterator<Map.Entry<BlockPos, UUID>> it = q.pendingBreaks.entrySet().iterator();
		while (it.hasNext() && drained < BREAK_BATCH_SIZE) {
			Map.Entry<BlockPos, UUID> pending = it.next();
			BlockPos pos = pending.getKey();
			UUID escapeOwner = pending.getValue();
			// Removed before the attempt, so a position that fails (for example, one that is not a
			// barrier) is dropped rather than retried.
			it.remove();
			if (holeBlock(level, q, pos, queueCasterId, escapeOwner, true)) {
				drained++;
				// Expansion runs only after a successful centre break, and its holes do not count
				// toward the batch, so one tick can open up to 32 × 49 holes.
				expandSideHole(level, q, pos, queueCasterId, escapeOwner);
			}
		}
	}

	/**
	 * Returns true only when it removed a barrier and queued a HoleRecord. Damageable barriers
	 * with a block entity take oldBlock and caster from its data, falling back to the queue's
	 * caster id. Blocks that only carry the barrier tag record an empty oldBlock. Anything else,
	 * including the early check at the top, returns false with no change.
	 */
	private static boolean holeBlock(ServerLevel level, BreakQueue q, BlockPos pos, String queueCasterId, UUID escapeOwner, boolean playSound) {
		if (level.m_8055_(pos).m_60795_()) {
			return false;
		}
		net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(pos);
		String oldBlock;
		String oldBarrier;
		String casterId;
		if (be != null && DomainBarrierUtil.isDamageableBarrierBlock(level, pos)) {
			CompoundTag data = be.getPersistentData();
			oldBlock = data.m_128461_("old_block");
			oldBarrier = snapshotBarrierState(level, pos);
			// Done before removal, while the block entity's data can still be read, so the
			// snapshot is copied onto an adjacent barrier.
			stampNeighbor(level, pos, oldBlock, oldBarrier);
			casterId = data.m_128461_("caster");
			if (casterId.isEmpty()) {
				casterId = queueCasterId;
			}
		} else if (level.m_8055_(pos).m_204336_(BARRIER_TAG)) {
			oldBlock = "";
			oldBarrier = snapshotBarrierState(level, pos);
			casterId = queueCasterId;
		} else {
			return false;
		}
		level.m_7471_(pos, false);
		if (playSound) {
			level.m_5594_(null, pos, SoundEvents.f_11983_, SoundSource.NEUTRAL, 1.0F, 1.0F);
		}
		// The record's casterId can differ from the queue's key, but the record stays in the queue
		// that broke it.
		q.brokenHoles.addLast(new HoleRecord(pos, oldBarrier, oldBlock, casterId, level.m_46467_(), escapeOwner));
		DomainBarrierBreakProgressData.showBrokenBarrierPulse(level, pos);
		return true;
	}

	/**
	 * Visits offsets in x, then y, then z order from -2 to 2, skipping the centre, and stops once
	 * 48 holes are opened. It runs without sound, so only the centre plays one. It does not
	 * recurse from the new holes.
	 */
	private static void expandSideHole(ServerLevel level, BreakQueue q, BlockPos center, String queueCasterId, UUID escapeOwner) {
		int expanded = 0;
		for (int x = -2; x <= 2 && expanded < MAX_SIDE_HOLE_EXPANSION; x++) {
			for (int y = -2; y <= 2 && expanded < MAX_SIDE_HOLE_EXPANSION; y++) {
				for (int z = -2; z <= 2 && expanded < MAX_SIDE_HOLE_EXPANSION; z++) {
					if (x == 0 && y == 0 && z == 0) {
						continue;
					}
					if (holeBlock(level, q, center.m_7918_(x, y, z), queueCasterId, escapeOwner, false)) {
						expanded++;
					}
				}
			}
		}
	}

	private static String snapshotBarrierState(ServerLevel level, BlockPos pos) {
		// Strips the wrapper from the state's text form; for example, "Block{a:b}[c=d]" becomes
		// "a:b[c=d]" before strict canonicalization.
		String raw = String.valueOf(level.m_8055_(pos)).replace("}", "").replace("Block{", "");
		String canonical = BarrierBlockStateService.canonicalizeStrict(level, raw);
		return canonical != null ? canonical : "";
	}

	/**
	 * Scans in opening order, skipping frozen escape holes and not-yet-expired holes rather than
	 * stopping at them, until six ready records are collected.
	 */
	private static void drainExpiredHoles(ServerLevel level, BreakQueue q) {
		long now = level.m_46467_();
		List<HoleRecord> ready = new ArrayList<>(RESTORE_BATCH_SIZE);
		for (HoleRecord record : q.brokenHoles) {
			if (ready.size() >= RESTORE_BATCH_SIZE) {
				break;
			}
			if (record.isEscapeHole() && isEscapeStillFrozen(level, record)) {
				continue;
			}
			if (now - record.openedAtTick() >= HOLE_GRACE_TICKS) {
				ready.add(record);
			}
		}
		if (ready.isEmpty()) {
			return;
		}
		q.brokenHoles.removeAll(ready);
		for (HoleRecord record : ready) {
			DomainBarrierUtil.restoreVirtualHole(level, record);
		}
	}

	/**
	 * Frozen only while the escape owner is a living entity in this level with an active domain.
	 * If the record has a caster id, that caster must also resolve and have an active domain. For
	 * example, once the owner's domain ends this returns false, and the hole restores after its
	 * grace period.
	 */
	public static boolean isEscapeStillFrozen(ServerLevel level, HoleRecord record) {
		if (record.escapeOwner() == null) {
			return false;
		}
		if (level.m_8791_(record.escapeOwner()) instanceof LivingEntity owner && DomainBarrierUtil.hasActiveDomain(owner)) {
			if (record.casterId() != null && !record.casterId().isBlank()) {
				LivingEntity barrierCaster = resolveCaster(level, record.casterId());
				return barrierCaster != null && DomainBarrierUtil.hasActiveDomain(barrierCaster);
			}
			return true;
		}
		return false;
	}

	/**
	 * Stamps only the first damageable barrier neighbour in Direction.values() order that has no
	 * OLD_BLOCK_KEY value; null inputs are stored as empty strings.
	 */
	private static void stampNeighbor(ServerLevel level, BlockPos pos, String oldBlock, String oldBarrier) {
		for (Direction dir : Direction.values()) {
			BlockPos neighbor = pos.m_121945_(dir);
			net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(neighbor);
			if (be != null && DomainBarrierUtil.isDamageableBarrierBlock(level, neighbor)) {
				CompoundTag data = be.getPersistentData();
				if (data.m_128461_(OLD_BLOCK_KEY).isEmpty()) {
					data.m_128359_(OLD_BLOCK_KEY, oldBlock == null ? "" : oldBlock);
					data.m_128359_(OLD_BARRIER_KEY, oldBarrier == null ? "" : oldBarrier);
					return;
				}
			}
		}
	}

	private static LivingEntity resolveCaster(ServerLevel level, String casterId) {
		if (casterId == null || casterId.isBlank()) {
			return null;
		}
		try {
			Entity entity = level.m_8791_(UUID.fromString(casterId));
			return entity instanceof LivingEntity living ? living : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Wounds heal through their caster's queue, so a wounded caster gets one before any break.
	 */
	static void trackWound(ServerLevel level, String casterId) {
		queueFor(level, casterId, true);
	}

	/**
	 * With create false it returns null without adding any map; both callers in this class pass
	 * true.
	 */
	private static BreakQueue queueFor(ServerLevel level, String casterId, boolean create) {
		Map<String, BreakQueue> byCaster = QUEUES.get(level.m_46472_());
		if (byCaster == null) {
			if (!create) {
				return null;
			}
			byCaster = new HashMap<>();
			QUEUES.put(level.m_46472_(), byCaster);
		}
		BreakQueue q = byCaster.get(casterId);
		if (q == null && create) {
			q = new BreakQueue();
			byCaster.put(casterId, q);
		}
		return q;
	}

	/**
	 * Restores immediately, without the grace period, and does not remove the record from any
	 * queue.
	 */
	public static void restoreFromRecord(ServerLevel level, HoleRecord record) {
		DomainBarrierUtil.restoreVirtualHole(level, record);
	}

	/**
	 * Drop all pending/active restore queues and wounded-barrier state on server stop.
	 */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Drops every queue, including holes not yet restored, then the wounded-barrier state;
		// nothing is restored by this call.
		clearAll();
		BarrierWoundedSet.clearAll();
	}

	/** Clear all pending/active domain break restore queues across dimensions. */
	public static void clearAll() {
		QUEUES.clear();
	}
}

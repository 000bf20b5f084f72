/*
 * Queues block crack visuals per dimension and sends them in limited batches. Callers queue a
 * stage, a clear or a full-crack pulse for a position; flushPending handles up to 64 queued
 * entries for a level through its m_6801_ call and sends all but the clears to clients in one
 * network batch. Each queued position keeps only its latest intent, since the queue is keyed by
 * the packed position. Each position holds its own negative id from a counter that starts at -1
 * and only counts down, until a clear releases it. All maps are static and shared across levels,
 * keyed by dimension.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class DomainBarrierBreakProgressData {
	public static final int VISUAL_FLUSH_BUDGET = 64;

	private static final int INTENT_CLEAR = -1;
	private static final int INTENT_PULSE = 100;

	private static final Map<ResourceKey<Level>, Map<Long, Integer>> PENDING_PROGRESS = new HashMap<>();
	private static final Map<ResourceKey<Level>, Map<Long, Integer>> PROGRESS_IDS = new HashMap<>();
	private static int nextProgressId = -1;

	private DomainBarrierBreakProgressData() {
	}

	/**
	 * Maps progress to tenths: 0.05 gives 0, 0.37 gives 3, 1.0 or more gives 9; zero or less gives
	 * -1.
	 */
	public static byte bytify(float progress) {
		if (progress <= 0.0F) {
			return -1;
		}

		return (byte) Math.max(0, Math.min(9, (int) Math.floor(Math.min(progress, 1.0F) * 10.0F)));
	}

	public static void clearVisualProgress(ServerLevel level, BlockPos pos) {
		enqueueProgress(level, pos, INTENT_CLEAR);
	}

	public static void showBrokenBarrierPulse(ServerLevel level, BlockPos pos) {
		if (level == null || pos == null) {
			return;
		}

		enqueueProgress(level, pos, INTENT_PULSE);
	}

	public static void broadcastStage(ServerLevel level, BlockPos pos, int progress) {
		if (level == null || pos == null || progress < 0) {
			return;
		}

		// A position that is neither a damageable barrier nor a hole gets a clear queued instead
		// of the stage.
		if (!DomainBarrierUtil.isDamageableBarrierBlock(level, pos)
				&& !DomainBarrierUtil.isDomainHoleBlock(level, pos)) {
			clearVisualProgress(level, pos);
			return;
		}

		enqueueProgress(level, pos, progress);
	}

	/**
	 * Resends the crack stage of every wounded block of the caster at once, bypassing the pending
	 * queue, so players who start tracking the caster see its current cracks. Blocks without a
	 * crack stage are skipped.
	 */
	public static void sendProgressToTracking(LivingEntity caster) {
		if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		Set<BlockPos> wounded = BarrierWoundedSet.get(caster);
		if (wounded == null || wounded.isEmpty()) {
			return;
		}

		Map<BlockPos, Integer> batch = new HashMap<>();
		for (BlockPos pos : wounded) {
			byte stage = BarrierBlockHp.crackStage(level.m_7702_(pos));
			if (stage >= 0) {
				batch.put(pos, (int) stage);
			}
		}
		AurolithNetwork.syncBlackBarrierBreakProgressBatch(level, batch);
	}

	private static void enqueueProgress(ServerLevel level, BlockPos pos, int intent) {
		if (level == null || pos == null) {
			return;
		}

		// A newer intent for the same position replaces an unflushed older one, so a stage
		// followed by a clear leaves only the clear.
		PENDING_PROGRESS.computeIfAbsent(level.m_46472_(), ignored -> new HashMap<>())
				.put(pos.m_121878_(), intent);
	}

	public static void flushPending(ServerLevel level) {
		if (level == null) {
			return;
		}

		Map<Long, Integer> pending = PENDING_PROGRESS.get(level.m_46472_());
		if (pending == null || pending.isEmpty()) {
			// Also drops an empty map left for this dimension.
			PENDING_PROGRESS.remove(level.m_46472_());
			return;
		}

		Map<BlockPos, Integer> batch = new HashMap<>();
		Iterator<Map.Entry<Long, Integer>> iterator = pending.entrySet().iterator();
		int emitted = 0;
		// Entries beyond the budget stay queued for a later flush; a clear counts against the
		// budget like a sent stage.
		while (iterator.hasNext() && emitted < VISUAL_FLUSH_BUDGET) {
			Map.Entry<Long, Integer> entry = iterator.next();
			iterator.remove();
			BlockPos pos = net.minecraft.core.BlockPos.m_122022_(entry.getKey());
			int intent = entry.getValue();
			if (intent == INTENT_CLEAR) {
				// A clear sends stage -1 and frees the id but stays out of the network batch.
				level.m_6801_(progressId(level, pos), pos, -1);
				releaseProgressId(level, pos);
			} else if (intent == INTENT_PULSE) {
				// A pulse is shown at the top stage, 9, both locally and in the batch.
				level.m_6801_(progressId(level, pos), pos, 9);
				batch.put(pos, 9);
			} else {
				level.m_6801_(progressId(level, pos), pos, intent);
				batch.put(pos, intent);
			}
			emitted++;
		}

		if (pending.isEmpty()) {
			PENDING_PROGRESS.remove(level.m_46472_());
		}
		if (!batch.isEmpty()) {
			AurolithNetwork.syncBlackBarrierBreakProgressBatch(level, batch);
		}
	}

	private static int progressId(ServerLevel level, BlockPos pos) {
		return PROGRESS_IDS.computeIfAbsent(level.m_46472_(), ignored -> new HashMap<>())
				.computeIfAbsent(pos.m_121878_(), ignored -> nextProgressId--);
	}

	private static void releaseProgressId(ServerLevel level, BlockPos pos) {
		Map<Long, Integer> ids = PROGRESS_IDS.get(level.m_46472_());
		if (ids == null) {
			return;
		}
		ids.remove(pos.m_121878_());
		// Drops the dimension's map once its last id is released.
		if (ids.isEmpty()) {
			PROGRESS_IDS.remove(level.m_46472_());
		}
	}
}

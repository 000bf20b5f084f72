/*
 * Keeps wounded barrier positions in sets keyed by the caster's UUID string and heals them in
 * batches. add also registers the caster id with DomainBreakQueue.trackWound when the caster is on
 * a server level. healTickId raises HP through BarrierBlockHp and updates crack visuals through
 * DomainBarrierBreakProgressData. It drops a position once its block entity is gone, its HP values
 * are invalid or its crack stage is negative. A null caster files positions under a shared key
 * that clear, get and takeById do not reach.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tracks barrier blocks that have been damaged but not destroyed.
 * Regenerates HP on each heal tick so that blocks slowly heal over time.
 * <p>
 * Stored per caster UUID.
 */
public final class BarrierWoundedSet {

    private static final int HEAL_BATCH_SIZE = 24;
    private static final double HEAL_RATE = 0.01; // 1% of max HP per heal tick
    /**
     * Static and shared, so it is cleared only by clearAll or by per-caster removal.
     */
    private static final Map<String, Set<BlockPos>> WOUNDED = new HashMap<>();

    private BarrierWoundedSet() {}

    public static void add(LivingEntity caster, BlockPos pos) {
        if (pos == null) return;
        String id = caster != null ? caster.m_20148_().toString() : "";
        // A set, so wounding the same position twice stores it once.
        WOUNDED.computeIfAbsent(id, k -> new HashSet<>()).add(pos.m_7949_());
        if (caster != null && caster.m_9236_() instanceof ServerLevel level) DomainBreakQueue.trackWound(level, id);
    }

    public static void remove(LivingEntity caster, BlockPos pos) {
        if (pos == null) return;
        String id = caster != null ? caster.m_20148_().toString() : "";
        Set<BlockPos> set = WOUNDED.get(id);
        if (set != null) set.remove(pos);
    }

    public static void clear(LivingEntity caster) {
        if (caster == null) return;
        WOUNDED.remove(caster.m_20148_().toString());
    }

    static java.util.Set<BlockPos> takeById(String casterId) {
        if (casterId == null || casterId.isBlank()) return null;
        // Removes and returns the set, so the caller takes ownership and later adds start a new
        // set.
        return WOUNDED.remove(casterId);
    }

    public static java.util.Set<BlockPos> get(LivingEntity caster) {
        if (caster == null) return null;
        // Returns the live set, not a copy; changes to it affect the stored state.
        return WOUNDED.get(caster.m_20148_().toString());
    }

    public static boolean isEmpty(LivingEntity caster) {
        Set<BlockPos> set = get(caster);
        return set == null || set.isEmpty();
    }

    /**
     * Heal a tick's worth of wounded barrier blocks.
     * Returns number of blocks healed this tick.
     */
    public static int healTick(ServerLevel level, LivingEntity caster) {
        if (level == null || caster == null) return 0;
        return healTickId(level, caster.m_20148_().toString());
    }

    public static int healTickId(ServerLevel level, String casterId) {
        if (level == null || casterId == null) return 0;
        Set<BlockPos> set = WOUNDED.get(casterId);
        if (set == null || set.isEmpty()) return 0;

        int healed = 0;
        Iterator<BlockPos> it = set.iterator();
        // At most 24 per call. Healed positions stay in the set, so with more than 24 wounded,
        // iteration order decides which are served first.
        while (it.hasNext() && healed < HEAL_BATCH_SIZE) {
            BlockPos pos = it.next();
            BlockEntity be = level.m_7702_(pos);
            if (be == null) {
                it.remove();
                DomainBarrierBreakProgressData.clearVisualProgress(level, pos);
                continue;
            }

            double hp = BarrierBlockHp.getHp(be);
            double maxHp = BarrierBlockHp.getMaxHp(be);
            if (hp < 0 || maxHp <= 0) {
                it.remove();
                DomainBarrierBreakProgressData.clearVisualProgress(level, pos);
                continue;
            }

            // Heals 1% of max HP, capped at max: max 200 and HP 150 give 152, and HP 199 gives
            // 200.
            double newHp = Math.min(hp + maxHp * HEAL_RATE, maxHp);
            BarrierBlockHp.setHp(be, newHp);
            healed++;

            // Update visual cracks
            byte stage = BarrierBlockHp.crackStage(be);
            // A negative stage ends tracking for this position and clears its cracks.
            if (stage < 0) {
                it.remove();
                DomainBarrierBreakProgressData.clearVisualProgress(level, pos);
                continue;
            }

            DomainBarrierBreakProgressData.broadcastStage(level, pos, stage);
        }
        return healed;
    }

    public static void clearAll() {
        WOUNDED.clear();
    }
}

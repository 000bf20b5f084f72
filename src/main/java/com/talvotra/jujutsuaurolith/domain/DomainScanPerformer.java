/*
 * Damages barrier blocks for an attack, either over a list of candidate positions or at one
 * position with optional splash onto nearby blocks. Candidates in scan and the block in
 * breakSingle go through the same filters. The block must be a damageable barrier with a block
 * entity, and a shell block when it has an owner. computeInsideBarrier must be false for the
 * attacker, and the attacker's point must lie outside the owner's geometry snapshot unless
 * isBypassAttacker passes. A block that passes gets its max HP set and takes damage. It is then
 * either dropped from BarrierWoundedSet and queued in DomainBreakQueue, or added to the wounded
 * set with its crack stage broadcast.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Barrier-block scan and damage tool.
 *
 * <p>Applies attack damage to barrier blocks, broadcasts crack stages for damaged
 * blocks and enqueues broken blocks for removal.</p>
 */
public final class DomainScanPerformer {

    /**
     * Stops the scan loop once this many blocks have taken damage; later candidates are left
     * untouched.
     */
    private static final int SCAN_DAMAGE_CAP = 48;
    /**
     * Hit sounds are played only for blocks that survive the hit, and at most eight per scan, so
     * extra cracked blocks are silent.
     */
    private static final int SCAN_SOUND_BUDGET = 8;

    private DomainScanPerformer() {}

    /**
     * The debug-level check means the parameterised message is only formatted when debug logging
     * is on.
     */
    private static void debugSkip(BlockPos pos, String reason) {
        if (JujutsuAurolithMod.LOGGER.isDebugEnabled()) {
            JujutsuAurolithMod.LOGGER.debug("[BarrierDamage] skip {}: {}", pos, reason);
        }
    }

    /**
     * Apply damage to candidate barrier blocks and enqueue broken blocks.
     *
     * @return number of barrier blocks damaged
     */
    public static int scan(ServerLevel level, LivingEntity caster, Entity attackEntity, List<BlockPos> candidates) {
        // A null level, or a null or empty candidate list, returns 0 before any lookups.
        if (level == null || candidates == null || candidates.isEmpty()) return 0;
        LivingEntity resolvedCaster = caster;
        if (resolvedCaster == null && attackEntity != null) {
            resolvedCaster = DomainBarrierUtil.resolveAttackLivingEntity(level, attackEntity);
        }
        // At least one of caster or attackEntity must be usable; if both are null the scan returns
        // 0.
        if (resolvedCaster == null && attackEntity == null) return 0;

        // Attacker reference point, computed once per scan.
        Vec3 attackerCenter = null;
        // Computed once and reused for every owner's geometry test. Living attackers use
        // samplePoint; other entities use m_20182_().
        if (attackEntity instanceof LivingEntity attackLiving) {
            attackerCenter = DomainGeometrySnapshot.samplePoint(attackLiving);
        } else if (attackEntity != null) {
            attackerCenter = attackEntity.m_20182_();
        }

        // Both caches live only for this call. Snapshots are keyed by owner, so each owner's
        // geometry is built once. maxHpCache is handed to resolveAttackDamage for every candidate.
        Map<LivingEntity, DomainGeometrySnapshot> snapshotCache = new HashMap<>();
        Map<String, Double> maxHpCache = new HashMap<>();
        int damaged = 0;
        int soundsPlayed = 0;
        for (BlockPos pos : candidates) {
            // Checked before the filters, so only blocks that actually took damage count toward
            // the cap.
            if (damaged >= SCAN_DAMAGE_CAP) {
                break;
            }
            // Cheap filters before any NBT or broadcast work.
            if (!DomainBarrierUtil.isDamageableBarrierBlock(level, pos)) { debugSkip(pos, "not-barrier"); continue; }
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null) { debugSkip(pos, "no-block-entity"); continue; }

            // Owner may be null; unowned blocks skip the shell and geometry checks but can still
            // take damage.
            LivingEntity owner = DomainBarrierUtil.resolveOwner(level, pos);
            // Only shell blocks of an owned barrier can be damaged; interior blocks are skipped.
            if (owner != null && !DomainBarrierUtil.isShellBarrierBlock(level, pos, owner)) {
                debugSkip(pos, "managed-inside-layer");
                continue;
            }
            // An attacker inside an active barrier effect cannot damage barrier blocks.
            if (DomainBarrierUtil.computeInsideBarrier(level, attackEntity)) {
                debugSkip(pos, "attacker-inside-effect");
                continue;
            }
            // An attacker inside the owner's barrier geometry cannot damage it either,
            // unless it is a bypass attacker.
            if (attackerCenter != null && owner != null) {
                // If DomainGeometrySnapshot.of returns null, HashMap stores no entry, so it is
                // called again for the next block of the same owner. A null snapshot turns this
                // guard off.
                DomainGeometrySnapshot snap = snapshotCache.computeIfAbsent(owner,
                        DomainGeometrySnapshot::of);
                if (snap != null && snap.contains(attackerCenter)
                        && !DomainBarrierUtil.isBypassAttacker(attackEntity instanceof LivingEntity attacker ? attacker : null)) {
                    debugSkip(pos, "attacker-inside-geometry at=" + attackerCenter
                            + " sphere=" + snap.center() + " r2=" + snap.radiusSquared());
                    continue;
                }
            }
            double dmg = DomainBarrierUtil.resolveAttackDamage(attackEntity, owner, maxHpCache);
            // Blocks are skipped when damage is under 1.5: 1.4 is skipped, 1.5 goes on.
            // breakSingle only rejects values of 0 or less.
            if (dmg < 1.5) { debugSkip(pos, "below-threshold " + dmg); continue; }
            if (DomainBarrierUtil.isBuriedBarrierBlock(level, pos, true)) { debugSkip(pos, "buried"); continue; }

            // Max HP must be set before applyDamage so the block has an HP value to subtract from.
            BarrierBlockHp.ensureMaxHp(blockEntity, owner, DomainBarrierUtil.resolveBarrierMaxHp(level, pos, owner));
            boolean broke = BarrierBlockHp.applyDamage(blockEntity, dmg, owner);
            // A broken block leaves the wounded set and is handed to the break queue. The key is
            // the owner's m_20148_() string, or an empty string when there is no owner.
            if (broke) {
                BarrierWoundedSet.remove(owner, pos);
                DomainBreakQueue.enqueueBreak(level, pos, (owner != null) ? owner.m_20148_().toString() : "");
            } else {
                BarrierWoundedSet.add(owner, pos);
                final byte stage = BarrierBlockHp.crackStage(blockEntity);
                // A negative crack stage means nothing is broadcast.
                if (stage >= 0) DomainBarrierBreakProgressData.broadcastStage(level, pos, stage);
                if (soundsPlayed < SCAN_SOUND_BUDGET) {
                    level.m_5594_(null, pos,
                            SoundEvents.f_11983_, SoundSource.NEUTRAL, 0.4f, 0.8f);
                    soundsPlayed++;
                }
            }
            // Counts both broken and cracked blocks; this is the value returned.
            damaged++;
        }
        return damaged;
    }

    /**
     * Damage a single barrier block, optionally splashing reduced damage
     * onto neighbouring barrier blocks.
     */
    public static boolean breakSingle(ServerLevel level, LivingEntity caster, Entity attackEntity,
                                      BlockPos pos, boolean allowSplash) {
        // Returns false on any rejection and true once damage has been applied, whether or not the
        // block broke.
        if (level == null || pos == null) return false;
        if (!DomainBarrierUtil.isDamageableBarrierBlock(level, pos)) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return false;

        LivingEntity owner = DomainBarrierUtil.resolveOwner(level, pos);
        if (owner != null && !DomainBarrierUtil.isShellBarrierBlock(level, pos, owner)) {
            debugSkip(pos, "managed-inside-layer");
            return false;
        }
        // Same attacker reference point as in scan().
        Vec3 attackerCenter = null;
        if (attackEntity instanceof LivingEntity instantLiving) {
            attackerCenter = DomainGeometrySnapshot.samplePoint(instantLiving);
        } else if (attackEntity != null) {
            attackerCenter = attackEntity.m_20182_();
        }
        if (DomainBarrierUtil.computeInsideBarrier(level, attackEntity)) {
            debugSkip(pos, "attacker-inside-effect");
            return false;
        }
        // Same geometry guard as in scan().
        if (attackerCenter != null && owner != null) {
            DomainGeometrySnapshot snap = DomainGeometrySnapshot.of(owner);
            if (snap != null && snap.contains(attackerCenter)
                    && !DomainBarrierUtil.isBypassAttacker(attackEntity instanceof LivingEntity attacker ? attacker : null)) {
                debugSkip(pos, "attacker-inside-geometry at=" + attackerCenter
                        + " sphere=" + snap.center() + " r2=" + snap.radiusSquared());
                return false;
            }
        }
        // A fresh cache is used each call, since only one block's damage is resolved here. Unlike
        // scan, there is no buried check and no sound.
        double dmg = DomainBarrierUtil.resolveAttackDamage(attackEntity, owner, new HashMap<>());
        // Any positive damage counts here: 0.5 damages the block, though scan would skip it.
        if (dmg <= 0.0) { debugSkip(pos, "zero-damage"); return false; }
        BarrierBlockHp.ensureMaxHp(blockEntity, owner, DomainBarrierUtil.resolveBarrierMaxHp(level, pos, owner));
        boolean broke = BarrierBlockHp.applyDamage(blockEntity, dmg, owner);
        if (broke) {
            BarrierWoundedSet.remove(owner, pos);
            DomainBreakQueue.enqueueBreak(level, pos, (owner != null) ? owner.m_20148_().toString() : "");
        } else {
            BarrierWoundedSet.add(owner, pos);
            final byte stage = BarrierBlockHp.crackStage(blockEntity);
            if (stage >= 0) DomainBarrierBreakProgressData.broadcastStage(level, pos, stage);
        }
        // Splash uses the same damage as the centre hit, whether or not the centre block broke.
        if (allowSplash) {
            applySplash(level, pos, dmg);
        }
        return true;
    }

    /**
     * Visits the 124 positions in the 5x5x5 cube around centre, excluding centre. Damage is scaled
     * by Chebyshev distance: 0.70 for the 26 blocks at distance 1 and 0.30 for the 98 at distance
     * 2. A base of 10 gives 7 and 3. There are no shell, attacker, geometry or threshold checks.
     */
    private static void applySplash(ServerLevel level, BlockPos center, double baseDmg) {
        final double[] factors = {0.70, 0.30};
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    if (x == 0 && y == 0 && z == 0) continue;
                    int dist = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
                    // Keeps the distance inside the factors array, so changing the loop bounds
                    // cannot index past it.
                    if (dist < 1 || dist > factors.length) continue;
                    double factor = factors[dist - 1];
                    BlockPos target = center.m_7918_(x, y, z);
                    if (!DomainBarrierUtil.isDamageableBarrierBlock(level, target)) continue;
                    BlockEntity blockEntity = level.m_7702_(target);
                    if (blockEntity == null) continue;
                    // The owner is resolved per target, so blocks in the cube with a different
                    // owner take splash damage under their own owner.
                    LivingEntity owner = DomainBarrierUtil.resolveOwner(level, target);
                    BarrierBlockHp.ensureMaxHp(blockEntity, owner, DomainBarrierUtil.resolveBarrierMaxHp(level, target, owner));
                    boolean broke = BarrierBlockHp.applyDamage(blockEntity, baseDmg * factor, owner);
                    if (broke) {
                        BarrierWoundedSet.remove(owner, target);
                        DomainBreakQueue.enqueueBreak(level, target, (owner != null) ? owner.m_20148_().toString() : "");
                    } else {
                        BarrierWoundedSet.add(owner, target);
                        final byte stage = BarrierBlockHp.crackStage(blockEntity);
                        if (stage >= 0) DomainBarrierBreakProgressData.broadcastStage(level, target, stage);
                    }
                }
            }
        }
    }
}

package com.talvotra.jujutsuaurolith.summon;

import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;
import com.talvotra.jujutsuaurolith.domain.domainactive.SureHitTargeting;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityItemEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sweep of the True Sphere through all targets in the owner's Yorozu domain when the alternate
 * sure-hit gamerule is on.
 *
 * <p>Once per {@code cnt_x2} cycle, after {@code move} becomes non-zero, it:
 * <ol>
 *   <li>collects the attackable targets in the sure-hit radius into {@code ts_sweep_targets}
 *       (nearest first, at most {@link #MAX_SWEEP_TARGETS});</li>
 *   <li>aims {@code x_pos/y_pos/z_pos} at the next live target and sets {@code cnt2=1};</li>
 *   <li>waits until {@code cnt2} reaches 2 and then aims at the next target;</li>
 *   <li>marks the cycle done once the list is empty.</li>
 * </ol>
 */
public final class TrueSphereSweepService {
    /**
     * Keys are namespaced so they do not collide with the sphere's own NBT fields.
     */
    private static final String TARGETS_KEY = "jujutsucraft_aurelionite:ts_sweep_targets";
    private static final String STATE_KEY = "jujutsucraft_aurelionite:ts_sweep_state";
    private static final String CYCLE_KEY = "jujutsucraft_aurelionite:ts_sweep_cycle";

    /**
     * A missing state key reads as 0, which is STATE_NOT_STARTED.
     */
    static final int STATE_NOT_STARTED = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_DONE = 2;

    public static final int MAX_SWEEP_TARGETS = 8;

    private TrueSphereSweepService() {
    }

    /** Per-tick driver for one sphere. */
    public static void tick(ServerLevel serverLevel, Entity sphere) {
        if (sphere == null || !sphere.m_6084_()) {
            return;
        }
        // Only a running sweep is stopped. A sweep that is done or not yet started keeps its
        // state.
        if (!AurolithGameRules.alternateSureHit(sphere.m_9236_())) {
            clearIfRunning(sphere);
            return;
        }
        String ownerUuid = sphere.getPersistentData().m_128461_("OWNER_UUID");
        // Without an owner the state is left untouched until one resolves.
        if (ownerUuid.isEmpty()) {
            return;
        }
        Entity owner = GetEntityFromUUIDProcedure.execute(serverLevel, ownerUuid);
        if (!(owner instanceof LivingEntity livingOwner)) {
            return;
        }
        if (!isLiveYorozuDomain(livingOwner)) {
            // Owner's domain is no longer active: stop a running sweep.
            clearIfRunning(sphere);
            return;
        }

        CompoundTag data = sphere.getPersistentData();
        // New cycle: reset the sweep for this cycle's list.
        beginCycleIfNew(data);

        int state = data.m_128451_(STATE_KEY);
        if (state == STATE_DONE) {
            return;
        }
        if (state == STATE_NOT_STARTED) {
            if (data.m_128459_("move") == 0.0) {
                // Wait until the sphere starts moving.
                return;
            }
            startSweep(serverLevel, sphere, livingOwner);
            return;
        }

        // Running: move on to the next target once the current strike is finished.
        advance(serverLevel, sphere);
    }

    private static void beginCycleIfNew(CompoundTag data) {
        double cycle = data.m_128459_("cnt_x2");
        // Exact double comparison. An absent cycle key reads 0.0 and matches a cnt_x2 of 0, where
        // the state is already NOT_STARTED by default.
        if (cycle == data.m_128459_(CYCLE_KEY)) {
            return;
        }
        data.m_128347_(CYCLE_KEY, cycle);
        data.m_128405_(STATE_KEY, STATE_NOT_STARTED);
        data.m_128473_(TARGETS_KEY);
    }

    private static void startSweep(ServerLevel serverLevel, Entity sphere, LivingEntity owner) {
        ListTag targets = collectTargets(serverLevel, sphere, owner);
        if (targets.isEmpty()) {
            // Nothing to hit yet; stay NOT_STARTED and retry next tick.
            return;
        }
        // The list must be stored before armNext, which reads it back from the NBT.
        sphere.getPersistentData().m_128365_(TARGETS_KEY, targets);
        sphere.getPersistentData().m_128405_(STATE_KEY, STATE_RUNNING);
        armNext(serverLevel, sphere);
    }

    private static void advance(ServerLevel serverLevel, Entity sphere) {
        if (sphere.getPersistentData().m_128459_("cnt2") < 2.0) {
            // Current strike still in progress.
            return;
        }
        // cnt2 reached 2: the previous strike is finished.
        armNext(serverLevel, sphere);
    }

    private static void armNext(ServerLevel serverLevel, Entity sphere) {
        CompoundTag data = sphere.getPersistentData();
        // 8 is the NBT string tag type
        ListTag targets = data.m_128437_(TARGETS_KEY, 8);
        while (!targets.isEmpty()) {
            String uuid = targets.m_128778_(0);
            // The head is consumed even when it cannot be resolved, so every call shortens the
            // list. This bounds the loop to at most MAX_SWEEP_TARGETS entries.
            targets.remove(0);
            Entity target = GetEntityFromUUIDProcedure.execute(serverLevel, uuid);
            if (target == null || !target.m_6084_() || target == sphere) {
                continue;
            }
            // The shortened list is written back so the next call continues after this target.
            data.m_128365_(TARGETS_KEY, targets);
            aimAt(sphere, target);
            return;
        }
        // List is empty: the sweep for this cycle is done.
        data.m_128405_(STATE_KEY, STATE_DONE);
        data.m_128473_(TARGETS_KEY);
    }

    /** Aims at the target's center and re-arms one strike. */
    private static void aimAt(Entity sphere, Entity target) {
        CompoundTag data = sphere.getPersistentData();
        // cnt2 = 1 marks a strike as in flight. advance waits until it reaches 2.
        data.m_128347_("cnt2", 1.0);
        data.m_128347_("x_pos", target.m_20185_());
        // Aims at mid-height: the feet position plus half the bounding-box height.
        data.m_128347_("y_pos", target.m_20186_() + target.m_20206_() * 0.5);
        data.m_128347_("z_pos", target.m_20189_());
    }

    /** Collects the living entities in the owner's sure-hit radius that the sphere may attack,
     *  skipping domain decorations. Nearest first, capped at {@link #MAX_SWEEP_TARGETS}. */
    private static ListTag collectTargets(ServerLevel serverLevel, Entity sphere, LivingEntity owner) {
        List<LivingEntity> found = new ArrayList<>();
        Vec3 center = SureHitTargeting.center(owner);
        double radius = SureHitTargeting.radius(serverLevel, owner);
        // The query box is a cube of half-width radius, so entities in its corners beyond radius
        // are included too.
        for (LivingEntity target : serverLevel.m_45976_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius))) {
            // && binds tighter than ||. This skips the sphere itself, or an EntityItemEntity
            // flagged as a domain decoration.
            if (target == sphere
                    || target instanceof EntityItemEntity item
                    && Boolean.TRUE.equals(item.m_20088_().m_135370_(EntityItemEntity.DATA_domain_decoration))) {
                continue;
            }
            if (!LogicAttackProcedure.execute(serverLevel, sphere, target)) {
                continue;
            }
            found.add(target);
        }
        // Sorted by squared distance to the sphere, not to the domain center.
        found.sort(Comparator.comparingDouble(target -> target.m_20280_(sphere)));
        ListTag targets = new ListTag();
        int limit = Math.min(found.size(), MAX_SWEEP_TARGETS);
        for (int i = 0; i < limit; i++) {
            // Targets are stored as UUID strings and re-resolved each time one is armed, since
            // entities may unload or die in between.
            targets.add(StringTag.m_129297_(found.get(i).m_20149_()));
        }
        return targets;
    }

    private static void clearIfRunning(Entity sphere) {
        CompoundTag data = sphere.getPersistentData();
        // The state is set to DONE rather than NOT_STARTED, so the sweep only restarts when cnt_x2
        // changes.
        if (data.m_128451_(STATE_KEY) == STATE_RUNNING) {
            data.m_128405_(STATE_KEY, STATE_DONE);
            data.m_128473_(TARGETS_KEY);
        }
    }

    /** True when the owner, on the server, has an active, complete domain expansion that is neither
     *  failed nor covered and whose domain id (skill_domain, else select) is 39. */
    static boolean isLiveYorozuDomain(LivingEntity owner) {
        if (owner.m_9236_().m_5776_()) {
            return false;
        }
        MobEffectInstance domainEffect = owner.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // An instance with a negative amplifier is treated as no domain.
        if (domainEffect == null || domainEffect.m_19564_() < 0) {
            return false;
        }
        if (owner.getPersistentData().m_128471_("Failed")
                || owner.getPersistentData().m_128471_("Cover")
                || IncompleteDomainUtil.isIncompleteDomain(owner)) {
            return false;
        }
        double skillDomain = owner.getPersistentData().m_128459_("skill_domain");
        // 0 counts as unset and falls back to select.
        if (skillDomain == 0.0) {
            skillDomain = owner.getPersistentData().m_128459_("select");
        }
        // Rounded, so any value from 38.5 to just under 39.5 matches.
        return (int) Math.round(skillDomain) == 39;
    }
}

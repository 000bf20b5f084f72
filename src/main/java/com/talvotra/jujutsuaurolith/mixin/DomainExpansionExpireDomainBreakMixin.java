/*
 * Runs before the native handler for an expiring domain-expansion effect, only for a living entity
 * on the server. It first marks the caster defeated if its domain clashes with another active
 * caster's. An incomplete domain then spawns a breaking domain entity; a complete domain queues
 * block cleanup one tick later. Both paths then schedule a re-check three ticks later that
 * lengthens the post-domain Unstable and Fatigue effects. The handler clears per-cast flags in the
 * caster's persistent data, including the once-per-cast incomplete decision, so the next barrier
 * cast decides again.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;
import com.talvotra.jujutsuaurolith.domain.DomainRuntimeService;
import com.talvotra.jujutsuaurolith.domain.GenericBarrierService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainFloorService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;
import com.talvotra.jujutsuaurolith.domain.domainactive.ChojuroDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.KugisakiDomainActive;

import java.util.UUID;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionEffectExpiresProcedure.class, remap = false)
public class DomainExpansionExpireDomainBreakMixin {
    /**
     * Key of the caster's list of tracked domain blocks; it is read at expiry and removed only
     * after the delayed cleanup finds the caster without the domain effect.
     */
    private static final String NATIVE_DOMAIN_TRACKED_BLOCKS_KEY = "aurolithNativeDomainTrackedBlocks";
    /**
     * Key of the domain instance id string that is passed along with the tracked blocks to the
     * collapse cleanup.
     */
    private static final String NATIVE_DOMAIN_INSTANCE_ID_KEY = "aurolithNativeDomainInstanceId";
    /**
     * Length of the lengthened post-domain effect: 20 ticks per second times 60, so 1200 ticks.
     */
    private static final int EXTENDED_POST_DOMAIN_UNSTABLE_TICKS = 20 * 60;
    /**
     * Duration that identifies the native post-domain effect: 10 times 60, so 600 ticks.
     */
    private static final int NATIVE_POST_DOMAIN_UNSTABLE_TICKS = 10 * 60;
    /**
     * Delay before the effect re-check; it also widens the accepted remaining-time window, so 597
     * to 600 ticks still match.
     */
    private static final int UNSTABLE_FIX_DELAY_TICKS = 3;

    /**
     * With require = 0, Mixin does not fail at load if this injection finds no target.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 0)
    private static void aurolith$clearBarrierProgress(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Client levels and non-living entities skip all of this, and the native procedure still
        // runs.
        if (!(entity instanceof LivingEntity livingEntity) || !(world instanceof ServerLevel level))
            return;

        // The domain centre comes from coordinates stored in the caster's persistent data.
        Vec3 center = new Vec3(livingEntity.getPersistentData().m_128459_("x_pos_doma"),
                livingEntity.getPersistentData().m_128459_("y_pos_doma"),
                livingEntity.getPersistentData().m_128459_("z_pos_doma"));
        // Every other active caster is checked, and the loop stops at the first clash found.
        boolean inClash = false;
        for (LivingEntity candidate : DomainRuntimeService.getActiveDomainCasters(level)) {
            if (candidate != livingEntity && DomainClashService.areDomainsClashing(livingEntity, candidate)) {
                inClash = true;
                break;
            }
        }
        if (inClash) {
            // This is set at HEAD, so the flag is already written when the native procedure body
            // runs.
            livingEntity.getPersistentData().m_128379_("DomainDefeated", true);
        }
        // The list is read with NBT type 10 (compound entries) and copied, so the queued cleanup
        // keeps it after the key is removed later.
        ListTag trackedBlocks = livingEntity.getPersistentData().m_128437_(NATIVE_DOMAIN_TRACKED_BLOCKS_KEY, 10).m_6426_();
        String instanceId = livingEntity.getPersistentData().m_128461_(NATIVE_DOMAIN_INSTANCE_ID_KEY);
        // The radius is read now and captured by the queued task.
        double radius = GenericBarrierService.getBarrierRadius(world);

        // Incomplete domains spawn a breaking domain entity instead of queuing block cleanup.
        if (IncompleteDomainUtil.isIncompleteDomain(livingEntity)) {
            // The collapse entity is spawned at once, and the expiry is flagged as incomplete.
            aurolith$spawnDomainCollapseEntity(level, center, livingEntity);
            livingEntity.getPersistentData().m_128379_("aurolith:domain_expired_incomplete", true);
        } else {
            // Only the UUID is captured, so the task one tick later looks the caster up again and
            // can handle it having unloaded.
            JujutsucraftMod.queueServerWork(1, () -> aurolith$finalizeTerminalExpireCleanup(level, livingEntity.m_20148_(), trackedBlocks, center, radius, instanceId));
        }
        // This is scheduled on both paths, after the incomplete/complete branch has run.
        aurolith$scheduleUnstableDurationFix(livingEntity);
        ChojuroDomainActive.removeModifier(livingEntity);
        KugisakiDomainActive.clearRedirect(livingEntity);
        livingEntity.getPersistentData().m_128379_("aurolith:reggie_fatigue_block", false);
        livingEntity.getPersistentData().m_128473_("aurolith:ishigori_zone_base");
        livingEntity.getPersistentData().m_128379_("aurolith:incomplete_domain", false);
        livingEntity.getPersistentData().m_128473_("aurolith:incomplete_decided_this_cast");
        // Jogo floor cooldowns are cleared through a static call with no caster argument.
        IncompleteDomainFloorService.clearJogoCooldowns();
    }

    @Unique
    private static void aurolith$spawnDomainCollapseEntity(ServerLevel level, Vec3 center, LivingEntity caster) {
        // The entity is spawned as MOB_SUMMONED at the block position that contains the domain
        // centre.
        DomainExpansionEntityEntity collapse = (DomainExpansionEntityEntity) ((EntityType<?>) JujutsucraftModEntities.DOMAIN_EXPANSION_ENTITY.get()).m_262496_(level, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), MobSpawnType.MOB_SUMMONED);
        // If the spawn returns null, no flags are written.
        if (collapse == null)
            return;
        // The entity is flagged to break and tagged with the caster's UUID string as collapse
        // owner.
        collapse.getPersistentData().m_128379_("Break", true);
        collapse.getPersistentData().m_128359_("aurolith:incomplete_collapse_owner", caster.m_20149_());
    }

    @Unique
    private static void aurolith$scheduleUnstableDurationFix(LivingEntity entity) {
        // The entity reference itself is captured, so the check three ticks later runs on the same
        // object.
        JujutsucraftMod.queueServerWork(UNSTABLE_FIX_DELAY_TICKS, () -> aurolith$extendPostDomainUnstable(entity));
    }

    /**
     * Nothing changes on client-side levels or for non-living entities.
     */
    private static void aurolith$extendPostDomainUnstable(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity) || livingEntity.m_9236_().m_5776_())
            return;

        MobEffectInstance unstable = livingEntity.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
        // Only an amplifier-0 instance with 600 ticks left, less the ticks elapsed since the
        // work was queued, counts as the native post-domain effect; any other level or remaining
        // time is left as is. It is removed before re-adding so the 1200-tick instance replaces
        // it outright and keeps the old display flags.
        if (unstable != null && unstable.m_19564_() == 0 && unstable.m_19557_() <= NATIVE_POST_DOMAIN_UNSTABLE_TICKS
                && unstable.m_19557_() >= NATIVE_POST_DOMAIN_UNSTABLE_TICKS - UNSTABLE_FIX_DELAY_TICKS) {
            livingEntity.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
            livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), EXTENDED_POST_DOMAIN_UNSTABLE_TICKS, unstable.m_19564_(),
                    unstable.m_19571_(), unstable.m_19572_(), unstable.m_19575_()));
        }

        // Fatigue uses the same amplifier-0 and 597-to-600-tick window as Unstable, and it is
        // swapped for a 1200-tick copy the same way.
        MobEffectInstance fatigue = livingEntity.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
        if (fatigue != null && fatigue.m_19564_() == 0 && fatigue.m_19557_() <= NATIVE_POST_DOMAIN_UNSTABLE_TICKS
                && fatigue.m_19557_() >= NATIVE_POST_DOMAIN_UNSTABLE_TICKS - UNSTABLE_FIX_DELAY_TICKS) {
            livingEntity.m_21195_(JujutsucraftModMobEffects.FATIGUE.get());
            livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), EXTENDED_POST_DOMAIN_UNSTABLE_TICKS, fatigue.m_19564_(),
                    fatigue.m_19571_(), fatigue.m_19572_(), fatigue.m_19575_()));
        }
    }

    /**
     * This is called one tick after expiry, with values captured at expiry time.
     */
    private static void aurolith$finalizeTerminalExpireCleanup(ServerLevel level, UUID casterUuid, ListTag trackedBlocks, Vec3 center, double radius, String instanceId) {
        if (level == null || casterUuid == null)
            return;

        String casterId = casterUuid.toString();
        // Block cleanup is enqueued before the caster lookup, so it happens even when the caster
        // is no longer loaded.
        DomainRuntimeService.enqueueDomainCollapseCleanup(level, casterUuid, center, radius, trackedBlocks, instanceId, casterId);
        Entity entity = level.m_8791_(casterUuid);
        // An unloaded or non-living caster keeps its tracking data.
        if (!(entity instanceof LivingEntity livingEntity))
            return;
        // If the caster already has a domain effect again, such as from a fresh cast, its new
        // active-domain state is left alone.
        if (livingEntity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
            return;

        DomainBarrierUtil.clearBarrierDamageTracking(livingEntity);
        DomainRuntimeService.clearActiveDomain(livingEntity);
        // The tracked-block list and instance id are removed last, after damage tracking and
        // active-domain state are cleared.
        livingEntity.getPersistentData().m_128473_(NATIVE_DOMAIN_TRACKED_BLOCKS_KEY);
        livingEntity.getPersistentData().m_128473_(NATIVE_DOMAIN_INSTANCE_ID_KEY);
    }
}

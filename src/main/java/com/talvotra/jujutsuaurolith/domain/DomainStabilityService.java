/*
 * Gives an entity with an active domain expansion a stability pool stored in its persistent data.
 * Qualifying hits from other entities drain the pool. When it reaches zero, the DOMAIN_EXPANSION
 * effect is removed once. ensureDomainStability creates the pool lazily, and clearDomainStability
 * deletes all four keys so the next domain starts fresh. Hits between clashing domains,
 * self-damage, and hits during a 40-tick grace window after the pool is created do not drain it.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainStabilityService {
    private static final String DOMAIN_STABILITY_MAX_KEY = "jujutsucraft_aurelionite:domain_stability_max";
    private static final String DOMAIN_STABILITY_CURRENT_KEY = "jujutsucraft_aurelionite:domain_stability_current";
    private static final String DOMAIN_STABILITY_STARTED_AT_KEY = "jujutsucraft_aurelionite:domain_stability_started_at";
    private static final String DOMAIN_STABILITY_COLLAPSING_KEY = "jujutsucraft_aurelionite:domain_stability_collapsing";

    /**
     * The grace window is measured in game ticks from the started_at key.
     */
    private static final int DOMAIN_STABILITY_GRACE_TICKS = 40;
    private static final double DOMAIN_STABILITY_BASE = 40.0D;
    private static final double DOMAIN_STABILITY_HEALTH_MULTIPLIER = 3.0D;
    private static final double DOMAIN_STABILITY_MIN_DAMAGE_THRESHOLD = 4.0D;
    private static final double DOMAIN_STABILITY_DAMAGE_MULTIPLIER = 1.75D;
    private static final double DOMAIN_STABILITY_MAX_DAMAGE_PER_HIT = 24.0D;

    private DomainStabilityService() {
    }

    public static void ensureDomainStability(LivingEntity livingEntity) {
        // The pool is only created server-side for an entity that has both the effect and a
        // positive "skill_domain".
        if (!hasActiveDomain(livingEntity) || livingEntity.m_9236_().m_5776_()) {
            return;
        }

        // An existing current value means the pool is already initialized, so later calls never
        // refill it or restart grace until the keys are cleared.
        if (livingEntity.getPersistentData().m_128441_(DOMAIN_STABILITY_CURRENT_KEY)) {
            return;
        }

        double maxStability = computeMaxDomainStability(livingEntity);
        livingEntity.getPersistentData().m_128347_(DOMAIN_STABILITY_MAX_KEY, maxStability);
        livingEntity.getPersistentData().m_128347_(DOMAIN_STABILITY_CURRENT_KEY, maxStability);
        livingEntity.getPersistentData().m_128356_(
                DOMAIN_STABILITY_STARTED_AT_KEY,
                livingEntity.m_9236_().m_46467_()
        );
        // Dropping the collapsing flag lets a freshly created pool trigger its own collapse.
        livingEntity.getPersistentData().m_128473_(DOMAIN_STABILITY_COLLAPSING_KEY);
    }

    public static void clearDomainStability(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return;
        }

        // Removing every key, including started_at, makes the next ensure create a full pool with
        // a new grace window.
        livingEntity.getPersistentData().m_128473_(DOMAIN_STABILITY_MAX_KEY);
        livingEntity.getPersistentData().m_128473_(DOMAIN_STABILITY_CURRENT_KEY);
        livingEntity.getPersistentData().m_128473_(DOMAIN_STABILITY_STARTED_AT_KEY);
        livingEntity.getPersistentData().m_128473_(DOMAIN_STABILITY_COLLAPSING_KEY);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel) || event.getAmount() <= 0.0F || !hasActiveDomain(victim)) {
            return;
        }

        DamageSource damageSource = event.getSource();
        Entity attacker = damageSource.m_7639_();
        if (attacker == null || attacker == victim) {
            return;
        }

        if (attacker instanceof LivingEntity livingAttacker
                && DomainClashService.areDomainsClashing(victim, livingAttacker)) {
            return;
        }

        // Ensure must run before the grace check, because a missing started_at reads as 0 and
        // would never be within grace. As a result, the hit that creates the pool always falls
        // inside grace, since the elapsed time is 0.
        ensureDomainStability(victim);
        if (isWithinGraceWindow(victim)) {
            return;
        }

        double stabilityDamage = computeStabilityDamage(event.getAmount());
        if (stabilityDamage <= 0.0D) {
            return;
        }

        double currentStability = victim.getPersistentData().m_128459_(DOMAIN_STABILITY_CURRENT_KEY);
        // A pool already at zero has collapsed, so further hits are ignored.
        if (currentStability <= 0.0D) {
            return;
        }

        double newStability = Math.max(0.0D, currentStability - stabilityDamage);
        victim.getPersistentData().m_128347_(DOMAIN_STABILITY_CURRENT_KEY, newStability);

        // The flag makes the effect removal happen only on the first hit that empties the pool.
        if (!(newStability > 0.0D) && !victim.getPersistentData().m_128471_(DOMAIN_STABILITY_COLLAPSING_KEY)) {
            victim.getPersistentData().m_128379_(DOMAIN_STABILITY_COLLAPSING_KEY, true);
            victim.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        }
    }

    private static boolean hasActiveDomain(LivingEntity livingEntity) {
        if (livingEntity == null || !livingEntity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            return false;
        }

        MobEffectInstance domainEffect = livingEntity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        return domainEffect != null
                && livingEntity.getPersistentData().m_128459_("skill_domain") > 0.0D;
    }

    private static boolean isWithinGraceWindow(LivingEntity livingEntity) {
        long startedAt = livingEntity.getPersistentData().m_128454_(DOMAIN_STABILITY_STARTED_AT_KEY);
        // For example, a pool started at tick 1000 is still in grace at tick 1039 (39 < 40) but
        // not at tick 1040.
        return livingEntity.m_9236_().m_46467_() - startedAt < DOMAIN_STABILITY_GRACE_TICKS;
    }

    /**
     * Max stability is 40 plus three times max health, with a floor of 80. For example, 20 health
     * gives 100, while 10 health gives 70 and is raised to 80.
     */
    private static double computeMaxDomainStability(LivingEntity livingEntity) {
        return Math.max(
                DOMAIN_STABILITY_BASE + livingEntity.m_21233_() * DOMAIN_STABILITY_HEALTH_MULTIPLIER,
                80.0D
        );
    }

    /**
     * Hits of 4 or less do nothing. Above that, the excess is multiplied by 1.75 and capped at 24.
     * For example, 10 damage gives 6 * 1.75 = 10.5, while 20 damage gives 28 and is capped to 24,
     * which any hit of about 17.7 or more reaches.
     */
    private static double computeStabilityDamage(float actualDamage) {
        double meaningfulDamage = Math.max(0.0D, actualDamage - DOMAIN_STABILITY_MIN_DAMAGE_THRESHOLD);
        if (meaningfulDamage <= 0.0D) {
            return 0.0D;
        }

        return Math.min(meaningfulDamage * DOMAIN_STABILITY_DAMAGE_MULTIPLIER, DOMAIN_STABILITY_MAX_DAMAGE_PER_HIT);
    }
}

/*
 * Tracks a nonlethal amber burnout through three boolean keys in an entity's persistent data.
 * markCeDepletion arms an entity, and shouldUseNonlethalBurnout decides eligibility from a game
 * rule, that flag or a player's curse-power totals. applyNonlethalBurnout starts the 900-tick
 * AMBER_BURNOUT effect plus fatigue once while BURNOUT_APPLIED_KEY is unset.
 * scheduleNonlethalBurnout does this one server tick later and consumeNonlethalBurnout does it at
 * once; both then drop the flags, and clearBurnoutState also runs when the effect is removed.
 */
package com.talvotra.jujutsuaurolith.kashimo;

import com.talvotra.jujutsuaurolith.guard.GuardAnimationService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class KashimoAmberBurnoutService {
    /**
     * CE_DEPLETION_FLAG_KEY and BURNOUT_APPLIED_KEY are dropped after each scheduled or immediate
     * burnout, while ACTIVE_BURNOUT_KEY is removed only by clearBurnoutState.
     */
    private static final String CE_DEPLETION_FLAG_KEY = "aurolithMbaCeDepletionExpire";
    private static final String BURNOUT_APPLIED_KEY = "aurolithMbaBurnoutApplied";
    // Persistent flag set when a burnout is applied, separate from the mob-effect check.
    private static final String ACTIVE_BURNOUT_KEY = "aurolithMbaActiveBurnout";
    /**
     * At 20 ticks per second, 900 ticks is 45 seconds and 6,000 ticks is five minutes.
     */
    private static final int BURNOUT_TICKS = 900;
    private static final int BURNOUT_FATIGUE_TICKS = 6_000;

    private KashimoAmberBurnoutService() {
    }

    public static void markCeDepletion(Entity entity) {
        if (entity == null) {
            return;
        }

        entity.getPersistentData().m_128379_(CE_DEPLETION_FLAG_KEY, true);
        // Resetting the applied flag lets applyNonlethalBurnout run again for this new depletion.
        entity.getPersistentData().m_128379_(BURNOUT_APPLIED_KEY, false);
    }

    public static boolean shouldUseNonlethalBurnout(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return false;
        }

        // The game rule is checked first, so with it off even a set depletion flag yields false.
        if (!AurolithGameRules.mbaNonlethalBurnout(livingEntity.m_9236_())) {
            return false;
        }

        if (livingEntity.getPersistentData().m_128471_(CE_DEPLETION_FLAG_KEY)) {
            return true;
        }

        // Without the depletion flag, only players carrying MYTHICAL_BEAST_AMBER_EFFECT qualify,
        // and only when current plus pending curse power is at most zero. For example, 3.0 + -3.0
        // = 0.0 qualifies but 3.0 + -2.5 does not, and a missing capability yields false.
        if (livingEntity instanceof Player player
                && livingEntity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
            JujutsucraftModVariables.PlayerVariables capability = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            return capability != null
                    && capability.PlayerCursePower + capability.PlayerCursePowerChange <= 0.0D;
        }

        return false;
    }

    public static boolean applyNonlethalBurnout(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return false;
        }

        // A second call while this flag is set returns false without touching any effects.
        if (livingEntity.getPersistentData().m_128471_(BURNOUT_APPLIED_KEY)) {
            return false;
        }

        livingEntity.getPersistentData().m_128379_(BURNOUT_APPLIED_KEY, true);
        livingEntity.getPersistentData().m_128379_(ACTIVE_BURNOUT_KEY, true);
        // Removing first makes the new 900-tick instance replace any running one, even one with
        // more time left.
        livingEntity.m_21195_(AurolithMobEffects.AMBER_BURNOUT.get());
        livingEntity.m_7292_(new MobEffectInstance(AurolithMobEffects.AMBER_BURNOUT.get(), BURNOUT_TICKS, 0, false, false));

        applyBurnoutFatigue(livingEntity);

        if (livingEntity instanceof ServerPlayer player) {
            GuardAnimationService.onAmberBurnoutStarted(player, BURNOUT_TICKS);
        }

        return true;
    }

    private static void applyBurnoutFatigue(LivingEntity livingEntity) {
        MobEffectInstance existingFatigue = livingEntity.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
        // The existing amplifier is kept, along with the longer duration. Fatigue at amplifier 2
        // with 8,000 ticks stays 8,000 at 2, 1,200 ticks is raised to 6,000, and no existing
        // fatigue gives 6,000 at amplifier 0.
        int amplifier = existingFatigue == null ? 0 : existingFatigue.m_19564_();
        int duration = existingFatigue == null
                ? BURNOUT_FATIGUE_TICKS
                : Math.max(existingFatigue.m_19557_(), BURNOUT_FATIGUE_TICKS);

        livingEntity.m_21195_(JujutsucraftModMobEffects.FATIGUE.get());
        livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), duration, amplifier, false, false));
    }

    public static void scheduleNonlethalBurnout(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }

        // This runs one server tick later, and the burnout applies only if m_213877_ is false and
        // m_6084_ is true. Both arming flags are removed either way, while ACTIVE_BURNOUT_KEY
        // stays as it was.
        JujutsucraftMod.queueServerWork(1, () -> {
            if (!livingEntity.m_213877_() && livingEntity.m_6084_()) {
                applyNonlethalBurnout(livingEntity);
            }
            entity.getPersistentData().m_128473_(CE_DEPLETION_FLAG_KEY);
            entity.getPersistentData().m_128473_(BURNOUT_APPLIED_KEY);
        });
    }

    public static void clearBurnoutState(Entity entity) {
        if (entity == null) {
            return;
        }

        entity.getPersistentData().m_128473_(CE_DEPLETION_FLAG_KEY);
        entity.getPersistentData().m_128473_(BURNOUT_APPLIED_KEY);
        entity.getPersistentData().m_128473_(ACTIVE_BURNOUT_KEY);
    }

    public static boolean wasBurnoutApplied(Entity entity) {
        // This reads true only from applyNonlethalBurnout until a later step removes the flag.
        return entity != null && entity.getPersistentData().m_128471_(BURNOUT_APPLIED_KEY);
    }

    /**
     * True if the active burnout flag is set on {@code entity}.
     */
    public static boolean isBurnoutActive(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(ACTIVE_BURNOUT_KEY);
    }

    /**
     * Applies the nonlethal Amber Burnout immediately (no deferred work) if the
     * entity qualifies, then clears the persistent burnout flags.
     *
     * @return whether the entity qualified for the nonlethal burnout
     */
    public static boolean consumeNonlethalBurnout(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return false;
        }

        // ── Eligibility ───────────────────────────────────────────────────────
        boolean depletedFromCe = shouldUseNonlethalBurnout(livingEntity);

        if (!depletedFromCe) {
            return false;
        }
        // ── Apply ─────────────────────────────────────────────────────────────────
        applyNonlethalBurnout(livingEntity);

        // ── Cleanup ───────────────────────────────────────────────────────────────
        // Clear the persistent burnout flags right away.
        clearBurnoutState(livingEntity);

        return true;
    }
}

/*
 * Adapts the back-step cooldown effect for players, who get a fixed single charge.
 * isPlayerBackstepSpent reads the cooldown effect to decide whether that charge is used, and
 * buildPlayerBackstepDisplay turns the answer into a bar string. The two adapt methods give
 * callers a copy of the cooldown instance with a fixed amplifier in place of the real one.
 * Non-players and other effects pass through unchanged.
 */
package com.talvotra.jujutsuaurolith.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class BackstepChargeUtil {

    /**
     * Segments drawn when the charge is available; the display loop appends exactly this many.
     */
    private static final int DEFAULT_PLAYER_BACKSTEP_CHARGES = 1;
    private static final int LEGACY_BLOCKED_BACKSTEP_AMPLIFIER = 4;
    private static final int LEGACY_UNAVAILABLE_BACKSTEP_AMPLIFIER = 5;
    private static final String BACKSTEP_BAR_PREFIX = "§l§b";
    private static final String BACKSTEP_SEGMENT = "■";

    private BackstepChargeUtil() {
    }

    /**
     * Any Player qualifies; every other entity, including null, gives false.
     */
    public static boolean usesDefaultSinglePlayerBackstep(Entity entity) {
        return entity instanceof Player;
    }

    public static boolean isPlayerBackstepSpent(LivingEntity entity) {
        if (!usesDefaultSinglePlayerBackstep(entity)) return false;
        MobEffectInstance effect = entity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get());
        // The charge counts as spent only when the cooldown effect exists and the value read here
        // is above zero; with no effect the charge is ready.
        return effect != null && effect.m_19557_() > 0;
    }

    public static String buildPlayerBackstepDisplay(Entity entity) {
        // Null and non-player inputs differ: null yields an empty string, a non-player yields
        // null, so callers must handle both results.
        if (entity == null) return "";
        if (!usesDefaultSinglePlayerBackstep(entity)) return null;

        StringBuilder builder = new StringBuilder(BACKSTEP_BAR_PREFIX);
        // Example: a player with no cooldown gets the prefix plus one segment; while the cooldown
        // runs, only the prefix is returned.
        if (entity instanceof LivingEntity living && !isPlayerBackstepSpent(living)) {
            for (int i = 0; i < DEFAULT_PLAYER_BACKSTEP_CHARGES; ++i) {
                builder.append(BACKSTEP_SEGMENT);
            }
        }
        return builder.toString();
    }

    /**
     * Returns current unchanged unless it is a player's back-step cooldown; in that case it
     * returns a copy with amplifier 4, while the availability check below uses 5.
     */
    public static MobEffectInstance adaptForLegacyBackstepUseLimit(LivingEntity entity, MobEffect effect, MobEffectInstance current) {
        if (!isBackstepEffectForDefaultPlayer(entity, effect, current)) return current;
        return cloneWithAmplifier(current, LEGACY_BLOCKED_BACKSTEP_AMPLIFIER);
    }

    public static MobEffectInstance adaptForLegacyBackstepAvailabilityCheck(LivingEntity entity, MobEffect effect, MobEffectInstance current) {
        if (!isBackstepEffectForDefaultPlayer(entity, effect, current)) return current;
        return cloneWithAmplifier(current, LEGACY_UNAVAILABLE_BACKSTEP_AMPLIFIER);
    }

    private static boolean isBackstepEffectForDefaultPlayer(LivingEntity entity, MobEffect effect, MobEffectInstance current) {
        return usesDefaultSinglePlayerBackstep(entity)
                && current != null
                && effect == JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get();
    }

    // Copy of the effect instance with only the amplifier replaced.
    private static MobEffectInstance cloneWithAmplifier(MobEffectInstance current, int amplifier) {
        // Every other constructor argument is read from current, and current itself is left
        // unmodified.
        return new MobEffectInstance(
                current.m_19544_(),
                current.m_19557_(),
                amplifier,
                current.m_19571_(),
                current.m_19572_(),
                current.m_19575_());
    }
}

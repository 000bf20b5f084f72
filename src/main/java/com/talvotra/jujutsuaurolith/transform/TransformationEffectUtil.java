/*
 * Turns a player's PlayerLevel, read from the JujutsuCraft player capability, into a 0 to 4 effect
 * amplifier; non-players get 0. getFormStrengthLevel builds on that amplifier: it gives amplifier
 * plus one while any of three form effects is active, and 0 otherwise.
 */
package com.talvotra.jujutsuaurolith.transform;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TransformationEffectUtil {
    private TransformationEffectUtil() {
    }

    public static int getFormEffectAmplifier(LivingEntity livingEntity) {
        if (livingEntity instanceof Player player) {
            // If the capability is absent, a fresh PlayerVariables supplies its default
            // PlayerLevel.
            double playerLevel = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables())
                    .PlayerLevel;
            return getAmplifierFromPlayerLevel(playerLevel);
        }
        return 0;
    }

    public static int getFormStrengthLevel(LivingEntity livingEntity) {
        if (livingEntity.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get())
                || livingEntity.m_21023_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get())
                || livingEntity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
            // The plus one keeps an active form at amplifier 0 at strength 1, so strength 0 always
            // means no form effect.
            return getFormEffectAmplifier(livingEntity) + 1;
        }
        return 0;
    }

    /**
     * Thresholds are checked from the highest down. For example, level 12 fails 20 and 13 but
     * passes 9, so the result is 2; below 4 the result is 0.
     */
    private static int getAmplifierFromPlayerLevel(double playerLevel) {
        if (playerLevel >= 20.0) {
            return 4;
        }
        if (playerLevel >= 13.0) {
            return 3;
        }
        if (playerLevel >= 9.0) {
            return 2;
        }
        if (playerLevel >= 4.0) {
            return 1;
        }
        return 0;
    }
}

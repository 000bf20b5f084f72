package com.talvotra.jujutsuaurolith.util;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Computes the surcharge reduction factor: Six Eyes multiplies by 0.1^(amplifier + 1),
 * Sukuna by 0.5, and a moves-cost-less modifier below 1 by its own value. The result
 * is floored at 0.
 */
public final class SurchargeReductionHelper {

    private SurchargeReductionHelper() {
    }

    public static double computeReductionFactor(Player player) {
        double factor = 1.0D;

        if (player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
            int amplifier = player.m_21124_(JujutsucraftModMobEffects.SIX_EYES.get()).m_19564_();
            // Example: amplifier 0 gives 0.1 and amplifier 1 gives 0.01. Adding Sukuna to
            // amplifier 0 gives 0.05.
            factor *= Math.pow(0.1D, amplifier + 1);
        }

        if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            factor *= 0.5D;
        }

        double costLessModifier = player.m_21133_(AurolithAttributes.MOVES_COST_LESS_MODIFIER.get());
        // Values of 1 or more are ignored, so the modifier can only lower the factor. A negative
        // modifier makes it negative, which the floor below turns into 0.
        if (costLessModifier < 1.0D) {
            factor *= costLessModifier;
        }

        return Math.max(factor, 0.0D);
    }

}

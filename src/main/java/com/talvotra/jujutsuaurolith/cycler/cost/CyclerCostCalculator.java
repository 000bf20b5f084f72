/*
 * Turns a move's base CE price into the shown and charged price by applying modifiers in a fixed
 * order: the Ishigori tax multiplier, a flat Star Rage surcharge for physical moves, halving under
 * SUKUNA_EFFECT, a power-of-0.1 cut under SIX_EYES, and the MOVES_COST_LESS_MODIFIER attribute.
 * Because the surcharge is added before the reductions, the discounts shrink it too. Rounding
 * happens only inside the middle steps, so the result can stay fractional.
 */
package com.talvotra.jujutsuaurolith.cycler.cost;

import com.talvotra.jujutsuaurolith.cycler.CyclerMoveEntry;
import com.talvotra.jujutsuaurolith.init.AurolithAttributes;
import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.player.Player;

public final class CyclerCostCalculator {
    public static double computeDisplayCost(Player player, CyclerMoveEntry move) {
        return computeDisplayCost(player, move, move.baseCost());
    }

    public static double computeDisplayCost(Player player, CyclerMoveEntry move, double effectiveBaseCost) {
        double finalCost = effectiveBaseCost;

        // Apply the Ishigori taxman tax
        finalCost *= IshigoriCePoolService.taxMultiplier(player);

        // Hakari "Star Rage" curse increases cost heavily for physical moves
        // if they don't have a domain expansion active or their domain failed.
        if (player.m_21023_(JujutsucraftModMobEffects.STAR_RAGE.get()) && move.physical()) {
            // A domain shields the move only while DOMAIN_EXPANSION is present and the "Failed"
            // flag is false.
            boolean hasDomain = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) && !player.getPersistentData().m_128471_("Failed");
            if (!hasDomain) {
                int starRageAmplifier = player.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get()).m_19564_();
                // The surcharge is 10 plus 39 per amplifier level counted from one. Amplifier 0
                // adds 49, so a 20 CE move becomes 69.
                finalCost = Math.round(finalCost + 10.0 + 39.0 * (starRageAmplifier + 1));
            }
        }

        // Passive effects that make techniques cheaper
        if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            finalCost = Math.round(finalCost * 0.5);
        }
        
        if (player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
            int sixEyesAmplifier = player.m_21124_(JujutsucraftModMobEffects.SIX_EYES.get()).m_19564_();
            // Amplifier 0 multiplies by 0.1 and amplifier 1 by 0.01, so 69 becomes round(6.9)=7 or
            // round(0.69)=1.
            finalCost = Math.round(finalCost * Math.pow(0.1, sixEyesAmplifier + 1));
        }

        var costLessMult = player.m_21133_(AurolithAttributes.MOVES_COST_LESS_MODIFIER.get());
        // Values at or above 1.0 are ignored, so this attribute can only lower the cost.
        if (costLessMult < 1.0) {
            finalCost = finalCost * costLessMult;
        }

        return finalCost;
    }

    private CyclerCostCalculator() {
    }
}

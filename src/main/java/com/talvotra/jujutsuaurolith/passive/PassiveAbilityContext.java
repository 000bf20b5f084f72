/*
 * Gathers the per-player inputs that passive abilities need, computed once by create: the player
 * facade, whether grade benefits are disabled, a passive benefit state, a Sukuna health benefit
 * state and whether the Sukuna effect is active.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.grading.GradeBenefitUtil;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcPlayerFacade;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;

public record PassiveAbilityContext(
        JjcPlayerFacade playerFacade,
        boolean disableGradeBenefits,
        GradeBenefitUtil.BenefitState passiveTargetState,
        GradeBenefitUtil.BenefitState sukunaHealthTargetState,
        boolean hasSukuna)
{
    public static PassiveAbilityContext create(ServerPlayer player)
    {
        JjcPlayerFacade playerFacade = JjcPlayerFacade.of(player);
        boolean disableGradeBenefits = playerFacade.disableGradeBenefits();
        // With grade benefits disabled, the passive state takes the special path below; the Sukuna
        // health state is always computed, with its second argument set to the inverse of the
        // disabled flag.
        return new PassiveAbilityContext(
                playerFacade,
                disableGradeBenefits,
                disableGradeBenefits
                        ? createDisabledPassiveTargetState(player, playerFacade)
                        : GradeBenefitUtil.calculateCombinedBenefitState(player, true),
                GradeBenefitUtil.calculateCombinedBenefitState(player, !disableGradeBenefits, false),
                playerFacade.hasEffect(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()));
    }

    private static GradeBenefitUtil.BenefitState createDisabledPassiveTargetState(ServerPlayer player,
            JjcPlayerFacade playerFacade)
    {
        // Technique id 21 without the Sukuna effect gets an empty state; every other case uses the
        // four-argument calculation.
        if (playerFacade.hasTechnique(21.0D)
                && !playerFacade.hasEffect(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))
        {
            return GradeBenefitUtil.BenefitState.empty();
        }

        return GradeBenefitUtil.calculateCombinedBenefitState(player, false, true, false);
    }

    public ServerPlayer player()
    {
        return playerFacade.player();
    }
}

/*
 * Applies the grade-benefit game rule to a server player and offers pass-through read and write of
 * the stored player level: the read returns its input unchanged and the write stores the value
 * directly on the capability.
 */
package com.talvotra.jujutsuaurolith.grading;

import com.talvotra.jujutsuaurolith.passive.PassiveAbilityService;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class GradeBenefitLevelGateService {
    private GradeBenefitLevelGateService() {
    }

    public static void sync(ServerPlayer player) {
        // Acts only when the rule is on for the player's level; otherwise nothing is refreshed.
        if (AurolithGameRules.disableGradeBenefits(player.m_9236_())) {
            PassiveAbilityService.refreshDisabledGradeEffects(player);
        }
    }

    public static double readCompletedAdvancementPlayerLevel(double originalValue, Entity entity) {
        return originalValue;
    }

    public static void writeCompletedAdvancementPlayerLevel(JujutsucraftModVariables.PlayerVariables capability, double value, Entity entity) {
        capability.PlayerLevel = value;
    }
}

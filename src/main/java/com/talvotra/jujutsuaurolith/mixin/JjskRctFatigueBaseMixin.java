package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rct.RctAdjustmentHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the RCT fatigue base constant with the configured value, halved for entities
 * under the mythical beast amber effect.
 *
 * The entity being processed is read from RctAdjustmentHandler.CURRENT_RCT_ENTITY.
 */
@Mixin(value = ReverseCursedTechniqueOnEffectActiveTickProcedure.class, remap = false)
public class JjskRctFatigueBaseMixin {

    // Every literal 20 in execute() is replaced; the result is never below 1 for amber.
    @ModifyConstant(method = "execute", constant = @Constant(intValue = 20), require = 1)
    private static int aurolith$captureAndDouble(int original) {
        // If no current entity is set, the value is null and the plain base is returned.
        net.minecraft.world.entity.LivingEntity entity =
                RctAdjustmentHandler.CURRENT_RCT_ENTITY.get();
        int base = RctAdjustmentHandler.effectiveFatigueBase;
        if (entity != null && entity.m_21023_((MobEffect) JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
            // Integer halving rounds down: a base of 20 gives 10 and a base of 3 gives 1. A base
            // of 1 halves to 0 and is raised back to 1.
            return Math.max(1, base / 2);
        }
        return base;
    }
}

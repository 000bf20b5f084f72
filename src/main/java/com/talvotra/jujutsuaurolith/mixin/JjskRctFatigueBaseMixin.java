package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rct.MobRctRuleHandler;
import com.talvotra.jujutsuaurolith.rct.RctAdjustmentHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the RCT fatigue base constant with the configured value, halved for entities
 * under the mythical beast amber effect.
 *
 * The entity being processed is read from RctAdjustmentHandler.CURRENT_RCT_ENTITY, which the
 * head and return hooks below set and clear around RctAdjustmentHandler's tick adjustments.
 */
@Mixin(value = ReverseCursedTechniqueOnEffectActiveTickProcedure.class, remap = false)
public class JjskRctFatigueBaseMixin {

    // A mob under the disableMobRct rule loses its RCT and the tick is skipped.
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void aurolith$beforeActiveTick(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof LivingEntity living)) return;
        if (MobRctRuleHandler.shouldBlockMobRctMaintenance(living)) {
            MobRctRuleHandler.clearMobRctState(living);
            ci.cancel();
            return;
        }
        RctAdjustmentHandler.CURRENT_RCT_ENTITY.set(living);
        RctAdjustmentHandler.beforeActiveTick(living);
    }

    @Inject(method = "execute", at = @At("RETURN"))
    private static void aurolith$afterActiveTick(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof LivingEntity living) RctAdjustmentHandler.afterActiveTick(living);
        RctAdjustmentHandler.CURRENT_RCT_ENTITY.remove();
    }

    // Every literal 20 in execute() is replaced; the result is never below 1 for amber.
    @ModifyConstant(method = "execute", constant = @Constant(intValue = 20), require = 1)
    private static int aurolith$captureAndDouble(int original) {
        // If no current entity is set, the value is null and the plain base is returned.
        net.minecraft.world.entity.LivingEntity entity =
                RctAdjustmentHandler.CURRENT_RCT_ENTITY.get();
        int base = RctAdjustmentHandler.effectiveFatigueBase;
        if (entity != null && entity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
            // Integer halving rounds down: a base of 20 gives 10 and a base of 3 gives 1. A base
            // of 1 halves to 0 and is raised back to 1.
            return Math.max(1, base / 2);
        }
        return base;
    }
}

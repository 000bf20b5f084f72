/*
 * Before the effect procedure runs, effect number 41 makes living targets float through the Kaori
 * antigravity service. The duration comes from the caster's persistent data and falls back to 20
 * ticks. The native procedure still runs afterwards.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.kaori.KaoriLapseAntigravityService;

import net.mcreator.jujutsucraft.procedures.EffectProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EffectProcedure.class, remap = false)
public class EffectProcedureAntigravityFloatMixin {
    /**
     * With require = 1, Mixin fails at load if this injection does not apply.
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 1)
    private static void aurolith$applyAntigravityFloat(LevelAccessor world, double x, double y, double z, Entity entity, Entity entityiterator, CallbackInfo ci) {
        // A null entity or target, or any effect number other than 41, leaves the procedure
        // unchanged.
        if (entity == null || entityiterator == null || entity.getPersistentData().m_128459_("effect") != 41.0)
            return;

        // The stored double is truncated by the cast: 35.7 becomes 35 ticks.
        int duration = (int) entity.getPersistentData().m_128459_("aurolith:antigravity_float_duration");
        // A missing, zero or negative duration becomes 20 ticks.
        if (duration <= 0) {
            duration = 20;
        }
        if (entityiterator instanceof LivingEntity) {
            KaoriLapseAntigravityService.floatFor(entity, entityiterator, duration);
        }
    }
}

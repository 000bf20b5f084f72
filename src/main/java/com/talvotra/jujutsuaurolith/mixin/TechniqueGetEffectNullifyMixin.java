package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.util.TechniqueContext;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Nullifies the strength mob effect ({@code MobEffects.f_19600_}) for the
 * affected entity while {@link TechniqueContext#isActive()} is true and the
 * skill tree is enabled for the entity's level.
 *
 * <p>While the context is active, both
 * {@link LivingEntity#hasEffect(net.minecraft.world.effect.MobEffect)} and
 * {@link LivingEntity#getEffect(net.minecraft.world.effect.MobEffect)} short-
 * circuit that specific effect type only. Every other effect queries normally.
 *
 * <p>Mixin uses remap=false because both names are registered explicitly.
 */
@Mixin(value = LivingEntity.class, remap = false)
public class TechniqueGetEffectNullifyMixin {

    /**
     * Both the readable and the mapped name are listed because the mixin is not remapped; require
     * = 1 needs at least one of them to match.
     */
    @Inject(method = {
            "hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
            "m_21023_(Lnet/minecraft/world/effect/MobEffect;)Z"
    }, at = @At("HEAD"), cancellable = true, require = 1)
    private void aurolith$nullifyTechniqueStrengthCheckOfficial(MobEffect effect,
                                                                CallbackInfoReturnable<Boolean> cir) {
        aurolith$nullifyTechniqueStrengthCheck(effect, cir);
    }

    /**
     * getEffect is nullified together with hasEffect, so a caller cannot see hasEffect false yet
     * still read the strength amplifier through getEffect.
     */
    @Inject(method = {
            "getEffect(Lnet/minecraft/world/effect/MobEffect;)Lnet/minecraft/world/effect/MobEffectInstance;",
            "m_21124_(Lnet/minecraft/world/effect/MobEffect;)Lnet/minecraft/world/effect/MobEffectInstance;"
    }, at = @At("HEAD"), cancellable = true, require = 1)
    private void aurolith$nullifyTechniqueStrengthOfficial(MobEffect effect,
                                                           CallbackInfoReturnable<MobEffectInstance> cir) {
        aurolith$nullifyTechniqueStrength(effect, cir);
    }

    private void aurolith$nullifyTechniqueStrength(MobEffect effect,
                                                   CallbackInfoReturnable<MobEffectInstance> cir) {
        // The double cast is needed because the mixin class is not a LivingEntity at compile time.
        LivingEntity self = (LivingEntity) (Object) this;
        if (TechniqueContext.isActive() && effect == MobEffects.f_19600_
                && SkillTreeService.isEnabled(self.m_9236_())) {
            // Setting a return value at HEAD cancels the real lookup, so callers get null exactly
            // as when the effect is absent.
            cir.setReturnValue(null);
        }
    }

    private void aurolith$nullifyTechniqueStrengthCheck(MobEffect effect,
                                                        CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (TechniqueContext.isActive() && effect == MobEffects.f_19600_
                && SkillTreeService.isEnabled(self.m_9236_())) {
            // Same three conditions as the getEffect hook, so both queries always agree.
            cir.setReturnValue(false);
        }
    }
}

/*
 * Cancels Guard at the start of addEffect for players who pass three MahoragaReworkService checks;
 * all other effects, entities and states reach the vanilla method unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents the Guard effect from being applied to a player with Mahoraga's wheel
 * enabled in Active mode once damage adaptation has been completed.
 */
@Mixin(LivingEntity.class)
public class LivingEntityMahoragaGuardBlockMixin {

    /**
     * HEAD with cancellable lets the hook skip the vanilla body; setting the return value makes
     * addEffect report false, as it does when an effect is not applied.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z", at = @At("HEAD"), cancellable = true)
    private void aurolith$blockMahoragaGuard(MobEffectInstance effectInstance, CallbackInfoReturnable<Boolean> cir) {
        // The null check comes first so m_19544_ is never called on null; the cast through Object
        // is needed because, to the compiler, the mixin class is not a LivingEntity.
        if (effectInstance != null
                && effectInstance.m_19544_() == JujutsucraftModMobEffects.GUARD.get()
                && (Object) this instanceof Player player
                && MahoragaReworkService.isWheelEnabled(player)
                && MahoragaReworkService.isActiveMode(player)
                && MahoragaReworkService.hasCompletedDamageAdaptation(player)) {
            cir.setReturnValue(false);
        }
    }
}

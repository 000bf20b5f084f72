package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AILiquidMetalProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When the addon's global cooldown is what put UNSTABLE on the entity, this procedure's hasEffect
 * check reports false for it.
 */
@Mixin(value = AILiquidMetalProcedure.class, remap = false)
public class AILiquidMetalOwnerUnstableMixin {

	/**
	 * Applies to every hasEffect call in execute. Effects other than UNSTABLE go straight to
	 * m_21023_.
	 */
	@Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z", remap = true), require = 1)
	private static boolean aurolith$ignoreAddonGlobalCooldownOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		return aurolith$handleOwnerUnstable(livingEntity, mobEffect);
	}

	private static boolean aurolith$handleOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		// Both conditions must hold. A genuine UNSTABLE that the cooldown service does not claim
		// still reads as present.
		if (mobEffect == JujutsucraftModMobEffects.UNSTABLE.get() && TechniqueCooldownService.isAddonManagedGlobalCooldownUnstable(livingEntity)) {
			return false;
		}
		return livingEntity.m_21023_(mobEffect);
	}
}

/*
 * Makes each hasEffect query in AITrueSphereProcedure.execute report UNSTABLE as absent when
 * TechniqueCooldownService identifies that entity's UNSTABLE as the addon-managed global cooldown.
 * All other queries are left as they were.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AITrueSphereProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AITrueSphereProcedure.class, remap = false)
public class AITrueSphereOwnerUnstableMixin {

	@Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z", remap = true), require = 1)
	private static boolean aurolith$ignoreAddonGlobalCooldownOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		return aurolith$handleOwnerUnstable(livingEntity, mobEffect);
	}

	/**
	 * Example: an owner the service flags gets false for UNSTABLE but still true for STUN while
	 * stunned, because only this first branch filters and everything else reaches m_21023_.
	 */
	private static boolean aurolith$handleOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		if (mobEffect == JujutsucraftModMobEffects.UNSTABLE.get() && TechniqueCooldownService.isAddonManagedGlobalCooldownUnstable(livingEntity)) {
			return false;
		}
		return livingEntity.m_21023_(mobEffect);
	}
}

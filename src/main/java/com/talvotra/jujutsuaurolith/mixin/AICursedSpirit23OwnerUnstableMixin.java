/*
 * Redirects each hasEffect call in AICursedSpirit23Procedure.execute through one filter. For
 * UNSTABLE only, the filter answers false when TechniqueCooldownService reports that entity's
 * UNSTABLE as the addon-managed global cooldown.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AICursedSpirit23Procedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AICursedSpirit23Procedure.class, remap = false)
public class AICursedSpirit23OwnerUnstableMixin {

	@Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z", remap = true), require = 1)
	private static boolean aurolith$ignoreAddonGlobalCooldownOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		return aurolith$handleOwnerUnstable(livingEntity, mobEffect);
	}

	/**
	 * The effect is compared by identity with the registered UNSTABLE instance. Any other effect,
	 * or an UNSTABLE the service does not claim, goes unchanged to m_21023_, so the procedure gets
	 * its usual answer.
	 */
	private static boolean aurolith$handleOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		if (mobEffect == JujutsucraftModMobEffects.UNSTABLE.get() && TechniqueCooldownService.isAddonManagedGlobalCooldownUnstable(livingEntity)) {
			return false;
		}
		return livingEntity.m_21023_(mobEffect);
	}
}

/*
 * Routes each hasEffect call inside the targeted shikigami AI procedure's execute through one
 * check. An owner whose UNSTABLE effect TechniqueCooldownService marks as addon-managed global
 * cooldown is reported there as not having UNSTABLE.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIShikigamiDhruvLakdawallaProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AIShikigamiDhruvLakdawallaProcedure.class, remap = false)
public class AIShikigamiDhruvOwnerUnstableMixin {

	@Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z", remap = true), require = 1)
	private static boolean aurolith$ignoreAddonGlobalCooldownOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		return aurolith$handleOwnerUnstable(livingEntity, mobEffect);
	}

	/**
	 * Only the UNSTABLE effect object, matched by identity, can be overridden. Any other effect,
	 * or an UNSTABLE the service does not claim, gets the normal m_21023_ answer with the original
	 * entity and effect.
	 */
	private static boolean aurolith$handleOwnerUnstable(LivingEntity livingEntity, MobEffect mobEffect) {
		if (mobEffect == JujutsucraftModMobEffects.UNSTABLE.get() && TechniqueCooldownService.isAddonManagedGlobalCooldownUnstable(livingEntity)) {
			return false;
		}
		return livingEntity.m_21023_(mobEffect);
	}
}

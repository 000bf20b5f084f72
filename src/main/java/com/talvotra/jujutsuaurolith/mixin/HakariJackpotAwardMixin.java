/*
 * Sets the duration of the jackpot effect given by the slot procedure when the entity's owner has
 * the Hakari domain active. The head injection resolves OWNER_UUID to an entity and stores it in a
 * per-call shared slot only if isHakariDomainActive passes. The argument handler then swaps in a
 * fixed duration while that slot is filled.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AISLOTProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AISLOTProcedure.class, remap = false)
public class HakariJackpotAwardMixin {

	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
			at = @At("HEAD"),
			require = 1)
	private static void aurolith$captureJackpotCaster(LevelAccessor world, Entity entity, CallbackInfo ci,
			@Share("aurolith:jackpot_caster") LocalRef<LivingEntity> jackpotCaster) {
		// Cleared first, so every early return leaves no caster and the original duration applies.
		jackpotCaster.set(null);
		if (entity == null)
			return;
		String ownerId = entity.getPersistentData().m_128461_("OWNER_UUID");
		// A blank owner id skips the UUID lookup entirely.
		if (ownerId.isBlank())
			return;
		Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerId);
		if (owner instanceof LivingEntity ownerLiving && isHakariDomainActive(ownerLiving))
			jackpotCaster.set(ownerLiving);
	}

	/**
	 * Targets the second MobEffectInstance constructor in execute (ordinal 1), and index 1 is its
	 * duration argument.
	 */
	@ModifyArg(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
			at = @At(value = "INVOKE", remap = true, target = "Lnet/minecraft/world/effect/MobEffectInstance;<init>(Lnet/minecraft/world/effect/MobEffect;IIZZ)V", ordinal = 1),
			index = 1,
			require = 1)
	private static int aurolith$adjustJackpotDuration(int originalDuration,
			@Share("aurolith:jackpot_caster") LocalRef<LivingEntity> jackpotCaster) {
		if (jackpotCaster.get() != null) {
			// The fixed value replaces the original whether the original is longer or shorter.
			return 5020;
		}
		return originalDuration;
	}

	private static boolean isHakariDomainActive(LivingEntity living) {
		if (living == null)
			return false;
		if (!living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;
		MobEffectInstance domainEffect = living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		// Both checks must pass: the domain expansion effect must be present and skill_domain must
		// equal exactly 29.0.
		return domainEffect != null && living.getPersistentData().m_128459_("skill_domain") == 29.0;
	}
}

package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public class StartCursedTechniqueCrystalBreathCooldownMixin {
	private static final double CRYSTAL_BREATH_SKILL = 4710.0D;

	/**
	 * With no ordinal, every addEffect call in execute passes through here, so effects that don't
	 * match must go through unchanged. The call is wrapped, not redirected: Mixin lets one
	 * redirect take a call (StartCursedTechniqueCooldownMixin's), and a wrap chains with it. That
	 * redirect drops every COOLDOWN_TIME, so the tuned cooldown is added directly instead.
	 */
	@WrapOperation(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
					remap = true
			),
			require = 0
	)
	private static boolean aurolith$setCrystalBreathCooldown(
			LivingEntity instance,
			MobEffectInstance effectInstance,
			Operation<Boolean> original,
			LevelAccessor world,
			double x,
			double y,
			double z,
			Entity entity
	) {
		// Only COOLDOWN_TIME for a skill within 0.0001 of CRYSTAL_BREATH_SKILL is rewritten.
		if (effectInstance != null
				&& effectInstance.m_19544_() == JujutsucraftModMobEffects.COOLDOWN_TIME.get()
				&& entity != null
				&& Math.abs(entity.getPersistentData().m_128459_("skill") - CRYSTAL_BREATH_SKILL) < 0.0001D) {
			// Every other field is copied from the incoming instance, and only the duration takes
			// the tuned tick count.
			return instance.m_7292_(new MobEffectInstance(
					effectInstance.m_19544_(),
					AurolithBalanceTuning.crystalBreathCooldownTicks(),
					effectInstance.m_19564_(),
					effectInstance.m_19571_(),
					effectInstance.m_19572_(),
					effectInstance.m_19575_()
			));
		}
		// Other effects, skills or a null entity get the original call as is.
		return original.call(instance, effectInstance);
	}
}

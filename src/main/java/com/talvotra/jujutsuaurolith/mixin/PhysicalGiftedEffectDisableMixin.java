/*
 * Removes PHYSICAL_GIFTED_EFFECT from server players on its active tick when the
 * disableGradeBenefits rule is on and hasTechnique(-1.0) is false. Removal only happens when
 * GradeBenefitUtil judges the instance to be the JJC infinite effect. In all other cases the tick
 * procedure runs normally.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.grading.GradeBenefitUtil;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcPlayerFacade;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.PhysicalGiftedEffectOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Elimina el efecto PHYSICAL_GIFTED_EFFECT (JJC infinito) cuando disableGradeBenefits activo. */
@Mixin(value = PhysicalGiftedEffectOnEffectActiveTickProcedure.class, remap = false, priority = 900)
public class PhysicalGiftedEffectDisableMixin {
	/**
	 * The full descriptor pins the execute(LevelAccessor, Entity) overload. priority = 900 is
	 * below Mixin's default of 1000.
	 */
	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
			at = @At("HEAD"),
			cancellable = true,
			require = 1
	)
	private static void aurolith$blockPhysicalGiftedTickWhenGradeBenefitsDisabled(LevelAccessor world, Entity entity, CallbackInfo ci) {
		// All three conditions must hold. Non-server players, the rule being off, or
		// hasTechnique(-1.0) being true all let the original tick run.
		if (entity instanceof ServerPlayer player
				&& AurolithGameRules.disableGradeBenefits(player.m_9236_())
				&& !JjcPlayerFacade.of(player).hasTechnique(-1.0)) {
			// m_21023_ is checked before m_21124_ reads the instance, so the instance check below
			// only sees an effect the player currently has.
			if (player.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())) {
				MobEffectInstance instance = player.m_21124_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
				// Effects that do not match isLikelyJjcInfiniteEffect stay on the player and their
				// tick proceeds. Only a matching one is removed with m_21195_, and the rest of the
				// tick is cancelled.
				if (GradeBenefitUtil.isLikelyJjcInfiniteEffect(instance)) {
					player.m_21195_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
					ci.cancel();
				}
			}
		}
	}
}

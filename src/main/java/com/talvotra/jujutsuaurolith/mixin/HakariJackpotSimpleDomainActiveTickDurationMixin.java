/*
 * Every addEffect call in the simple domain active-tick procedure goes through this mixin. A
 * simple domain effect applied to an entity with JACKPOT is rebuilt with a duration of at least
 * the configured minimum. Any other effect, or an entity without JACKPOT, is passed to addEffect
 * unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SimpleDomainOnEffectActiveTickProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * SimpleDomainOnEffectActiveTickProcedure 내 addEffect 호출을 리다이렉트하여
 * Jackpot 상태에서 SimpleDomain 지속시간을 최소값 이상으로 유지합니다.
 */
@Mixin(value = SimpleDomainOnEffectActiveTickProcedure.class, remap = false)
public class HakariJackpotSimpleDomainActiveTickDurationMixin {

	@Redirect(
			method = "execute",
			at = @At(value = "INVOKE", remap = true, target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
			require = 1)
	private static boolean aurolith$preserveJackpotSimpleDomainDuration(LivingEntity livingEntity, MobEffectInstance effectInstance) {
		return aurolith$handleSimpleDomainAddEffect(livingEntity, effectInstance);
	}
	private static boolean aurolith$handleSimpleDomainAddEffect(LivingEntity livingEntity, MobEffectInstance effectInstance) {
		// The effect type is compared by reference to the registered simple domain effect. A null
		// instance falls through to the unchanged call.
		if (effectInstance != null && effectInstance.m_19544_() == JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()
				&& livingEntity.m_21023_(JujutsucraftModMobEffects.JACKPOT.get())) {
			// 최소 지속시간을 보장하되, 더 긴 기존 지속시간은 덮어쓰지 않습니다.
			var newEffectInstance = new MobEffectInstance(effectInstance.m_19544_(), 
					java.lang.Math.max(effectInstance.m_19557_(), AurolithBalanceTuning.jackpotSimpleDomainDurationTicks()), 
					effectInstance.m_19564_(), effectInstance.m_19571_(), effectInstance.m_19572_(), effectInstance.m_19575_());
			return livingEntity.m_7292_(newEffectInstance);
		}
		return livingEntity.m_7292_(effectInstance);
	}
}

/*
 * Applies the same jackpot minimum to the simple domain effect applied on key press. Only the
 * third addEffect call in that procedure (ordinal 2) is redirected; earlier calls are untouched.
 * The result of addEffect is returned either way.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * KeySimpleDomainOnKeyPressedProcedure에서 SimpleDomain 발동 시 addEffect 호출을 리다이렉트하여
 * Jackpot 상태에서 일정시간 자가장판을 유지합니다.
 */
@Mixin(value = KeySimpleDomainOnKeyPressedProcedure.class, remap = false)
public class HakariJackpotSimpleDomainDurationMixin {

	@Redirect(
			method = "execute",
			at = @At(value = "INVOKE", remap = true, target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z", ordinal = 2),
			require = 1)
	private static boolean aurolith$extendSimpleDomainDuringJackpot(LivingEntity livingEntity, MobEffectInstance effectInstance) {
		return aurolith$handleExtendSimpleDomain(livingEntity, effectInstance);
	}
	private static boolean aurolith$handleExtendSimpleDomain(LivingEntity livingEntity, MobEffectInstance effectInstance) {
		// If the entity has no JACKPOT or the effect is not simple domain, the original instance
		// is applied as is.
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

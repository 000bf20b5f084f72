/*
 * Cancels addEffect for the COOLDOWN_TIME effect on players whose persistent skill value is above
 * zero. Both the mapped and the runtime method names are targeted, and require = 0 lets loading
 * continue if neither matches.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 플레이어에게 {@code cooldown_time} 이 적용되지 않도록 차단한다.
 * <p>
 * Strict allowlist:
 * <ul>
 *   <li>Player 전용.</li>
 *   <li>persistent data 의 {@code skill > 0} 일 때만 차단.</li>
 * </ul>
 */
@Mixin(value = LivingEntity.class, remap = false)
public class TechniqueLivingEntityCooldownBlockMixin {

	@Inject(
			method = {
					"addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
					"m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
			},
			at = @At("HEAD"),
			cancellable = true,
			require = 0)
	private void aurolith$blockCooldownTime(MobEffectInstance effectInstance, CallbackInfoReturnable<Boolean> cir) {
		if (effectInstance == null) {
			return;
		}
		if (effectInstance.m_19544_() != JujutsucraftModMobEffects.COOLDOWN_TIME.get()) {
			return;
		}
		LivingEntity self = (LivingEntity) (Object) this;
		if (!(self instanceof Player)) {
			return;
		}
		if (self.getPersistentData().m_128459_("skill") <= 0.0D) {
			return;
		}
		// Setting the return value at HEAD cancels the call, so the effect is never added; a skill
		// value of 0 or below falls through, and the cooldown applies normally.
		cir.setReturnValue(false);
	}
}

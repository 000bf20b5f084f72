/*
 * Once CooldownTimeEffectStartedappliedProcedure.execute finishes, a living entity whose "skill"
 * is 2506 and which has COOLDOWN_TIME has both that effect and its "COOLDOWN_TICKS" value raised
 * to at least the tuned tick count. Neither value is ever shortened.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CooldownTimeEffectStartedappliedProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CooldownTimeEffectStartedappliedProcedure.class, remap = false)
public class CooldownTimeEffectStartedSmallpoxCooldownMixin {
	private static final double SMALLPOX_BREATH_SKILL = 2506.0D;

	/**
	 * Because require = 0 is set, a missing injection target is skipped without failing.
	 */
	@Inject(
			method = "execute(Lnet/minecraft/world/entity/Entity;)V",
			at = @At("TAIL"),
			require = 0
	)
	private static void aurolith$normalizeSmallpoxCooldown(Entity entity, CallbackInfo ci) {
		if (!(entity instanceof LivingEntity livingEntity)) {
			return;
		}
		// The double "skill" value is compared within a 0.0001 tolerance rather than with exact
		// equality.
		if (Math.abs(entity.getPersistentData().m_128459_("skill") - SMALLPOX_BREATH_SKILL) >= 0.0001D) {
			return;
		}
		if (!livingEntity.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
			return;
		}

		int targetTicks = AurolithBalanceTuning.smallpoxBreakMoveCooldownTicks();
		MobEffectInstance current = livingEntity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		// The effect can only be lengthened. With a target of 600, a current m_19557_ value of 400
		// is replaced, while a value of 800 is kept.
		if (current != null && current.m_19557_() < targetTicks) {
			livingEntity.m_7292_(AurolithBalanceTuning.withTechniqueCooldownTicks(current, targetTicks));
		}
		// Math.max keeps any larger stored value. For example, a stored 900 stays 900 when the
		// target is 600.
		entity.getPersistentData().m_128347_(
				"COOLDOWN_TICKS",
				Math.max(entity.getPersistentData().m_128459_("COOLDOWN_TICKS"), targetTicks)
		);
	}
}

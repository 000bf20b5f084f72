/*
 * Applies a mob effect with an exact duration by removing any existing instance first, so an
 * older, longer instance is not merged in and cannot outlast the new one.
 */
package com.talvotra.jujutsuaurolith.guard;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class StunDurationLockService {
	private StunDurationLockService() {
	}

	public static void applyReplacingStun(LivingEntity livingEntity, int ticks, int amplifier) {
		applyReplacingEffect(livingEntity, JujutsucraftModMobEffects.STUN.get(), ticks, amplifier);
	}

	public static void applyReplacingEffect(LivingEntity livingEntity, MobEffect effect, int ticks, int amplifier) {
		// Zero or negative ticks return early, so the existing effect is left untouched.
		if (livingEntity == null || livingEntity.m_9236_().m_5776_() || ticks <= 0) {
			return;
		}
		livingEntity.m_21195_(effect);
		livingEntity.m_7292_(new MobEffectInstance(effect, ticks, amplifier, false, false));
	}
}

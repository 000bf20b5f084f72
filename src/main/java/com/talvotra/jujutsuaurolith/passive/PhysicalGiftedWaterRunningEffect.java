/*
 * A beneficial mob effect that passes each of its ticks to PhysicalGiftedWaterRunningService.tick.
 */
package com.talvotra.jujutsuaurolith.passive;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class PhysicalGiftedWaterRunningEffect extends MobEffect {
	public PhysicalGiftedWaterRunningEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x4F88FF);
	}

	@Override
	public void m_6742_(LivingEntity livingEntity, int amplifier) {
		PhysicalGiftedWaterRunningService.tick(livingEntity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}

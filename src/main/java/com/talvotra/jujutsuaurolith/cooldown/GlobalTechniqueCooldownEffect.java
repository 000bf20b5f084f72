/*
 * Defines a harmful mob effect with colour 0xD86E2B and no behaviour beyond the base MobEffect.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class GlobalTechniqueCooldownEffect extends MobEffect {
	public GlobalTechniqueCooldownEffect() {
		super(MobEffectCategory.HARMFUL, 0xD86E2B);
	}
}

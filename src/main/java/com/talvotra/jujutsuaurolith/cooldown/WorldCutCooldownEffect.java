/*
 * Declares a harmful mob effect with a fixed colour, which the world-cut cooldown service uses as
 * its cooldown marker on players.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class WorldCutCooldownEffect extends MobEffect {
	public WorldCutCooldownEffect() {
		super(MobEffectCategory.HARMFUL, 0xA43A2D);
	}
}

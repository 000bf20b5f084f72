/*
 * Mob effect that runs the wheel drain procedure on its holder on every tick while the effect
 * lasts.
 */
package com.talvotra.jujutsuaurolith.mahoraga;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class WheelDrainEffect extends MobEffect {
    public WheelDrainEffect() {
        // Neutral category with colour value -1.
        super(MobEffectCategory.NEUTRAL, -1);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        WheelDrainActiveTickProcedure.execute(entity);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true for every duration makes the effect tick each game tick; the procedure
        // does its own 20-tick gating.
        return true;
    }
}

/*
 * Mob effect behind the Wing King form that charges curse-power upkeep while it is active.
 */
package com.talvotra.jujutsuaurolith.wingking;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.util.CursePowerUpkeep;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class WingKingEffect extends MobEffect {
    public WingKingEffect() {
        super(MobEffectCategory.BENEFICIAL, 13382451);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true makes the tick hook run on every tick; the actual drain interval is
        // enforced inside CursePowerUpkeep using the timestamp stored under DRAIN_TICK_KEY.
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Only server-side players pay upkeep, so other entities keep the effect at no cost;
        // running out triggers cancel, which also removes this effect.
        if (entity instanceof ServerPlayer serverPlayer) {
            if (CursePowerUpkeep.drainFromPool(serverPlayer, WingKingBodyFormService.DRAIN_TICK_KEY,
                    AurolithBalanceTuning.bodyFormCursePowerDrainAmount(),
                    AurolithBalanceTuning.bodyFormCursePowerDrainIntervalTicks()) == CursePowerUpkeep.Result.OUT_OF_CURSE_POWER) {
                WingKingBodyFormService.cancel(serverPlayer);
            }
        }
    }
}

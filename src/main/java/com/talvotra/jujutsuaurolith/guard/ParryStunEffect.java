/*
 * A harmful mob effect that locks a parried entity out of actions on the server. Each tick, unless
 * a cancel-cursed-technique effect has more than 2 ticks left, it parks the persistent "skill"
 * value at -1000, reapplies a short cursed-technique effect and resets counters. It then refreshes
 * three cooldown effects and strips flight. When the effect is removed, "skill" returns to 0 only
 * if no stun remains and the -1000 marker is still there.
 */
package com.talvotra.jujutsuaurolith.guard;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public final class ParryStunEffect extends MobEffect {
	public ParryStunEffect() {
		super(MobEffectCategory.HARMFUL, 0xC6D9E8);
	}

	@Override
	public void m_6742_(LivingEntity livingEntity, int amplifier) {
		if (livingEntity == null || livingEntity.m_9236_().m_5776_()) {
			return;
		}

		MobEffectInstance cancelCt = livingEntity.m_21124_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
		// The lock runs with no cancel effect or 2 ticks or fewer left on it; 3 ticks left skips
		// it.
		if (cancelCt == null || cancelCt.m_19557_() <= 2) {
			livingEntity.getPersistentData().m_128347_("skill", (double) -1000);
			livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 4, 0, false, false));
			livingEntity.getPersistentData().m_128347_("skill", (double) -1000);
			ResetCounterProcedure.execute(livingEntity);
		}
		// These 2-tick cooldowns are renewed every tick, so they lapse shortly after the stun
		// ends.
		livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 2, 0, false, false));
		livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 2, 1, false, false));
		livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get(), 2, 9, false, false));
		livingEntity.m_21195_(JujutsucraftModMobEffects.FLY_EFFECT.get());
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// Returning true makes the tick hook run on every tick.
		return true;
	}

	@Override
	public void m_6386_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
		super.m_6386_(livingEntity, attributeMap, amplifier);
		if (livingEntity == null || livingEntity.m_9236_().m_5776_()) {
			return;
		}
		if (!(livingEntity.m_21023_(JujutsucraftModMobEffects.STUN.get())) && !livingEntity.m_21023_(AurolithMobEffects.PARRY_STUN.get())
				&& (livingEntity.getPersistentData().m_128459_("skill") == -1000.0)) {
			livingEntity.getPersistentData().m_128347_("skill", 0.0);
		}
	}
}

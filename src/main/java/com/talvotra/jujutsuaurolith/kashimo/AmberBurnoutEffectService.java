/*
 * Handles the server-side ticking and teardown of the amber burnout effect. tick reapplies short
 * CURSED_TECHNIQUE and COOLDOWN_TIME_COMBAT effects, mirrors the burnout's remaining time onto
 * f_19610_ and removes FLY_EFFECT. onRemoved clears KashimoAmberBurnoutService's flags, strips the
 * attribute modifiers and queues removal of the effects that tick added.
 */
package com.talvotra.jujutsuaurolith.kashimo;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class AmberBurnoutEffectService {
    private AmberBurnoutEffectService() {
    }

    public static void tick(LivingEntity livingEntity) {
        if (livingEntity == null || livingEntity.m_9236_().m_5776_() || !livingEntity.m_6084_()) {
            return;
        }

        // This block runs only when CANCEL_CURSED_TECHNIQUE is missing or its m_19557_ is at most
        // 2, so a value of 10 skips it. skill is written both before and after adding the effect,
        // so it reads -1000 whatever the addition does to it.
        if (!livingEntity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())
                || livingEntity.m_21124_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()).m_19557_() <= 2) {
            livingEntity.getPersistentData().m_128347_("skill", -1000);
            livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 4, 0, false, false));
            livingEntity.getPersistentData().m_128347_("skill", -1000);
            ResetCounterProcedure.execute(livingEntity);
        }

        // The 2-tick length means this effect lasts only while tick keeps reapplying it.
        livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 2, 1, false, false));

        MobEffectInstance burnout = livingEntity.m_21124_(AurolithMobEffects.AMBER_BURNOUT.get());
        // f_19610_ is added only when absent, starting with the same remaining length as the
        // burnout rather than being re-added each tick.
        if (burnout != null && !livingEntity.m_21023_(MobEffects.f_19610_)) {
            livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, burnout.m_19557_(), 0, false, false));
        }

        livingEntity.m_21195_(JujutsucraftModMobEffects.FLY_EFFECT.get());
        livingEntity.m_20256_(Vec3.f_82478_);
        livingEntity.f_19864_ = true;

        if (livingEntity instanceof Player player) {
            player.m_6858_(false);
        }
    }

    public static void onRemoved(LivingEntity livingEntity) {
        if (livingEntity == null || livingEntity.m_9236_().m_5776_()) {
            return;
        }

        KashimoAmberBurnoutService.clearBurnoutState(livingEntity);

        // The three effects that tick adds are removed one tick later, not inside this callback,
        // and the queued lambda skips entities for which m_213877_ is true.
        JujutsucraftMod.queueServerWork(1, () -> {
            if (livingEntity.m_213877_()) {
                return;
            }

            livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            livingEntity.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            livingEntity.m_21195_(MobEffects.f_19610_);
        });

        // The null checks cover entities that lack either attribute.
        if (livingEntity.m_21051_(Attributes.f_22279_) != null) {
            livingEntity.m_21051_(Attributes.f_22279_).m_22120_(AmberBurnoutEffect.MOVEMENT_SPEED_MODIFIER_ID);
        }
        if (livingEntity.m_21051_(Attributes.f_22280_) != null) {
            livingEntity.m_21051_(Attributes.f_22280_).m_22120_(AmberBurnoutEffect.FLYING_SPEED_MODIFIER_ID);
        }

        // This writes 0 where tick wrote -1000.
        livingEntity.getPersistentData().m_128347_("skill", 0);
        ResetCounterProcedure.execute(livingEntity);
    }
}

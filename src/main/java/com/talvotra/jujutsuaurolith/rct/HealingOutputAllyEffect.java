/*
 * Keeps a hidden beneficial effect on an entity that healing output reaches, and stores the
 * strongest heal per tick it has been offered in the entity's persistent data. applyTo is called
 * on each tick that the output lands, and it keeps the effect alive for at least two ticks. While
 * the effect lasts, the tick hook reads the stored amount, heals up to max health and shortens two
 * other effects on the entity.
 */
package com.talvotra.jujutsuaurolith.rct;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class HealingOutputAllyEffect extends MobEffect {
   private static final String STORED_HEAL_KEY = "jujutsucraft_aurelionite:healing_output_ally_heal";
   private static final int APPLICATION_TICKS = 2;

   public HealingOutputAllyEffect() {
      super(MobEffectCategory.BENEFICIAL, 15267839);
   }

   /**
    * Runs only on the server and only for a positive amount. A fresh application overwrites
    * whatever value the key still holds from earlier. A running one keeps the larger of the stored
    * and offered amounts, so a weaker source cannot lower it. Duration and amplifier likewise keep
    * the larger of new and current, and the three false flags leave it without ambient particles,
    * visible particles or an icon.
    */
   public static void applyTo(LivingEntity target, double healAmountPerTick, int healingEffectAmplifier) {
      if (target != null && !target.m_9236_().m_5776_() && !(healAmountPerTick <= 0.0)) {
         MobEffectInstance current = target.m_21124_(AurolithMobEffects.HEALING_OUTPUT_ALLY.get());
         if (current == null) {
            target.getPersistentData().m_128347_("jujutsucraft_aurelionite:healing_output_ally_heal", healAmountPerTick);
         } else {
            target.getPersistentData()
               .m_128347_(
                  "jujutsucraft_aurelionite:healing_output_ally_heal",
                  Math.max(target.getPersistentData().m_128459_("jujutsucraft_aurelionite:healing_output_ally_heal"), healAmountPerTick)
               );
         }

         target.m_7292_(
            new MobEffectInstance(
               AurolithMobEffects.HEALING_OUTPUT_ALLY.get(),
               Math.max(APPLICATION_TICKS, current == null ? 0 : current.m_19557_()),
               Math.max(healingEffectAmplifier, current == null ? 0 : current.m_19564_()),
               false,
               false,
               false
            )
         );
      }
   }

   public void m_6742_(LivingEntity livingEntity, int amplifier) {
      if (livingEntity != null && !livingEntity.m_9236_().m_5776_()) {
         if (livingEntity.m_9236_() instanceof ServerLevel serverLevel) {
            HealingOutputHandler.spawnOutputEmitterParticles(serverLevel, livingEntity);
         }

         double healAmount = resolveHealAmount(livingEntity, amplifier);
         if (healAmount <= 0.0) {
            return;
         }

         // Healing is skipped at full health, but the duration cuts below still run, so a
         // full-health ally still loses those effects.
         if (livingEntity.m_21223_() < livingEntity.m_21233_()) {
            livingEntity.m_5634_((float)healAmount);
         }

         reduceEffectDuration(livingEntity, MobEffects.f_19614_, healAmount);
         reduceEffectDuration(livingEntity, JujutsucraftModMobEffects.STUN.get(), healAmount);
      }
   }

   /**
    * Returning true makes the game call the tick hook on every tick of the effect's duration.
    */
   public boolean m_6584_(int duration, int amplifier) {
      return true;
   }

   private static double resolveHealAmount(LivingEntity livingEntity, int amplifier) {
      double stored = livingEntity.getPersistentData().m_128459_("jujutsucraft_aurelionite:healing_output_ally_heal");
      if (stored > 0.0) {
         return stored;
      }

      // Fallback when nothing positive is stored, e.g. max health 20 at amplifier 2: scale 12.5 +
      // 15 = 27.5, so 20 / 160 × 27.5 × 0.1 = 0.34375 per tick. A negative amplifier counts as 0.
      double amountScale = 12.5 + Math.max(amplifier, 0) * 7.5;
      return livingEntity.m_21233_() / 160.0 * amountScale * 0.1;
   }

   private static void reduceEffectDuration(LivingEntity livingEntity, MobEffect effect, double healPerTick) {
      if (livingEntity != null && effect != null) {
         MobEffectInstance current = livingEntity.m_21124_(effect);
         if (current == null) {
            return;
         }

         double oldLevel = (double)current.m_19564_();
         double oldTicks = (double)current.m_19557_();
         // Takes 0.4 ticks off per point of heal, e.g. heal 0.5 removes 0.2 ticks. If the
         // remaining ticks do not exceed that cut, the level drops by one instead and the ticks
         // stay as they were. A cut under one tick rounds back to the same whole duration, e.g.
         // 100 − 0.2 becomes 100 again.
         double reduction = 4.0 * healPerTick * 0.1;
         if (oldTicks > reduction) {
            oldTicks -= reduction;
         } else {
            --oldLevel;
         }

         // The effect is replaced in place with the new values. Ticks round up, and once the
         // level falls below 0 it is left with no ticks so it expires.
         boolean keep = Math.ceil(oldTicks) > 0.0 && oldLevel >= 0.0;
         livingEntity.m_147215_(
            new MobEffectInstance(effect, keep ? (int)Math.ceil(oldTicks) : 0, keep ? (int)Math.round(oldLevel) : current.m_19564_(), false, false),
            null
         );
      }
   }
}

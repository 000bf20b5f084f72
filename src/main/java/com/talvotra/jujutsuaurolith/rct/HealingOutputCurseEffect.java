/*
 * Harmful counterpart of the ally healing-output effect. When healing output hits a curse, this
 * hidden effect stores the largest damage per tick it has been offered in persistent data. For as
 * long as applyTo keeps the effect alive, it deals that damage on every tick as the jujutsucraft
 * combat damage type. Applications follow the ally effect's rules, and the damage resets the
 * target's hurt cooldown first.
 */
package com.talvotra.jujutsuaurolith.rct;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class HealingOutputCurseEffect extends MobEffect {
   /**
    * Key into the damage type registry. It is looked up again on every tick, and that holder
    * lookup throws if the type is not registered.
    */
   private static final ResourceKey<DamageType> JJC_COMBAT_DAMAGE = ResourceKey.m_135785_(
      Registries.f_268580_,
      ResourceLocation.parse("jujutsucraft:damage_combat")
   );
   private static final String STORED_DAMAGE_KEY = "jujutsucraft_aurelionite:healing_output_curse_damage";
   private static final int APPLICATION_TICKS = 2;

   public HealingOutputCurseEffect() {
      super(MobEffectCategory.HARMFUL, 15267839);
   }

   /**
    * Runs only on the server and only for positive damage. A fresh application replaces any stale
    * stored value, while a running one keeps the larger. The duration (at least two ticks) and the
    * amplifier each keep whichever is larger.
    */
   public static void applyTo(LivingEntity target, double damageAmountPerTick, int healingEffectAmplifier) {
      if (target != null && !target.m_9236_().m_5776_() && !(damageAmountPerTick <= 0.0)) {
         MobEffectInstance current = target.m_21124_(AurolithMobEffects.HEALING_OUTPUT_CURSE.get());
         if (current == null) {
            target.getPersistentData().m_128347_("jujutsucraft_aurelionite:healing_output_curse_damage", damageAmountPerTick);
         } else {
            target.getPersistentData()
               .m_128347_(
                  "jujutsucraft_aurelionite:healing_output_curse_damage",
                  Math.max(target.getPersistentData().m_128459_("jujutsucraft_aurelionite:healing_output_curse_damage"), damageAmountPerTick)
               );
         }

         target.m_7292_(
            new MobEffectInstance(
               AurolithMobEffects.HEALING_OUTPUT_CURSE.get(),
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

         double damage = resolveDamageAmount(livingEntity, amplifier);
         if (damage <= 0.0) {
            return;
         }

         // A new DamageSource with no attacker entity is built on every tick from the level's
         // registry access.
         DamageSource combatDamage = new DamageSource(livingEntity.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(JJC_COMBAT_DAMAGE));
         applyOutputDamageIgnoringCooldown(livingEntity, combatDamage, (float)damage);
      }
   }

   /**
    * True, so the game runs the damage hook on every tick of the effect.
    */
   public boolean m_6584_(int duration, int amplifier) {
      return true;
   }

   /**
    * Null arguments and zero or negative damage are ignored.
    */
   private static void applyOutputDamageIgnoringCooldown(LivingEntity livingEntity, DamageSource damageSource, float damage) {
      if (livingEntity != null && damageSource != null && !(damage <= 0.0F)) {
         // Clear invulnerability frames so every tick of output damage lands.
         livingEntity.f_19802_ = 0;
         livingEntity.f_20916_ = 0;
         livingEntity.m_6469_(damageSource, damage);
      }
   }

   private static double resolveDamageAmount(LivingEntity livingEntity, int amplifier) {
      double stored = livingEntity.getPersistentData().m_128459_("jujutsucraft_aurelionite:healing_output_curse_damage");
      if (stored > 0.0) {
         return stored;
      }

      // Fallback when nothing positive is stored, e.g. a target with 200 max health at amplifier
      // 0: 200 / 160 × 12.5 × 0.1 = 1.5625 per tick.
      double amountScale = 12.5 + Math.max(amplifier, 0) * 7.5;
      return livingEntity.m_21233_() / 160.0 * amountScale * 0.1;
   }
}

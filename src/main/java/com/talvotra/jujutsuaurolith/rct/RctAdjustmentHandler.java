/*
 * Adjusts the reverse cursed technique (RCT) effect on living entities around each active RCT
 * tick, and supplies the drain and fatigue figures that this adjustment needs. beforeActiveTick
 * may re-apply the RCT effect at a higher amplifier, based on skill-tree healing level or the
 * "fasterRTC" tag. afterActiveTick then refunds part of the curse power drain, keeps slowness on
 * players with "PRESS_M" set, and limits how far fatigue can grow per tick. Both run only on the
 * server and share two persistent-data entries: a boost flag, and the last fatigue duration this
 * class wrote. Both entries are cleared whenever RCT is absent.
 */
package com.talvotra.jujutsuaurolith.rct;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RctAdjustmentHandler {
   /**
    * Base fatigue ticks added per active tick for entities without the skill tree, read in
    * getRawActiveRctFatigueDuration; volatile, so a write from another thread is seen at the next
    * read.
    */
   public static volatile int effectiveFatigueBase = 25;
   public static final ThreadLocal<LivingEntity> CURRENT_RCT_ENTITY = new ThreadLocal();
   /**
    * Set once a raised amplifier has been applied, so the "fasterRTC" one-level bump is not
    * stacked again on every tick.
    */
   private static final String RCT_BOOSTED_KEY = "jujutsucraft_aurelionite:rct_boosted";
   /**
    * Fatigue duration this class last wrote; the next tick expects the effect to be one lower
    * after counting down once.
    */
   private static final String LAST_FATIGUE_DURATION_KEY = "jujutsucraft_aurelionite:rct_last_fatigue_duration";
   private static final int ACTIVE_RCT_SLOWNESS_TICKS = 5;
   private static final int ACTIVE_RCT_SLOWNESS_AMPLIFIER = 1;

   private RctAdjustmentHandler() {
   }

   public static void beforeActiveTick(LivingEntity livingEntity) {
      // Client-side worlds are skipped, so effects and persistent data change only on the server.
      if (!livingEntity.m_9236_().m_5776_()) {
         CompoundTag persistentData = livingEntity.getPersistentData();
         MobEffectInstance rct = livingEntity.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
         if (rct == null) {
            persistentData.m_128379_("jujutsucraft_aurelionite:rct_boosted", false);
            persistentData.m_128405_("jujutsucraft_aurelionite:rct_last_fatigue_duration", 0);
         } else {
            // Starting from the current amplifier means the target never drops below it.
            int targetAmplifier = rct.m_19564_();
            if (livingEntity instanceof Player) {
               Player player = (Player)livingEntity;
               if (SkillTreeService.isEnabled(player)) {
                  int healingLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING);
                  if (healingLevel > 0) {
                     // The larger value wins; a disabled skill tree or healing level 0 leaves the
                     // amplifier unchanged.
                     targetAmplifier = Math.max(targetAmplifier, SkillTreePassiveService.getHealingEffectAmplifier(healingLevel));
                  }
               }
            }

            // The tag adds exactly one level, and only while the boost flag is unset, so repeated
            // ticks do not keep climbing.
            if (livingEntity.m_19880_().contains("fasterRTC") && !persistentData.m_128471_("jujutsucraft_aurelionite:rct_boosted")) {
               targetAmplifier = Math.max(targetAmplifier, rct.m_19564_() + 1);
            }

            // Example: amplifier 0 with a healing amplifier of 2 re-applies RCT at 2 with the same
            // remaining duration, and sets the boost flag so the tag bump is not added next tick.
            if (targetAmplifier > rct.m_19564_()) {
               // Re-apply the effect with the boosted amplifier, keeping its other properties
               livingEntity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
               livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), rct.m_19557_(), targetAmplifier, rct.m_19571_(), rct.m_19572_(), rct.m_19575_()));
               persistentData.m_128379_("jujutsucraft_aurelionite:rct_boosted", true);
            } else if (!livingEntity.m_19880_().contains("fasterRTC")) {
               persistentData.m_128379_("jujutsucraft_aurelionite:rct_boosted", false);
            }

         }
      }
   }

   public static void afterActiveTick(LivingEntity livingEntity) {
      if (!livingEntity.m_9236_().m_5776_()) {
         // Refund and slowness run before the RCT presence check, since each tests the effect on
         // its own.
         adjustCursePowerDrain(livingEntity);
         syncActiveRctSlowness(livingEntity);
         CompoundTag persistentData = livingEntity.getPersistentData();
         MobEffectInstance rct = livingEntity.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
         if (rct == null) {
            persistentData.m_128379_("jujutsucraft_aurelionite:rct_boosted", false);
            persistentData.m_128405_("jujutsucraft_aurelionite:rct_last_fatigue_duration", 0);
         } else {
            adjustFatigue(livingEntity, persistentData);
         }
      }
   }

   // Grows by 0.4 for every full 600 ticks of fatigue, up to 10 steps
   public static double getRctFatigueScale(LivingEntity livingEntity) {
      MobEffectInstance fatigue = livingEntity.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
      int fatigueDuration = fatigue == null ? 0 : fatigue.m_19557_();
      // Example: 1800 ticks gives 1800 / 600 = 3 steps, so 1 + 3 × 0.4 = 2.2; from 6000 ticks up
      // the scale stays at 5.0, and a missing effect gives 1.0.
      return 1.0D + (double)Math.min(Math.max(fatigueDuration, 0) / 600, 10) * 0.4D;
   }

   /**
    * Base drain is 5 for players flagged "CursedSpirit", otherwise 10; it is divided by the
    * fatigue scale, then reduced by the best refund fraction. Example: base 10, scale 2.2, refund
    * 0.6 gives 10 / 2.2 × 0.4 ≈ 1.82. A null player returns 0.
    */
   public static double getActiveSelfRctDrainPerTick(Player player) {
      if (player == null) {
         return 0.0D;
      } else {
         double refundFraction = 0.0D;
         if (SkillTreeService.isEnabled(player)) {
            refundFraction = Math.max(refundFraction, SkillTreePassiveService.getRctActiveDrainRefundFraction(SkillTreeService.getStatValue(player, SkillTreeStat.REVERSE_CURSE_TECHNIQUE), SkillTreeService.getMaxStatPoints(player)));
         }

         if (player.m_19880_().contains("RTClessDrain")) {
            // The tag guarantees at least a 60% refund, but a higher skill-tree fraction still
            // wins.
            refundFraction = Math.max(refundFraction, 0.6D);
         }

         double baseDrain = (double)(player.getPersistentData().m_128471_("CursedSpirit") ? 5 : 10);
         double netDrain = baseDrain / getRctFatigueScale(player) * (1.0D - refundFraction);
         return Math.max(0.0D, netDrain);
      }
   }

   /**
    * Growth is built from the tracked duration rather than the effect's current one: tracked 100
    * and an addition of 25 give 99 + 25 = 124, capped at 6000. The effect is replaced with the
    * same amplifier, not ambient and not visible, and the new duration is tracked for the next
    * tick.
    */
   public static void applyActiveRctFatigueTick(LivingEntity livingEntity) {
      if (livingEntity != null && !livingEntity.m_9236_().m_5776_()) {
         CompoundTag persistentData = livingEntity.getPersistentData();
         MobEffectInstance current = livingEntity.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
         int fatigueAmplifier = current != null ? current.m_19564_() : 0;
         int desiredAddition = getActiveRctFatigueDuration(livingEntity);
         if (current == null) {
            // With no fatigue effect the tracked value is stale, so growth restarts from zero.
            persistentData.m_128405_("jujutsucraft_aurelionite:rct_last_fatigue_duration", 0);
         }

         int previousDuration = persistentData.m_128451_("jujutsucraft_aurelionite:rct_last_fatigue_duration");
         int expectedDuration = Math.max(previousDuration - 1, 0);
         int newDuration = Math.min(expectedDuration + desiredAddition, 6000);
         livingEntity.m_21195_(JujutsucraftModMobEffects.FATIGUE.get());
         livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), newDuration, fatigueAmplifier, false, false));
         persistentData.m_128405_("jujutsucraft_aurelionite:rct_last_fatigue_duration", newDuration);
      }
   }

   private static void adjustFatigue(LivingEntity livingEntity, CompoundTag persistentData) {
      MobEffectInstance fatigue = livingEntity.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
      if (fatigue == null) {
         persistentData.m_128405_("jujutsucraft_aurelionite:rct_last_fatigue_duration", 0);
      } else {
         int previousDuration = persistentData.m_128451_("jujutsucraft_aurelionite:rct_last_fatigue_duration");
         // Integer.MAX_VALUE means no limit; the effect is then left untouched, and only its
         // duration is recorded below.
         int fatigueAdditionCap = getFatigueAdditionCap(livingEntity);
         if (fatigueAdditionCap < Integer.MAX_VALUE) {
            int expectedDuration = Math.max(previousDuration - 1, 0);
            // Fatigue dropped below what was tracked, so start counting from zero again
            if (fatigue.m_19557_() < expectedDuration - 2) {
               // Example: tracked 300 gives expected 299; an actual 296 or lower resets to zero,
               // while 297 keeps 299.
               expectedDuration = 0;
               persistentData.m_128405_("jujutsucraft_aurelionite:rct_last_fatigue_duration", 0);
            }

            // This sets the duration to exactly the expected value plus the cap, which can shorten
            // or lengthen the effect. Example: tracked 300, cap 20, actual 350 gives 299 + 20 =
            // 319.
            int newDuration = Math.min(expectedDuration + fatigueAdditionCap, 6000);
            if (newDuration != fatigue.m_19557_()) {
               livingEntity.m_21195_(JujutsucraftModMobEffects.FATIGUE.get());
               livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), newDuration, fatigue.m_19564_(), fatigue.m_19571_(), fatigue.m_19572_(), fatigue.m_19575_()));
               // Re-read so the recorded duration is what the entity actually holds after the add.
               fatigue = livingEntity.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
            }
         }

         persistentData.m_128405_("jujutsucraft_aurelionite:rct_last_fatigue_duration", fatigue == null ? 0 : fatigue.m_19557_());
      }
   }

   /**
    * For players with the skill tree, the per-tick limit is the active-RCT addition while self-RCT
    * is actively used, otherwise the healing-node cap; both pass through the fatigue cost
    * attribute. Non-players, disabled skill trees, and healing level 0 without active self-RCT
    * return Integer.MAX_VALUE.
    */
   private static int getFatigueAdditionCap(LivingEntity livingEntity) {
      if (livingEntity instanceof Player) {
         Player player = (Player)livingEntity;
         if (SkillTreeService.isEnabled(player)) {
            int rawCap;
            if (isActivelyUsingSelfRct(player)) {
               rawCap = (int)Math.round(SkillTreePassiveService.getActiveRctFatigueAddition(SkillTreeService.getStatValue(player, SkillTreeStat.REVERSE_CURSE_TECHNIQUE), SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING_EFFICIENCY), livingEntity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())));
            } else {
               int healingLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING);
               if (healingLevel <= 0) {
                  return Integer.MAX_VALUE;
               }

               rawCap = (int)Math.round(SkillTreePassiveService.getRctFatigueAdditionCap(SkillTreeService.getStatValue(player, SkillTreeStat.REVERSE_CURSE_TECHNIQUE), SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING_EFFICIENCY)));
            }

            return applyFatigueCostModifier(livingEntity, rawCap);
         }
      }

      return Integer.MAX_VALUE;
   }

   private static int getActiveRctFatigueDuration(LivingEntity livingEntity) {
      int base = getRawActiveRctFatigueDuration(livingEntity);
      return applyFatigueCostModifier(livingEntity, base);
   }

   private static int getRawActiveRctFatigueDuration(LivingEntity livingEntity) {
      if (livingEntity instanceof Player) {
         Player player = (Player)livingEntity;
         if (SkillTreeService.isEnabled(player)) {
            return (int)Math.round(SkillTreePassiveService.getActiveRctFatigueAddition(SkillTreeService.getStatValue(player, SkillTreeStat.REVERSE_CURSE_TECHNIQUE), SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING_EFFICIENCY), livingEntity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())));
         }
      }

      // Without the skill tree, the default 25 is halved by integer division under the amber
      // effect (25 becomes 12), and the result is never below 1.
      int base = effectiveFatigueBase;
      if (livingEntity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
         base /= 2;
      }

      return Math.max(1, base);
   }

   /**
    * Negative multipliers count as 0 and the result is at least 1: 25 × 0.8 = 20, and 25 × 0 still
    * gives 1. Non-players get the raw value back unchanged.
    */
   private static int applyFatigueCostModifier(LivingEntity livingEntity, int rawDuration) {
      if (livingEntity instanceof Player) {
         Player player = (Player)livingEntity;
         double mult = player.m_21133_(AurolithAttributes.RCT_FATIGUE_COST_MODIFIER.get());
         return Math.max(1, (int)Math.round((double)rawDuration * Math.max(0.0D, mult)));
      } else {
         return rawDuration;
      }
   }

   // Gives back part of the curse power drained by active self-RCT
   private static void adjustCursePowerDrain(LivingEntity livingEntity) {
      if (livingEntity instanceof Player) {
         Player player = (Player)livingEntity;
         if (isActivelyUsingSelfRct(player)) {
            double refundFraction = 0.0D;
            if (SkillTreeService.isEnabled(player)) {
               refundFraction = Math.max(refundFraction, SkillTreePassiveService.getRctActiveDrainRefundFraction(SkillTreeService.getStatValue(player, SkillTreeStat.REVERSE_CURSE_TECHNIQUE), SkillTreeService.getMaxStatPoints(player)));
            }

            if (player.m_19880_().contains("RTClessDrain")) {
               refundFraction = Math.max(refundFraction, 0.6D);
            }

            if (refundFraction > 0.0D) {
               double finalRefundFraction = refundFraction;
               // Same gross drain formula as getActiveSelfRctDrainPerTick, so the refunded share
               // matches the share that method treats as refunded.
               double drain = (double)(player.getPersistentData().m_128471_("CursedSpirit") ? 5 : 10) / getRctFatigueScale(player);
               player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent((cap) -> {
                  // Example: drain 10 / 1.0 with a 0.6 refund adds 6 to the pending curse power
                  // change. If the capability is absent, nothing is refunded.
                  cap.PlayerCursePowerChange += drain * finalRefundFraction;
                  cap.syncPlayerVariables(player);
               });
            }
         }
      }
   }

   private static void syncActiveRctSlowness(LivingEntity livingEntity) {
      if (livingEntity instanceof Player) {
         Player player = (Player)livingEntity;
         // Unlike isActivelyUsingSelfRct, this check does not require missing health, so slowness
         // is applied even at full health.
         if (isUsingNativeSelfRct(player)) {
            applyActiveRctSlowness(livingEntity);
         }
      }
   }

   public static void applyActiveRctSlowness(LivingEntity livingEntity) {
      // Five ticks of slowness at amplifier 1, with no particles or icon, re-applied on every
      // after-tick while the conditions hold.
      livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ACTIVE_RCT_SLOWNESS_TICKS, ACTIVE_RCT_SLOWNESS_AMPLIFIER, false, false, false));
   }

   /**
    * Needs "PRESS_M" and the RCT effect. For "CursedSpirit" players it also needs a negative
    * amplifier; for others, health below maximum.
    */
   private static boolean isActivelyUsingSelfRct(Player player) {
      if (player != null && player.getPersistentData().m_128471_("PRESS_M")) {
         MobEffectInstance rct = player.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
         if (rct == null) {
            return false;
         } else if (player.getPersistentData().m_128471_("CursedSpirit")) {
            return rct.m_19564_() < 0;
         } else {
            return player.m_21223_() < player.m_21233_();
         }
      } else {
         return false;
      }
   }

   private static boolean isUsingNativeSelfRct(Player player) {
      return player != null && player.getPersistentData().m_128471_("PRESS_M") && player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
   }
}

/*
 * Fires a full-strength jujutsucraft weak attack as the antigravity punch and stores how long the
 * target should float. punch overwrites the player's cnt1, cnt2 and cnt5 NBT values just for the
 * duration of AttackWeakProcedure and puts them back afterwards. It zeroes the two animation
 * attributes and records endlag through TechniqueCooldownService. The endlag is shortened by the
 * Sukuna body chestplate and lengthened by attack speed below 1.7. A gravity sound at about
 * three-quarters of the player's height ends the call.
 */
package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AttackWeakProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class AntigravityPunchService {
   public static final double ANTIGRAVITY_PUNCH_SKILL = 4112.0;
   public static final double JJC_EFFECT_ID = 41.0;
   public static final String DURATION_KEY = "aurolith:antigravity_float_duration";
   public static final String ROCK_VARIANT_KEY = "aurolith:agp_rock_variant";
   public static final String PRESS_TICK_KEY = "aurolith:agp_press_tick";
   public static final String DEFERRED_RELEASE_KEY = "aurolith:agp_deferred_release";
   public static final int ROCK_MIN_CAST_TICKS = 5;
   public static final int BASE_FLOAT_TICKS = 20;
   static final double FULL_PUNCH_CNT1 = 2.0;
   static final double FRESH_CNT2 = 0.0;
   static final double NON_COMBO_CNT5 = 0.0;

   private AntigravityPunchService() {
   }

   /**
    * Negative cnt6 counts as 0; e.g. cnt6 1.5 gives 20 + 30 = 50 ticks and cnt6 -1 gives the base
    * 20.
    */
   public static int floatTicks(double cnt6) {
      return BASE_FLOAT_TICKS + (int)(Math.max(cnt6, 0.0) * 20.0);
   }

   public static void punch(ServerPlayer player, double cnt6) {
      ServerLevel level = player.m_284548_();
      CompoundTag data = player.getPersistentData();
      setAnimationAttribute(player, JujutsucraftModAttributes.ANIMATION_1.get(), 0.0);
      setAnimationAttribute(player, JujutsucraftModAttributes.ANIMATION_2.get(), 0.0);
      player.f_19802_ = 0;
      // The saved values are written back after the attack, so the procedure sees the punch
      // settings without the player's own counters being lost.
      double oldCnt1 = data.m_128459_("cnt1");
      double oldCnt2 = data.m_128459_("cnt2");
      double oldCnt5 = data.m_128459_("cnt5");
      data.m_128347_("cnt1", FULL_PUNCH_CNT1);
      data.m_128347_("cnt2", FRESH_CNT2);
      data.m_128347_("cnt5", NON_COMBO_CNT5);
      // The float duration is stored before the attack runs and is left in place afterwards,
      // unlike the three counters.
      data.m_128347_("aurolith:antigravity_float_duration", (double)floatTicks(cnt6));
      double endlag = 15.0;
      if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() == JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get()) {
         endlag *= 0.5;
      }

      AttributeInstance attackSpeed = player.m_21051_(Attributes.f_22283_);
      if (attackSpeed != null) {
         // Each point of attack speed below 1.7 adds 20 ticks: speed 1.2 adds 10, so with no
         // chestplate the endlag is 15 + 10 = 25, and speeds of 1.7 or above add nothing.
         endlag += 20.0 * Math.max(1.7 - attackSpeed.m_22135_(), 0.0);
      }

      // Rounded to whole ticks; a halved 7.5 with fast attack speed becomes 8.
      TechniqueCooldownService.recordCombatEndlag(player, (int)Math.round(endlag));
      AttackWeakProcedure.execute(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
      data.m_128347_("cnt1", oldCnt1);
      data.m_128347_("cnt2", oldCnt2);
      data.m_128347_("cnt5", oldCnt5);
      KaoriLapseGravityHandler.playGravitySound(level, player.m_20185_(), player.m_20186_() + (double)player.m_20206_() * 0.75, player.m_20189_());
   }

   private static void setAnimationAttribute(ServerPlayer player, Attribute attribute, double value) {
      AttributeInstance instance = player.m_21051_(attribute);
      if (instance != null) {
         instance.m_22100_(value);
      }
   }
}

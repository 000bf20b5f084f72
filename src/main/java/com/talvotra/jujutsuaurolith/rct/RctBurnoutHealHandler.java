/*
 * Spends curse power and fatigue to cut a player's remaining domain cooldown to 200 ticks when a
 * hotkey is pressed or held. handleHotkey checks the unlock and prices the cut with
 * RctAdjustmentHandler's drain and fatigue-scale figures. It then deducts the power, applies a
 * damage-and-heal pulse with particles, removes the unstable effect, extends fatigue, and rolls
 * for brain damage against the fatigue held before this use.
 */
package com.talvotra.jujutsuaurolith.rct;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeJjcSyncService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class RctBurnoutHealHandler {
   private static final String MESSAGE_PREFIX = "[Aurelionite] ";
   private static final int MAX_FATIGUE_TICKS = 6000;
   private static final double MAX_BRAIN_DAMAGE_CHANCE = 0.6D;
   private static final int BRAIN_DAMAGE_DURATION_TICKS = 1200;
   private static final int BRAIN_DAMAGE_AMPLIFIER = 4;

   private RctBurnoutHealHandler() {
   }

   // Cuts the domain cooldown down to 200 ticks in exchange for curse power and fatigue
   public static void handleHotkey(ServerPlayer player, boolean held, boolean pressed) {
      // Holding and pressing do the same work, but the lock message is sent only on a fresh press,
      // so a held key does not repeat it.
      if (held || pressed) {
         if (!SkillTreeJjcSyncService.hasBurnoutHealUnlock(player)) {
            if (pressed) {
               sendMessage(player, "You have not unlocked this skill yet!");
            }

         } else if (TechniqueCooldownService.isDomainOnCooldown(player)) {
            // Reached only while the domain is on cooldown; otherwise the call does nothing.
            int domainCooldownRemainingTicks = TechniqueCooldownService.getDomainCooldownRemainingTicks(player);
            // Ticks removed from the cooldown. At 200 or below this is 0 and nothing is done.
            int reducedTicks = Math.max(0, domainCooldownRemainingTicks - 200);
            if (reducedTicks <= 0) {
               return;
            }
            // A fresh variables object stands in when the capability is missing; it prices and
            // checks the cost, while the write below happens only if the capability is present.
            JujutsucraftModVariables.PlayerVariables playerVariables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
            double rctPerTick = RctAdjustmentHandler.getActiveSelfRctDrainPerTick(player);
            double fatigueScale = RctAdjustmentHandler.getRctFatigueScale(player);
            // Drain per tick times the fatigue scale squared, times the cut in seconds. Example:
            // 1400 remaining gives a 1200-tick cut (60 s); drain 10 at scale 1.0 costs 600, halved
            // to 300 with "FlagSixEyes".
            double cost = rctPerTick * fatigueScale * fatigueScale * ((double)reducedTicks / 20.0D);
            if (playerVariables.FlagSixEyes) {
               cost *= 0.5D;
            }

            int intCost = (int)Math.round(cost);
            // Rounding can give 0 for tiny costs, so at least 1 power is always charged.
            if (intCost <= 0) {
               intCost = 1;
            }

            // With too little curse power the whole action is skipped silently, with no message.
            if (!(playerVariables.PlayerCursePower < (double)intCost)) {
               double newCursePower = playerVariables.PlayerCursePower - (double)intCost;
               player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent((cap) -> {
                  cap.PlayerCursePower = newCursePower;
                  cap.syncPlayerVariables(player);
               });
               // One point of damage followed by one point of healing.
               player.m_6469_(player.m_269291_().m_269264_(), 1.0F);
               player.m_5634_(1.0F);
               if (player.m_9236_() instanceof ServerLevel) {
                  ServerLevel serverLevel = (ServerLevel)player.m_9236_();
                  serverLevel.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), player.m_20185_(), player.m_20186_() + (double)player.m_20206_() * 0.5D, player.m_20189_(), 8, player.m_20205_() * 0.25D, player.m_20206_() * 0.25D, player.m_20205_() * 0.25D, 0.1D);
               }

               player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
               TechniqueCooldownService.setDomainCooldownRemaining(player, 200);
               // Fatigue grows by a quarter of the cut: 1200 ticks adds 300, keeping the existing
               // amplifier and duration.
               int addedFatigueTicks = reducedTicks / 4;
               // Captured before the new fatigue is applied, so the brain damage roll below uses
               // the duration held before this use.
               MobEffectInstance fatigue = player.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
               if (addedFatigueTicks > 0) {
                  int fatigueAmplifier = fatigue != null ? fatigue.m_19564_() : 0;
                  int existingFatigueDuration = fatigue != null ? fatigue.m_19557_() : 0;
                  player.m_21195_(JujutsucraftModMobEffects.FATIGUE.get());
                  player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), existingFatigueDuration + addedFatigueTicks, fatigueAmplifier, false, true));
               }

               double brainDamageChance = computeBrainDamageChance(fatigue);
               // Example: 3000 ticks of fatigue gives 0.6 × 3000 / 6000 = 0.3, so a random float
               // at or below 0.3 inflicts brain damage.
               if (brainDamageChance > 0.0D && player.m_217043_().m_188501_() <= brainDamageChance) {
                  MobEffectInstance existingBrainDamage = player.m_21124_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
                  int brainDuration = BRAIN_DAMAGE_DURATION_TICKS;
                  // Existing brain damage is extended rather than reset: 1200 ticks are added on
                  // top of its remaining time.
                  if (existingBrainDamage != null) {
                     brainDuration += existingBrainDamage.m_19557_();
                  }

                  player.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
                  player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), brainDuration, BRAIN_DAMAGE_AMPLIFIER, false, false));
               }

            }
         }
      }
   }

   // Chance rises linearly with fatigue duration, reaching 0.6 at 6000 ticks
   private static double computeBrainDamageChance(MobEffectInstance fatigue) {
      if (fatigue != null && fatigue.m_19557_() > 0) {
         // Durations beyond 6000 ticks count as 6000, so the chance never exceeds 0.6.
         int effectiveFatigue = Math.min(fatigue.m_19557_(), MAX_FATIGUE_TICKS);
         return MAX_BRAIN_DAMAGE_CHANCE * (double)effectiveFatigue / MAX_FATIGUE_TICKS;
      } else {
         return 0.0D;
      }
   }

   private static void sendMessage(ServerPlayer player, String message) {
      // Every message carries the same prefix as a literal component.
      player.m_213846_(Component.m_237113_("[Aurelionite] " + message));
   }
}

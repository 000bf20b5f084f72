/*
 * Drives the hold-to-use healing output ability on the server. A hotkey sets a held flag in the
 * player's persistent data. On every end-of-tick while that flag is set, the player is checked
 * again and living entities in a short region ahead are found. Curses get the damaging effect,
 * allies who need it get the healing effect, and curse power is charged only when something was
 * affected. The flag is cleared when a check or the cost fails, and also on login, logout, respawn
 * and clone.
 */
package com.talvotra.jujutsuaurolith.rct;

import com.talvotra.jujutsuaurolith.guard.GuardStateService;
import com.talvotra.jujutsuaurolith.guard.StunStateUtil;
import com.talvotra.jujutsuaurolith.limb.LimbLossHandler;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "jujutsucraft_aurelionite",
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HealingOutputHandler {
   public static final String HEALING_OUTPUT_HELD_KEY = "jujutsucraft_aurelionite:healing_output_held";
   private static final double OUTPUT_COST_MULTIPLIER = 1.5;
   private static final double CURSE_DAMAGE_MULTIPLIER = 4.0;
   private static final double OUTPUT_FORWARD_RANGE = 2.0;
   private static final double OUTPUT_HALF_WIDTH = 1.5;
   private static final double OUTPUT_HALF_HEIGHT = 1.1;
   private static final double TARGET_SEARCH_RADIUS = 3.5;
   private static final double OUTPUT_EMITTER_FORWARD_OFFSET = 0.4;

   private HealingOutputHandler() {
   }

   /**
    * A press runs the full check with feedback messages, and a release (neither held nor pressed)
    * clears the flag. Holding without a fresh press changes nothing, so the per-tick checks decide
    * whether output stays on.
    */
   public static void handleHotkey(ServerPlayer player, boolean held, boolean pressed) {
      if (player != null) {
         if (!held && !pressed) {
            setHeld(player, false);
         } else if (pressed) {
            if (!canUse(player, true)) {
               setHeld(player, false);
            } else {
               setHeld(player, true);
            }
         }
      }
   }

   public static boolean isHeld(Player player) {
      return player != null && player.getPersistentData().m_128471_("jujutsucraft_aurelionite:healing_output_held");
   }

   /**
    * Reads the same flag as isHeld but accepts any living entity; an entity whose flag was never
    * set reads false.
    */
   public static boolean hasVisualState(LivingEntity livingEntity) {
      return livingEntity != null && livingEntity.getPersistentData().m_128471_("jujutsucraft_aurelionite:healing_output_held");
   }

   /**
    * Clearing removes the key rather than storing false; a missing key reads as false.
    */
   public static void setHeld(Player player, boolean held) {
      if (player != null) {
         if (held) {
            player.getPersistentData().m_128379_("jujutsucraft_aurelionite:healing_output_held", true);
         } else {
            player.getPersistentData().m_128473_("jujutsucraft_aurelionite:healing_output_held");
         }
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Runs once per tick, in the END phase, and only on the server.
      if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
         return;
      }

      if (event.player instanceof ServerPlayer player && isHeld(player)) {
         if (!canUse(player, false)) {
            setHeld(player, false);
            return;
         }

         ServerLevel level = player.m_284548_();
         // Effects are applied before the cost check, so the tick on which curse power runs short
         // still reaches its targets before the flag is cleared. No fatigue and no cost are
         // charged on a tick that affected nothing.
         boolean affectedAnyTarget = applyHealingOutput(level, player);
         if (!affectedAnyTarget) {
            return;
         }

         RctAdjustmentHandler.applyActiveRctFatigueTick(player);
         double cost = getOutputCostPerTick(player);
         JujutsucraftModVariables.PlayerVariables capability = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
         if (capability.PlayerCursePower < cost) {
            setHeld(player, false);
            return;
         }

         player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(attached -> {
            // Clamped at zero, then pushed out through the capability's own sync call.
            attached.PlayerCursePower = Math.max(0.0, attached.PlayerCursePower - cost);
            attached.syncPlayerVariables(player);
         });
      }
   }

   @SubscribeEvent
   public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
      setHeld(event.getEntity(), false);
   }

   @SubscribeEvent
   public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      setHeld(event.getEntity(), false);
   }

   @SubscribeEvent
   public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
      setHeld(event.getEntity(), false);
   }

   @SubscribeEvent
   public static void onPlayerClone(PlayerEvent.Clone event) {
      // Clears the flag on both the old and the new player object.
      setHeld(event.getOriginal(), false);
      setHeld(event.getEntity(), false);
   }

   /**
    * Checks run in this order. The node must be unlocked (with a message), and the player must not
    * be guarding (silent). Next, there must be no PRESS_M flag, no cursed technique effect and a
    * zero skill value, or the call is refused silently. Last, curse power must cover one tick's
    * cost. Messages go to the action bar, and only when showMessages is true.
    */
   private static boolean canUse(ServerPlayer player, boolean showMessages) {
      if (!hasHealingOutputUnlock(player)) {
         if (showMessages) {
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.healing_output_locked"), true);
         }

         return false;
      }

      if (GuardStateService.isGuarding(player)) {
         return false;
      }

      if (!player.getPersistentData().m_128471_("PRESS_M")
         && !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
         && !(player.getPersistentData().m_128459_("skill") != 0.0)) {
         double cost = getOutputCostPerTick(player);
         // Without the capability, curse power reads as 0, so any positive cost is refused.
         double currentCursePower = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .map(variables -> variables.PlayerCursePower)
            .orElse(0.0);
         if (currentCursePower < cost) {
            if (showMessages) {
               player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.healing_output_no_ce"), true);
            }

            return false;
         } else {
            return true;
         }
      }

      return false;
   }

   private static boolean hasHealingOutputUnlock(ServerPlayer player) {
      return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING_OUTPUT) > 0;
   }

   private static boolean applyHealingOutput(ServerLevel level, ServerPlayer player) {
      spawnHandParticles(level, player);
      Vec3 eyePosition = player.m_146892_();
      Vec3 forward = getHorizontalForward(player);
      // The coarse search box is a 7-by-7 horizontal square centred one block ahead of the eyes
      // and 2.2 tall around eye height. isWithinOutputHitbox then narrows the result to a region
      // aligned with the facing.
      Vec3 center = eyePosition.m_82549_(forward.m_82490_(1.0));
      AABB hitbox = new AABB(
         center.f_82479_ - TARGET_SEARCH_RADIUS,
         eyePosition.f_82480_ - OUTPUT_HALF_HEIGHT,
         center.f_82481_ - TARGET_SEARCH_RADIUS,
         center.f_82479_ + TARGET_SEARCH_RADIUS,
         eyePosition.f_82480_ + OUTPUT_HALF_HEIGHT,
         center.f_82481_ + TARGET_SEARCH_RADIUS
      );
      List<LivingEntity> targets = level.m_6443_(
         LivingEntity.class,
         hitbox,
         candidate -> candidate.m_6084_() && candidate != player
      );
      // Targets are handled nearest first by squared distance to the player; every target that
      // passes the filters is still processed.
      targets.sort(Comparator.comparingDouble(player::m_20280_));
      boolean affected = false;

      for (LivingEntity target : targets) {
         if (!isWithinOutputHitbox(player, target, eyePosition, forward) || target.m_19880_().contains("rct_immune")) {
            continue;
         }

         double amount = getHealingAmountPerTick(player, target);
         if (amount <= 0.0) {
            continue;
         }

         // The amplifier uses the raw HEALING level, unlike the amount, which treats it as at
         // least 1. It depends only on the caster, so it is the same for every target.
         int amplifier = SkillTreePassiveService.getHealingEffectAmplifier(SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING));
         LimbLossHandler.markExternalRctHealing(target, player);
         // Curses are damaged whether or not they are hurt, and hitting one counts toward charging
         // the cost. Allies must pass canBenefitFromHealingOutput.
         if (isCurse(target)) {
            applyCurseHealingOutput(target, amount, amplifier);
            spawnTargetParticles(level, target);
            affected = true;
            continue;
         }

         if (!canBenefitFromHealingOutput(target)) {
            continue;
         }

         applyAllyHealingOutput(target, amount, amplifier);
         spawnTargetParticles(level, target);
         affected = true;
      }

      return affected;
   }

   private static Vec3 getHorizontalForward(ServerPlayer player) {
      Vec3 look = player.m_20154_();
      Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
      // A near-vertical look has almost no horizontal part, so the yaw is used instead to get a
      // usable direction.
      if (horizontalLook.m_82556_() > 1.0E-4) {
         return horizontalLook.m_82541_();
      }

      return Vec3.m_82498_(0.0F, player.m_146908_()).m_82541_();
   }

   private static boolean isWithinOutputHitbox(ServerPlayer player, LivingEntity target, Vec3 eyePosition, Vec3 forward) {
      Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(eyePosition);
      // right is forward turned 90 degrees in the horizontal plane, so the two dot products give
      // the distance along the facing and the distance across it.
      Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
      double forwardDistance = toTarget.f_82479_ * forward.f_82479_ + toTarget.f_82481_ * forward.f_82481_;
      double lateralDistance = Math.abs(toTarget.f_82479_ * right.f_82479_ + toTarget.f_82481_ * right.f_82481_);
      double verticalDistance = Math.abs(toTarget.f_82480_);
      // Allowances grow by half the target's size. For example, a target 0.6 wide and 1.8 tall
      // counts if its box centre is 0 to 2.3 ahead, within 1.8 sideways and within 2.0 of eye
      // height. Anything behind the eyes fails.
      double widthAllowance = OUTPUT_HALF_WIDTH + target.m_20205_() * 0.5;
      double forwardAllowance = OUTPUT_FORWARD_RANGE + target.m_20205_() * 0.5;
      double heightAllowance = OUTPUT_HALF_HEIGHT + target.m_20206_() * 0.5;
      return forwardDistance >= 0.0
         && forwardDistance <= forwardAllowance
         && lateralDistance <= widthAllowance
         && verticalDistance <= heightAllowance;
   }

   private static double getHealingAmountPerTick(ServerPlayer player, LivingEntity target) {
      // Example at effect level 0, fatigue scale 1 and max health 20: 20 / 160 × 12.5 × 0.1 =
      // 0.15625 per tick. A larger fatigue scale divides this down.
      int healingLevel = Math.max(1, SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING));
      double effectLevel = SkillTreePassiveService.getHealingEffectAmplifier(healingLevel);
      double amountScale = 12.5 + effectLevel * 7.5;
      return target.m_21233_() / 160.0
         * amountScale
         * 0.1
         / RctAdjustmentHandler.getRctFatigueScale(player);
   }

   private static double getOutputCostPerTick(ServerPlayer player) {
      // Output costs 1.5 times the player's active self-RCT drain per tick.
      return RctAdjustmentHandler.getActiveSelfRctDrainPerTick(player) * OUTPUT_COST_MULTIPLIER;
   }

   private static boolean isCurse(LivingEntity livingEntity) {
      // Entities with the CursedSpirit flag or the BossMob tag count as curses, so they take
      // damage instead of healing.
      return livingEntity != null && (livingEntity.getPersistentData().m_128471_("CursedSpirit") || livingEntity.m_19880_().contains("BossMob"));
   }

   private static boolean canBenefitFromHealingOutput(LivingEntity target) {
      // An ally qualifies if it is below max health, carries the vanilla effect that the ally
      // effect shortens, or has any stun.
      return target != null && (target.m_21223_() < target.m_21233_() || target.m_21023_(MobEffects.f_19614_) || StunStateUtil.hasAnyStun(target));
   }

   private static void applyAllyHealingOutput(LivingEntity target, double amount, int amplifier) {
      if (target != null && !(amount <= 0.0)) {
         HealingOutputAllyEffect.applyTo(target, amount, amplifier);
      }
   }

   private static void applyCurseHealingOutput(LivingEntity target, double amount, int amplifier) {
      if (target != null && !(amount <= 0.0)) {
         // Curses take four times the heal amount, e.g. a heal of 0.15625 becomes 0.625 damage per
         // tick.
         HealingOutputCurseEffect.applyTo(target, amount * CURSE_DAMAGE_MULTIPLIER, amplifier);
      }
   }

   public static void spawnOutputEmitterParticles(ServerLevel level, LivingEntity entity) {
      if (level != null && entity != null) {
         SimpleParticleType particle = JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get();
         // Uses yaw only, so the burst sits 0.38 below eye height and 0.4 ahead of the body
         // whatever the pitch.
         Vec3 bodyForward = Vec3.m_82498_(0.0F, entity.m_146908_()).m_82541_();
         double handHeight = entity.m_20186_() + entity.m_20192_() - 0.38;
         Vec3 midpoint = new Vec3(entity.m_20185_(), handHeight, entity.m_20189_()).m_82549_(bodyForward.m_82490_(OUTPUT_EMITTER_FORWARD_OFFSET));
         spawnHandParticleBurst(level, particle, midpoint);
      }
   }

   private static void spawnHandParticles(ServerLevel level, ServerPlayer player) {
      spawnOutputEmitterParticles(level, player);
   }

   private static void spawnHandParticleBurst(ServerLevel level, SimpleParticleType particle, Vec3 position) {
      // Four particles, with 0.06 spread on each axis and a speed of 0.01.
      level.m_8767_(particle, position.f_82479_, position.f_82480_, position.f_82481_, 4, 0.06, 0.06, 0.06, 0.01);
   }

   private static void spawnTargetParticles(ServerLevel level, LivingEntity target) {
      // Reuses the emitter position, so each target shows the same burst in front of its own body.
      spawnOutputEmitterParticles(level, target);
   }
}

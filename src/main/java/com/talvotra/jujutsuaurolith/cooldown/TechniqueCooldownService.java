/*
 * Tracks per-move, global, physical and combat-endlag cooldowns for server players in one compound
 * tag inside the player's persistent data, and decides whether native or custom technique starts
 * are blocked. A native start goes through startNativeCyclerMove: the blocking checks run first,
 * then the caller's starter runs and its cooldown effect duration is read. That duration is
 * adjusted by a pending multiplier and skill-tree reduction, then stored as an end game tick under
 * a key such as "native:<tech>:<select>" or "custom:<id>". Held moves are kept as one active move
 * whose cooldown starts on key release, on interrupt or in the per-tick handler. Mutations call
 * clearRootIfEmpty so the tag disappears when nothing is tracked, and most end with a forced
 * cycler snapshot sync.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;
import com.talvotra.jujutsuaurolith.domain.DomainBuildWindowService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered on the Forge event bus so onPlayerTick runs every player tick; every member is static
 * and the private constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TechniqueCooldownService {
   /**
    * Compound under the player's persistent data that holds every key below; clearRootIfEmpty
    * deletes it once none of the tracked keys remain.
    */
   private static final String ROOT_KEY = "jujutsucraft_aurelionite:separate_move_cooldowns";
   /**
    * Nested compound mapping a move key to the game tick (long) at which that move's cooldown
    * ends; entries are removed lazily once that tick is reached.
    */
   private static final String MOVE_COOLDOWNS_KEY = "MoveCooldowns";
   /**
    * The three Active* keys describe at most one tracked move: its key, its full cooldown in
    * ticks, and whether the cooldown is still deferred until the key is released.
    */
   private static final String ACTIVE_MOVE_KEY = "ActiveMove";
   private static final String ACTIVE_COOLDOWN_KEY = "ActiveCooldown";
   private static final String ACTIVE_DELAYED_START_KEY = "ActiveDelayedStart";
   /**
    * Game tick at which the shared physical cooldown ends, written by recordPhysicalCooldown.
    */
   private static final String PHYSICAL_COOLDOWN_UNTIL_KEY = "PhysicalCooldownUntil";
   /**
    * These three keys mark a native physical move in progress: its key, the tick it started and
    * the "skill" value to restore during startup.
    */
   private static final String ACTIVE_NATIVE_PHYSICAL_MOVE_KEY = "ActiveNativePhysicalMove";
   /**
    * Throttles non-forced cycler syncs to one every 10 ticks; this key does not keep the root
    * alive in clearRootIfEmpty.
    */
   private static final String LAST_SYNC_TICK_KEY = "LastSnapshotSyncTick";
   /**
    * A move key and multiplier pair consumed by the next startNativeTechniqueMove for that same
    * key, then cleared whether it matched or not.
    */
   private static final String PENDING_NATIVE_MOVE_KEY = "PendingNativeMove";
   private static final String PENDING_NATIVE_COOLDOWN_MULTIPLIER_KEY = "PendingNativeCooldownMultiplier";
   /**
    * Game tick when the stored global cooldown ends; the GLOBAL_TECHNIQUE_COOLDOWN effect mirrors
    * it and outlives it, since each tick clears this key.
    */
   private static final String GLOBAL_COOLDOWN_UNTIL_KEY = "GlobalCooldownUntil";
   private static final String COMBAT_ENDLAG_UNTIL_KEY = "CombatEndlagUntil";
   private static final String NATIVE_PHYSICAL_START_TICK_KEY = "NativePhysicalStartTick";
   private static final String NATIVE_PHYSICAL_EXPECTED_SKILL_KEY = "NativePhysicalExpectedSkill";
   /**
    * Fraction of a move's full cooldown applied as global cooldown: a 200-tick move gives
    * round(200 * 0.4) = 80 ticks.
    */
   private static final double DEFAULT_GLOBAL_COOLDOWN_RATIO = 0.4;
   /**
    * Fraction of the full cooldown charged when a held move is interrupted: 200 ticks becomes
    * round(200 * 0.8) = 160.
    */
   private static final double INTERRUPTED_HOLD_COOLDOWN_RATIO = 0.8;
   /**
    * Number of per-slot move-cooldown display effects; only the 10 soonest-ending cooldowns are
    * shown.
    */
   private static final int COOLDOWN_DISPLAY_SLOTS = 10;
   // Select slot of the domain expansion; domain cooldowns are stored under native:<techId>:20.
   private static final int DOMAIN_SELECT = 20;
   /**
    * Read once when the class initializes, so later tuning changes do not reach this value.
    */
   private static final int DOMAIN_MOVE_COOLDOWN_TICKS = AurolithBalanceTuning.domainCooldownTicks();
   // Escape marker: a positive value or -1 discounts the next domain cooldowns.
   private static final String DOMAIN_ESCAPE_ORIG_REMAINING = "jujutsucraft_aurelionite:domain_escape_orig_remaining";
   private static final Logger LOGGER = LoggerFactory.getLogger("jujutsucraft_aurelionite");
   /**
    * Per-thread physical/non-physical flag set by runWithStartContext and read by
    * isPhysicalStartContext; when unset, the player's selection decides.
    */
   private static final ThreadLocal<Boolean> START_PHYSICAL_OVERRIDE = new ThreadLocal<>();
   /**
    * Move keys that place no global cooldown when recorded through
    * recordImmediateTechniqueMoveStart.
    */
   private static final Set<String> GLOBAL_COOLDOWN_EXCLUSIONS = Set.of("native:29:5", "custom:extension:yuta_full_manifestation");

   private TechniqueCooldownService() {
   }

   /**
    * A blank key means the player has no usable technique selected, which is never treated as on
    * cooldown.
    */
   public static boolean isNativeMoveOnCooldown(ServerPlayer player) {
      String moveKey = getSelectedNativeMoveKey(player);
      return !moveKey.isBlank() && getRemainingMoveCooldown(player, moveKey) > 0;
   }

   /**
    * Null or blank input counts as not on cooldown; the lookup may delete an expired entry as a
    * side effect.
    */
   public static boolean isMoveOnCooldown(ServerPlayer player, String moveKey) {
      return player != null && moveKey != null && !moveKey.isBlank() && getRemainingMoveCooldown(player, moveKey) > 0;
   }

   /**
    * Custom moves are stored with a "custom:" prefix, so "dash" is looked up as "custom:dash".
    */
   public static boolean isCustomMoveOnCooldown(ServerPlayer player, String moveId) {
      return moveId != null && !moveId.isBlank() && isMoveOnCooldown(player, customMoveKey(moveId));
   }

   /**
    * Non-server-player entities never have a physical cooldown. An expired marker is deleted here,
    * so this getter can shrink or remove the root. Example: until 1200 at game time 1150 gives 50.
    */
   public static int getRemainingPhysicalCooldownTicks(LivingEntity livingEntity) {
      if (!(livingEntity instanceof ServerPlayer player)) {
         return 0;
      } else {
         CompoundTag root = getRootData(player);
         if (!root.m_128425_("PhysicalCooldownUntil", 4)) {
            return 0;
         } else {
            // Type 4 is a long tag; remaining is the stored end tick minus the current game time.
            long remaining = root.m_128454_("PhysicalCooldownUntil") - player.m_9236_().m_46467_();
            if (remaining <= 0L) {
               root.m_128473_("PhysicalCooldownUntil");
         clearRootIfEmpty(player, root);
               return 0;
            } else {
               return (int)remaining;
            }
         }
      }
   }

   /**
    * True only while a native physical move is tracked by markActiveNativePhysicalRuntime; type 8
    * is a string tag.
    */
   public static boolean hasActiveNativePhysicalRuntime(ServerPlayer player) {
      CompoundTag root = getExistingRootData(player);
      return root != null && root.m_128425_("ActiveNativePhysicalMove", 8);
   }

   /**
    * Does nothing unless a native physical move is tracked. When one is, it runs the native
    * key-release procedure, resets the native per-player keys and effects, and drops the tracking
    * keys.
    */
   public static void clearActiveNativePhysicalRuntime(ServerPlayer player) {
      if (player == null) {
         return;
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null || !root.m_128425_("ActiveNativePhysicalMove", 8)) {
         return;
      }

      // Tear down the tracked native physical runtime before anything else starts.
      KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
      // Zeroing PRESS_Z, skill and COOLDOWN_TICKS and dropping TARGET1 keeps the native technique
      // logic from continuing or reusing a stale cooldown on the next start.
      player.getPersistentData().m_128379_("PRESS_Z", false);
      player.getPersistentData().m_128347_("skill", 0.0);
      player.getPersistentData().m_128347_("COOLDOWN_TICKS", 0.0);
      player.getPersistentData().m_128473_("TARGET1");
      player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
      // Unlike clearLingeringNativeRuntimeForTechniqueStart, the combat cooldown effect is removed
      // unconditionally here.
      player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      ResetCounterProcedure.execute(player);
      // Tracking keys are cleared only after the native teardown, so
      // hasActiveNativePhysicalRuntime stays true while that teardown runs.
      clearActiveNativePhysicalRuntimeState(root);
      clearRootIfEmpty(player, root);
   }

   /**
    * Used before a non-physical start. It acts only when native state lingers (PRESS_Z, nonzero
    * skill or COOLDOWN_TICKS, TARGET1, or the CURSED_TECHNIQUE effect), and tears it down the same
    * way as clearActiveNativePhysicalRuntime.
    */
   public static void clearLingeringNativeRuntimeForTechniqueStart(ServerPlayer player) {
      if (player == null) {
         return;
      }
      if (!hasLingeringNativeRuntime(player)) {
         return;
      }

      KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
      player.getPersistentData().m_128379_("PRESS_Z", false);
      player.getPersistentData().m_128347_("skill", 0.0);
      player.getPersistentData().m_128347_("COOLDOWN_TICKS", 0.0);
      player.getPersistentData().m_128473_("TARGET1");
      player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
      // The combat cooldown effect is kept while endlag or a stored physical cooldown is still
      // running, so tearing down a technique cannot erase a physical penalty.
      if (!isCombatEndlagActive(player) && getRemainingPhysicalCooldownTicks(player) <= 0) {
         player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      }
      ResetCounterProcedure.execute(player);
      // The tracked physical runtime is dropped here too, but only if the root already exists, so
      // no empty root is created.
      CompoundTag root = getExistingRootData(player);
      if (root != null) {
         clearActiveNativePhysicalRuntimeState(root);
         clearRootIfEmpty(player, root);
      }
   }

   /**
    * Native move ids carry only a select number and are combined with the caller's technique id:
    * "native:3" with technique 7 is looked up as "native:7:3". A non-positive technique id or an
    * unparseable select gives 0.
    */
   public static int getRemainingMoveCooldownTicks(ServerPlayer player, int techniqueId, String moveId) {
      if (player == null || moveId == null || moveId.isBlank()) {
         return 0;
      }
      if (moveId.startsWith("native:")) {
         int selectNumber = parseNativeMoveSelectNumber(moveId);
         return selectNumber >= 0 && techniqueId > 0 ? getRemainingMoveCooldown(player, "native:" + techniqueId + ":" + selectNumber) : 0;
      }
      return getRemainingMoveCooldown(player, customMoveKey(moveId));
   }

   /**
    * Stores one multiplier for the next start of moveKey; a non-positive multiplier is ignored. A
    * later call overwrites an earlier one, because only one pair is kept.
    */
   public static void markPendingNativeCooldownMultiplier(ServerPlayer player, String moveKey, double multiplier) {
      if (player == null || moveKey == null || moveKey.isBlank() || multiplier <= 0.0D) {
         return;
      }
      CompoundTag root = getRootData(player);
      root.m_128359_("PendingNativeMove", moveKey);
      root.m_128347_("PendingNativeCooldownMultiplier", multiplier);
   }

   /**
    * Reads the native cooldown effects, preferring COOLDOWN_TIME over COOLDOWN_TIME_COMBAT, and
    * returns 0 when neither is present.
    */
   public static int getCurrentNativeCooldownTicks(ServerPlayer player) {
      if (player == null) {
         return 0;
      }
      MobEffectInstance magic = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
      if (magic != null) {
         return magic.m_19557_();
      }
      MobEffectInstance combat = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      return combat == null ? 0 : combat.m_19557_();
   }

   /**
    * Drops any pending multiplier without creating the root when none exists.
    */
   public static void clearPendingNativeCooldownMultiplier(ServerPlayer player) {
      if (player == null) {
         return;
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null) {
         return;
      }
      root.m_128473_("PendingNativeMove");
      root.m_128473_("PendingNativeCooldownMultiplier");
      clearRootIfEmpty(player, root);
   }

   /**
    * Only raises cooldowns that already exist; see enforceMinimumMoveCooldown. Creative players
    * and invalid ids or durations are ignored.
    */
   public static void enforceMinimumNativeMoveCooldown(ServerPlayer player, int techniqueId, int select, int cooldownTicks) {
      if (player == null || techniqueId <= 0 || select < 0 || cooldownTicks <= 0 || player.m_7500_()) {
         return;
      }
      enforceMinimumMoveCooldown(player, "native:" + techniqueId + ":" + select, cooldownTicks);
   }

   /**
    * Starts the cooldown at once, with any global cooldown, skipping held-move tracking, then
    * forces a cycler sync.
    */
   public static void recordImmediateNativeMoveCooldown(ServerPlayer player, int techniqueId, int select, int cooldownTicks) {
      if (player == null || techniqueId <= 0 || select < 0 || cooldownTicks <= 0 || player.m_7500_()) {
         return;
      }
      recordImmediateTechniqueMoveStart(player, "native:" + techniqueId + ":" + select, cooldownTicks);
      syncCyclerCooldownSnapshot(player, true);
   }

   /**
    * Detects an UNSTABLE effect at amplifier 0 whose duration is within 2 ticks of the stored
    * global cooldown, taken as one mirroring it. Example: 40 stored ticks and UNSTABLE at 41 ticks
    * gives true; at 45 ticks it gives false.
    */
   public static boolean isAddonManagedGlobalCooldownUnstable(LivingEntity livingEntity) {
      if (!(livingEntity instanceof ServerPlayer player)) {
         return false;
      }

      int remaining = getRemainingLegacyGlobalCooldownTicks(player);
      if (remaining <= 0) {
         return false;
      }

      MobEffectInstance unstable = player.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
      if (unstable == null || unstable.m_19564_() != 0) {
         return false;
      }

      return Math.abs(unstable.m_19557_() - remaining) <= 2;
   }

   /**
    * The GLOBAL_TECHNIQUE_COOLDOWN effect wins when present; only server players fall back to the
    * stored end tick, and other entities without the effect report 0.
    */
   public static int getRemainingGlobalCooldownTicks(LivingEntity livingEntity) {
      if (livingEntity == null) {
         return 0;
      }

      MobEffectInstance current = livingEntity.m_21124_(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get());
      if (current != null) {
         return current.m_19557_();
      }

      if (livingEntity instanceof ServerPlayer player) {
         return getRemainingLegacyGlobalCooldownTicks(player);
      }

      return 0;
   }

   public static int getRemainingGlobalCooldownTicks(ServerPlayer player) {
      if (player == null) {
         return 0;
      }
      // The cast picks the LivingEntity overload; without it this overload would call itself.
      return getRemainingGlobalCooldownTicks((LivingEntity) player);
   }

   /**
    * True when anything a burnout recovery could shorten is running: an amplifier-0 UNSTABLE
    * effect, the selected move's cooldown or the global cooldown.
    */
   public static boolean hasBurnoutRecoverableCooldown(ServerPlayer player) {
      if (player == null) {
         return false;
      }

      MobEffectInstance unstable = player.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
      if (unstable != null && unstable.m_19564_() == 0 && unstable.m_19557_() > 0) {
         return true;
      }

      return getRemainingSelectedMoveCooldownTicks(player) > 0 || getRemainingGlobalCooldownTicks(player) > 0;
   }

   /**
    * Shortens each of those by reductionTicks. An effect that would reach zero is removed, not
    * reapplied, and the cycler is synced only when something changed.
    */
   public static void reduceBurnoutRecoverableCooldowns(ServerPlayer player, int reductionTicks) {
      if (player == null || reductionTicks <= 0) {
         return;
      }

      boolean changed = false;
      MobEffectInstance unstable = player.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
      // Removed and re-added because an effect's duration cannot be lowered in place. The copy is
      // neither ambient nor visible, so the original's flags are not kept. Example: 100 - 30 = 70
      // ticks.
      if (unstable != null && unstable.m_19564_() == 0) {
         player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
         int reducedDuration = unstable.m_19557_() - reductionTicks;
         if (reducedDuration > 0) {
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), reducedDuration, unstable.m_19564_(), false, false));
         }
         changed = true;
      }

      // With a root, reduceGlobalCooldown shortens both the effect and the stored end; with no
      // root, only the displayed effect can hold global cooldown.
      CompoundTag root = getExistingRootData(player);
      if (root != null) {
         changed |= reduceSelectedMoveCooldown(player, root, reductionTicks);
         changed |= reduceGlobalCooldown(player, root, reductionTicks);
      clearRootIfEmpty(player, root);
      } else {
         changed |= reduceDisplayedGlobalCooldownEffect(player, reductionTicks);
      }

      if (changed) {
         syncCyclerCooldownSnapshot(player, true);
      }
   }

   /**
    * Physical starts ignore the global cooldown entirely.
    */
   public static boolean isGlobalCooldownBlocking(LivingEntity livingEntity, boolean physical) {
      return !physical && getRemainingGlobalCooldownTicks(livingEntity) > 0;
   }

   public static boolean isSelectedNativeMoveGlobalCooldownBlocked(Player player) {
      return player != null && isGlobalCooldownBlocking(player, isSelectedNativeMovePhysical(player));
   }

   /**
    * Skill-tree reduction is applied before recording. Held tracking is disabled, so a custom
    * move's cooldown and global cooldown start at once. Creative players record nothing.
    */
   public static void recordCustomMoveStart(ServerPlayer player, String moveId, int fullCooldownTicks) {
      if (player == null || player.m_7500_() || moveId == null || moveId.isBlank() || fullCooldownTicks <= 0) {
         return;
      }

      int effectiveCooldownTicks = SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, fullCooldownTicks);

      recordTechniqueMoveStart(player, customMoveKey(moveId), effectiveCooldownTicks, false);
      syncCyclerCooldownSnapshot(player, true);
   }

   public static boolean shouldBlockNativeStart(ServerPlayer player) {
      return shouldBlockNativeStart(player, isSelectedNativeMovePhysical(player));
   }

   public static boolean shouldBlockNativeStart(ServerPlayer player, boolean physical) {
      return shouldBlockNativeStart(player, null, physical);
   }

   /**
    * The physical branch parses as (physical cooldown active and not a basic combo) or endlag
    * active: basic combos (select 0 to 2) ignore the physical cooldown, but endlag still blocks
    * them.
    */
   public static boolean shouldBlockNativeStart(ServerPlayer player, String moveKey, boolean physical) {
      if (player == null) {
         return false;
      }
      if (physical) {
         return getRemainingPhysicalCooldownTicks(player) > 0 && !isSelectedNativeBasicCombo(player) || isCombatEndlagActive(player);
      }
      // A null or blank moveKey falls back to the player's selected native move.
      String effectiveMoveKey = moveKey == null || moveKey.isBlank() ? getSelectedNativeMoveKey(player) : moveKey;
      // Domain moves are not blocked by the global cooldown or a pending delayed start, but an
      // UNSTABLE effect of any amplifier blocks them.
      if (isDomainMoveKey(effectiveMoveKey)) {
         return isMoveOnCooldown(player, effectiveMoveKey)
            || player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
            || isCombatEndlagActive(player);
      }
      // A move whose held start is still pending is blocked, so it cannot be restarted while its
      // first use has not yet begun its cooldown.
      return isMoveOnCooldown(player, effectiveMoveKey) || hasGlobalCooldown(player) || isCombatEndlagActive(player) || hasPendingDelayedStart(player, effectiveMoveKey);
   }

   /**
    * True when moveKey is the tracked active move and its cooldown is still deferred.
    */
   private static boolean hasPendingDelayedStart(ServerPlayer player, String moveKey) {
      if (player == null || moveKey == null || moveKey.isBlank()) {
         return false;
      }
      // An absent root reads as an empty compound, so no root is created by this check.
      CompoundTag root = player.getPersistentData().m_128469_(ROOT_KEY);
      if (root.m_128456_()) {
         return false;
      }
      String pendingMove = root.m_128461_(ACTIVE_MOVE_KEY);
      return moveKey.equals(pendingMove) && root.m_128471_(ACTIVE_DELAYED_START_KEY);
   }

   /**
    * Returns the full cooldown stored for moveKey while its start is deferred, otherwise 0.
    */
   public static int getPendingHeldCooldownTicks(ServerPlayer player, String moveKey) {
      if (player == null || moveKey == null || moveKey.isBlank()) {
         return 0;
      }
      CompoundTag root = player.getPersistentData().m_128469_(ROOT_KEY);
      if (root.m_128456_()) {
         return 0;
      }
      String pendingMove = root.m_128461_(ACTIVE_MOVE_KEY);
      if (moveKey.equals(pendingMove) && root.m_128471_(ACTIVE_DELAYED_START_KEY)) {
         return root.m_128451_(ACTIVE_COOLDOWN_KEY);
      }
      return 0;
   }

   /**
    * Domain starts are blocked by the domain cooldown, UNSTABLE or endlag; a player without a
    * technique (blank key) is never blocked.
    */
   public static boolean shouldBlockDomainStart(ServerPlayer player) {
      if (player == null) {
         return false;
      }
      String moveKey = getDomainMoveKey(player);
      return !moveKey.isBlank()
         && (isMoveOnCooldown(player, moveKey) || player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()) || isCombatEndlagActive(player));
   }

   /**
    * Only the stored domain cooldown counts here, not UNSTABLE or endlag.
    */
   public static boolean isDomainOnCooldown(ServerPlayer player) {
      if (player == null) return false;
      String moveKey = getDomainMoveKey(player);
      return !moveKey.isBlank() && isMoveOnCooldown(player, moveKey);
   }

   public static int getDomainCooldownRemainingTicks(ServerPlayer player) {
      if (player == null) {
         return 0;
      }
      String moveKey = getDomainMoveKey(player);
      return moveKey.isBlank() ? 0 : getRemainingMoveCooldown(player, moveKey);
   }

   /** Removes the domain cooldown entry of the player's current technique. */
   public static void clearDomainCooldown(ServerPlayer player) {
      // Creative players are left untouched, matching the creative exemption when cooldowns are
      // recorded.
      if (player == null || player.m_7500_()) {
         return;
      }
      String moveKey = getDomainMoveKey(player);
      if (moveKey.isBlank()) {
         return;
      }
      CompoundTag root = getExistingRootData(player);
      if (root != null && root.m_128425_("MoveCooldowns", 10)) {
         CompoundTag moveCooldowns = root.m_128469_("MoveCooldowns");
         if (moveCooldowns.m_128425_(moveKey, 4)) {
            moveCooldowns.m_128473_(moveKey);
            // An emptied map is removed so that clearRootIfEmpty can drop the whole root.
            if (moveCooldowns.m_128431_().isEmpty()) {
               root.m_128473_("MoveCooldowns");
            }
            clearRootIfEmpty(player, root);
            // The display effects and cycler are refreshed only when an entry was actually
            // removed.
            updateDisplayedMoveCooldownEffect(player);
            syncCyclerCooldownSnapshot(player, true);
         }
      }
   }

   /** Sets the remaining domain cooldown; zero or less removes it. */
   public static void setDomainCooldownRemaining(ServerPlayer player, int remainingTicks) {
      if (player == null || player.m_7500_()) {
         return;
      }
      // Negative input is clamped to 0, which then removes the entry below.
      if (remainingTicks < 0) {
         remainingTicks = 0;
      }
      String moveKey = getDomainMoveKey(player);
      if (moveKey.isBlank()) {
         return;
      }
      CompoundTag root = getRootData(player);
      // Example: game time 1000 with 300 remaining stores 1300. The end tick is overwritten, so
      // this can lengthen or shorten the cooldown.
      long targetEnd = player.m_9236_().m_46467_() + remainingTicks;
      getMoveCooldownData(root).m_128356_(moveKey, targetEnd);
      // A zero value first writes the current tick and then deletes the entry, leaving no domain
      // cooldown.
      if (remainingTicks <= 0) {
         CompoundTag moveCooldowns = root.m_128469_("MoveCooldowns");
         moveCooldowns.m_128473_(moveKey);
         if (moveCooldowns.m_128431_().isEmpty()) {
            root.m_128473_("MoveCooldowns");
         }
      }
      clearRootIfEmpty(player, root);
      updateDisplayedMoveCooldownEffect(player);
      syncCyclerCooldownSnapshot(player, true);
   }

   /** Blocks move starts for the given ticks; never shortens an endlag that lasts longer. */
   public static void recordCombatEndlag(ServerPlayer player, int ticks) {
      // Non-positive durations are ignored.
      if (player == null || ticks <= 0) {
         return;
      }
      CompoundTag root = getRootData(player);
      long targetEnd = player.m_9236_().m_46467_() + ticks;
      // Example: an endlag ending at 1500 is kept when a new one would end at 1300; a new end of
      // 1600 replaces it.
      if (root.m_128425_(COMBAT_ENDLAG_UNTIL_KEY, 4) && root.m_128454_(COMBAT_ENDLAG_UNTIL_KEY) > targetEnd) {
         return;
      }
      root.m_128356_(COMBAT_ENDLAG_UNTIL_KEY, targetEnd);
   }

   /**
    * Also the check that removes an expired endlag marker.
    */
   public static boolean isCombatEndlagActive(ServerPlayer player) {
      if (player == null) {
         return false;
      }
      // An open domain build window counts as endlag
      if (DomainBuildWindowService.isBuildWindowOpen(player)) {
         return true;
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null || !root.m_128425_(COMBAT_ENDLAG_UNTIL_KEY, 4)) {
         return false;
      }
      // Strict comparison: at the exact end tick the endlag is over and its marker is deleted
      // below.
      if (player.m_9236_().m_46467_() < root.m_128454_(COMBAT_ENDLAG_UNTIL_KEY)) {
         return true;
      }
      root.m_128473_(COMBAT_ENDLAG_UNTIL_KEY);
      clearRootIfEmpty(player, root);
      return false;
   }

   /**
    * Same rules as native starts, except that custom physical moves get no basic-combo exemption,
    * and "kusakabe:" ids are also blocked while the simple-domain cooldown effect is active.
    */
   public static boolean shouldBlockCustomMoveStart(ServerPlayer player, String moveId, boolean physical) {
      if (player == null) {
         return false;
      }
      if (physical) {
         if (moveId != null && moveId.startsWith("kusakabe:")
            && player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get())) {
            return true;
         }
         return getRemainingPhysicalCooldownTicks(player) > 0 || isCombatEndlagActive(player);
      }
      return isCustomMoveOnCooldown(player, moveId)
         || hasGlobalCooldown(player)
         || isCombatEndlagActive(player)
         || hasPendingDelayedStart(player, customMoveKey(moveId));
   }

   /**
    * Returns false and shows the "don't use" message when blocked. Non-physical moves go to
    * startNativeTechniqueMove; physical ones run the starter here and return true once it has run.
    */
   public static boolean startNativeCyclerMove(ServerPlayer player, String moveKey, boolean physical, boolean basicCombo, int expectedTechniqueCooldownTicks, Runnable starter) {
      if (player == null || starter == null || moveKey == null || moveKey.isBlank()) {
         return false;
      }
      if (shouldBlockNativeStart(player, moveKey, physical)) {
         sendDontUseMessage(player);
         return false;
      }
      if (physical) {
         // Removing the combat cooldown effect first means any effect found afterwards was applied
         // by this starter, not left over.
         player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
         starter.run();
         MobEffectInstance combat = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
         // Basic combos record no physical cooldown; their combat effect is simply removed.
         if (basicCombo) {
            player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
         } else if (combat != null) {
            // A non-combo physical move moves the combat effect's duration into the stored
            // physical cooldown and marks the runtime. The effect is then removed, so native code
            // no longer sees it.
            recordPhysicalCooldown(player, combat.m_19557_());
            markActiveNativePhysicalRuntime(player, moveKey);
            player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
         }
         return true;
      }
      return startNativeTechniqueMove(player, moveKey, expectedTechniqueCooldownTicks, starter);
   }

   /**
    * Does the same capture as the physical branch of startNativeCyclerMove for a physical move
    * started elsewhere; without a combat cooldown effect nothing is recorded.
    */
   public static void preserveStartedNativePhysicalRuntime(ServerPlayer player, String moveKey) {
      if (player == null || moveKey == null || moveKey.isBlank()) {
         return;
      }
      MobEffectInstance combat = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      if (combat == null) {
         return;
      }
      recordPhysicalCooldown(player, combat.m_19557_());
      markActiveNativePhysicalRuntime(player, moveKey);
      player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
   }

   /**
    * Runs a start check in physical context with the combat cooldown effect temporarily removed,
    * so the check is not refused by that effect alone. When the check fails, the previous effect
    * is restored, or removed if there was none.
    */
   public static boolean runPhysicalStartCheck(ServerPlayer player, BooleanSupplier action) {
      if (player == null || action == null) {
         return false;
      }
      EffectSnapshot previousCombat = EffectSnapshot.capture(player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
      player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      boolean allowed = runWithStartContext(true, action);
      if (!allowed) {
         EffectSnapshot.restore(player, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), previousCombat);
      }
      return allowed;
   }

   /**
    * Public entry point to recordPhysicalCooldown; the stored end is overwritten, not extended.
    */
   public static void recordPhysicalMoveCooldown(ServerPlayer player, int cooldownTicks) {
      recordPhysicalCooldown(player, cooldownTicks);
   }

   /**
    * Drops only the physical cooldown marker; any combat cooldown effect on the player stays.
    */
   public static void clearPhysicalCooldown(ServerPlayer player) {
      if (player == null) {
         return;
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null) {
         return;
      }
      root.m_128473_("PhysicalCooldownUntil");
      clearRootIfEmpty(player, root);
      syncCyclerCooldownSnapshot(player, true);
   }

   /**
    * Sets the thread-local flag for the action and restores the previous value afterwards, so
    * nested calls keep the outer context and an exception cannot leave the flag set.
    */
   public static boolean runWithStartContext(boolean physical, java.util.function.BooleanSupplier action) {
      Boolean previous = START_PHYSICAL_OVERRIDE.get();
      START_PHYSICAL_OVERRIDE.set(physical);
      try {
         return action.getAsBoolean();
      } finally {
         // remove() instead of set(null) leaves no entry behind for the thread when there was no
         // outer context.
         if (previous == null) {
            START_PHYSICAL_OVERRIDE.remove();
         } else {
            START_PHYSICAL_OVERRIDE.set(previous);
         }
      }
   }

   public static void sendDontUseMessage(Player player) {
      // Server only; the true argument shows the translated message in the action bar instead of
      // chat.
      if (player == null || player.m_9236_().m_5776_()) {
         return;
      }
      player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
   }

   /**
    * Charges the tracked move's cooldown now: the full amount when fullCooldownOnInterrupt is set,
    * otherwise 80%, with a minimum of 1 tick. Example: 200 gives 200 or 160. Returns the ticks
    * applied, or 0 with no root.
    */
   public static int interruptActiveMoveCharge(ServerPlayer player, boolean fullCooldownOnInterrupt) {
      if (player == null) {
         return 0;
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null) {
         return 0;
      }
      String moveKey = root.m_128461_("ActiveMove");
      int fullCooldownTicks = root.m_128451_("ActiveCooldown");
      if (moveKey != null && !moveKey.isBlank() && fullCooldownTicks > 0) {
         int interruptedCooldownTicks = fullCooldownOnInterrupt ? fullCooldownTicks : Math.max(1, (int)Math.round((double)fullCooldownTicks * INTERRUPTED_HOLD_COOLDOWN_RATIO));
         startDelayedCooldownNow(player, root, moveKey, interruptedCooldownTicks);
         clearActiveMove(root);
         syncCyclerCooldownSnapshot(player, true);
      clearRootIfEmpty(player, root);
         return interruptedCooldownTicks;
      }
      // With no valid tracked move, the selected move is charged instead.
      return resolveInterruptFallback(player, root);
   }

   /**
    * Charges 80% of a fallback cooldown to the selected configured move. When nothing is selected,
    * it only clears the active move and refreshes the display and the cycler.
    */
   private static int resolveInterruptFallback(ServerPlayer player, CompoundTag root) {
      String selectedKey = getSelectedConfiguredMoveKey(player);
      if (selectedKey.isBlank()) {
         clearActiveMove(root);
         updateDisplayedMoveCooldownEffect(player);
         syncCyclerCooldownSnapshot(player, true);
         clearRootIfEmpty(player, root);
         return 0;
      }
      int fullCooldown = readInterruptFallbackCooldown(player);
      int interruptedCooldown = Math.max(1, (int)Math.round((double)fullCooldown * INTERRUPTED_HOLD_COOLDOWN_RATIO));
      startDelayedCooldownNow(player, root, selectedKey, interruptedCooldown);
      clearActiveMove(root);
      syncCyclerCooldownSnapshot(player, true);
      clearRootIfEmpty(player, root);
      return interruptedCooldown;
   }

   /**
    * Prefers the running native cooldown effect. Otherwise it derives half the selected move's
    * base cost, at least 20 ticks, and passes it through the balance overrides. Example: cost 100
    * gives 50; cost 10 gives 5, raised to 20.
    */
   private static int readInterruptFallbackCooldown(ServerPlayer player) {
      int fromEffect = getCurrentNativeCooldownTicks(player);
      if (fromEffect > 0) {
         return fromEffect;
      }
      int techniqueId = getSelectedTechniqueId(player);
      int select = getSelectedSelectNumber(player);
      if (techniqueId > 0 && select >= 0) {
         int baseCooldown = Math.max((int)Math.round(getSelectedBaseCost(player) / 2.0D), 20);
         int resolved = MoveBalanceConfigManager.activeResolver()
            .resolveCooldownTicks(MoveBalanceOverride.skillId(techniqueId, select), baseCooldown);
         return Math.max(1, resolved);
      }
      // Reached only when the effect gave no positive value and no valid selection exists, so the
      // result is 1.
      return Math.max(1, fromEffect);
   }

   /**
    * Key-release hook: starts a deferred cooldown once PRESS_Z is false and clears the tracked
    * move if nothing is still pending.
    */
   public static void onTechniqueKeyReleased(Entity entity) {
      if (!(entity instanceof ServerPlayer player)) {
         return;
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null || !root.m_128425_("ActiveMove", 8)) {
         return;
      }
      startDelayedCooldownIfReleased(player, root);
      // If PRESS_Z is still set, the delayed flag stays true and the move is kept for the tick
      // handler to finish.
      if (!root.m_128471_("ActiveDelayedStart")) {
         clearActiveMove(root);
         syncCyclerCooldownSnapshot(player, true);
      }
      clearRootIfEmpty(player, root);
   }

   /**
    * Runs once per player tick, in the END phase and only on the server, and performs all lazy
    * cleanup and deferred cooldown starts.
    */
   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(event.player instanceof ServerPlayer player)) {
         return;
      }
      double playerSkill = player.getPersistentData().m_128459_("skill");
      // A skill value near zero means no technique is running, so the stored damage multiplier is
      // discarded.
      if (Math.abs(playerSkill) < 0.001D) {
         player.getPersistentData().m_128473_("aurolith:player_damage_multiplier");
      }
      // While technique 29's domain expansion is active, the global cooldown effect is removed.
      if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
         && player.getPersistentData().m_128459_("skill_domain") == 29.0D) {
         player.m_21195_(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get());
      }
      // Without a root nothing is tracked, so the remaining steps are skipped.
      CompoundTag root = getExistingRootData(player);
      if (root == null) {
         return;
      }
      // Each tick removes the stored GlobalCooldownUntil, after which only the
      // GLOBAL_TECHNIQUE_COOLDOWN effect carries the global cooldown.
      clearLegacyAddonGlobalCooldown(player, root);
      // Pruning runs before the display update, so expired cooldowns do not keep a display slot.
      boolean prunedCooldowns = pruneExpiredMoveCooldowns(player, root);
      stabilizeActiveNativePhysicalRuntime(player, root);
      reconcileActiveNativePhysicalRuntime(player, root);
      updateDisplayedMoveCooldownEffect(player);
      // Runs after the physical runtime checks, so a combat effect belonging to a live physical
      // move is kept.
      stripTechniqueCombatLeak(player, root);
      // A removed or dead player has the tracked move dropped without charging its cooldown.
      if (player.m_213877_() || !player.m_6084_()) {
         clearActiveMove(root);
         clearRootIfEmpty(player, root);
         return;
      }
      // With no tracked move, the cycler is synced only when pruning removed something.
      if (!root.m_128425_("ActiveMove", 8)) {
         if (prunedCooldowns) {
            syncCyclerCooldownSnapshot(player, true);
         }
         clearRootIfEmpty(player, root);
         return;
      }
      // While the technique effect is still on, the deferred cooldown may start on release, but
      // the move stays tracked until the technique ends.
      if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
         startDelayedCooldownIfReleased(player, root);
         return;
      }
      String moveKey = root.m_128461_("ActiveMove");
      int fullCooldown = root.m_128451_("ActiveCooldown");
      // The technique has ended: a still-deferred cooldown starts now at its full value.
      if (root.m_128471_("ActiveDelayedStart") && (!player.getPersistentData().m_128471_("PRESS_Z") || !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) {
         startDelayedCooldownNow(player, root, moveKey, fullCooldown);
         clearActiveMove(root);
         syncCyclerCooldownSnapshot(player, true);
      clearRootIfEmpty(player, root);
         return;
      }
      // Otherwise the cooldown starts only if the move has none running, so an existing end tick
      // is not overwritten.
      if (moveKey != null && !moveKey.isBlank() && fullCooldown > 0 && getRemainingMoveCooldown(player, moveKey) <= 0) {
         startDelayedCooldownNow(player, root, moveKey, fullCooldown);
      }
      clearActiveMove(root);
      syncCyclerCooldownSnapshot(player, true);
      clearRootIfEmpty(player, root);
   }

   /**
    * Stores a held move whose cooldown waits for release. Display effects are cleared, so no slot
    * shows a cooldown until it actually starts.
    */
   private static void recordHeldTechniqueStart(ServerPlayer player, String moveKey, int fullCooldownTicks) {
      if (player == null || player.m_7500_() || moveKey == null || moveKey.isBlank() || fullCooldownTicks <= 0) {
         return;
      }
      CompoundTag root = getRootData(player);
      root.m_128359_("ActiveMove", moveKey);
      root.m_128405_("ActiveCooldown", fullCooldownTicks);
      root.m_128379_("ActiveDelayedStart", true);
      clearTechniqueDisplayedCooldownEffects(player);
   }

   /**
    * A held key (PRESS_Z) defers the cooldown when allowed; otherwise the cooldown and global
    * cooldown start immediately.
    */
   private static void recordTechniqueMoveStart(ServerPlayer player, String moveKey, int fullCooldownTicks, boolean allowHeldTracking) {
      if (player == null || moveKey == null || moveKey.isBlank() || fullCooldownTicks <= 0) {
         return;
      }
      if (allowHeldTracking && player.getPersistentData().m_128471_("PRESS_Z")) {
         recordHeldTechniqueStart(player, moveKey, fullCooldownTicks);
         return;
      }
      recordImmediateTechniqueMoveStart(player, moveKey, fullCooldownTicks);
   }

   /**
    * Clears lingering physical and native state, zeroes COOLDOWN_TICKS so a stale value cannot be
    * read, and forces non-physical selection before running the starter.
    */
   private static boolean startNativeTechniqueMove(ServerPlayer player, String moveKey, int expectedTechniqueCooldownTicks, Runnable starter) {
      clearActiveNativePhysicalRuntime(player);
      clearLingeringNativeRuntimeForTechniqueStart(player);
      int expectedCooldown = Math.max(0, expectedTechniqueCooldownTicks);
      clearPersistentCooldownTicks(player);
      forceNonPhysicalSelectionState(player);
      // Registering the move as deferred before the starter runs makes blocking checks during the
      // start see it pending. Domains are excluded because their cooldown comes from
      // recordDomainCooldownOnExpire.
      if (expectedCooldown > 0 && !isDomainMoveKey(moveKey)) {
         CompoundTag root = getRootData(player);
         root.m_128359_("ActiveMove", moveKey);
         root.m_128405_("ActiveCooldown", expectedCooldown);
         root.m_128379_("ActiveDelayedStart", true);
         syncCyclerCooldownSnapshot(player, true);
      }
      starter.run();
      int startedCooldown = readStartedTechniqueCooldown(player);
      // Example: an effect of 120 with 150 expected gives 150; a pending multiplier of 0.5 then
      // gives 75, never below 1.
      startedCooldown = Math.max(startedCooldown, expectedCooldown);
      // Consuming always clears the pending pair, even when it was set for a different move.
      double cooldownMultiplier = consumePendingNativeCooldownMultiplier(getRootData(player), moveKey);
      if (cooldownMultiplier > 0.0D && cooldownMultiplier != 1.0D && startedCooldown > 0) {
         startedCooldown = Math.max(1, (int)Math.round((double)startedCooldown * cooldownMultiplier));
      }
      // Skill-tree cooldown reduction applies to the final cooldown
      startedCooldown = SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, startedCooldown);
      // Moves with no resulting cooldown and domain moves record nothing but still count as
      // started.
      if (startedCooldown <= 0 || isDomainMoveKey(moveKey)) {
         return true;
      }
      // The "native:29:5" move is never held-tracked, so its cooldown starts at once.
      boolean allowHeldTracking = !"native:29:5".equals(moveKey);
      recordTechniqueMoveStart(player, moveKey, startedCooldown, allowHeldTracking);
      syncCyclerCooldownSnapshot(player, true);
      return true;
   }

   /**
    * Starts the given move's cooldown immediately when its summon dies.
    */
   public static void recordSummonDeathCooldown(ServerPlayer player, String moveKey, int cooldownTicks) {
      if (player == null || player.m_7500_() || moveKey == null || moveKey.isBlank() || cooldownTicks <= 0) {
         return;
      }
      // The global cooldown applies unless the key is in GLOBAL_COOLDOWN_EXCLUSIONS, and any
      // tracked active move is cleared.
      recordImmediateTechniqueMoveStart(player, moveKey, cooldownTicks);
      syncCyclerCooldownSnapshot(player, true);
   }

   /**
    * Starts the flat domain cooldown (DOMAIN_MOVE_COOLDOWN_TICKS) under the domain move key,
    * discounted after an escape or an incomplete expansion.
    */
   public static void recordDomainCooldownOnExpire(ServerPlayer player) {
      if (player == null || player.m_7500_()) {
         return;
      }
      String moveKey = getDomainMoveKey(player);
      if (moveKey.isBlank()) {
         return;
      }
      int cooldownTicks = DOMAIN_MOVE_COOLDOWN_TICKS;
      double discount = 1.0D;
      // An absent marker reads as 0, which applies no discount.
      int origRemaining = player.getPersistentData().m_128451_(DOMAIN_ESCAPE_ORIG_REMAINING);
      if (origRemaining > 0) {
         // Escape marker set: halve the cooldown and step the marker to -1.
         player.getPersistentData().m_128405_(DOMAIN_ESCAPE_ORIG_REMAINING, -1);
         discount = 0.5;
      } else if (origRemaining == -1) {
         // Marker at -1: halve once more and remove it.
         player.getPersistentData().m_128473_(DOMAIN_ESCAPE_ORIG_REMAINING);
         discount = 0.5;
      }
      // An incomplete expansion caps the factor at the configured multiplier.
      if (player.getPersistentData().m_128471_("aurolith:domain_expired_incomplete")) {
         // The configured multiplier can lower the factor but never raise it above an escape
         // discount already chosen.
         discount = Math.min(discount, AurolithBalanceTuning.incompleteDomainCooldownMultiplier());
      }
      if (discount < 1.0D) {
         // Example: with a 1200-tick base and a factor of 0.5, the cooldown is 600; a factor of
         // 1.0 leaves the base unchanged.
         cooldownTicks = Math.max(1, (int) Math.round(cooldownTicks * discount));
      }
      LOGGER.debug("Domain cooldown: {} ticks (factor {}) for {}", cooldownTicks, discount, player.m_7755_().getString());
      // computeGlobalCooldownTicks returns 0 for select 20, so recording a domain cooldown adds no
      // global cooldown.
      recordImmediateTechniqueMoveStart(player, moveKey, cooldownTicks);
      syncCyclerCooldownSnapshot(player, true);
   }

   /**
    * Clears the native physical-attack flag and syncs player variables to the client, so the start
    * is treated as a technique.
    */
   private static void forceNonPhysicalSelectionState(ServerPlayer player) {
      if (player == null) {
         return;
      }
      player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVars -> {
         playerVars.PhysicalAttack = false;
         playerVars.syncPlayerVariables(player);
      });
   }

   /**
    * Reads the cooldown the starter applied: the COOLDOWN_TIME effect first, then
    * COOLDOWN_TIME_COMBAT, then the persistent COOLDOWN_TICKS value.
    */
   private static int readStartedTechniqueCooldown(ServerPlayer player) {
      if (player == null) {
         return 0;
      }
      MobEffectInstance magic = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
      if (magic != null) {
         return magic.m_19557_();
      }
      MobEffectInstance combat = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      if (combat != null) {
         return combat.m_19557_();
      }
      return readPersistentCooldownTicks(player);
   }

   private static int readPersistentCooldownTicks(ServerPlayer player) {
      if (player == null) {
         return 0;
      }
      // COOLDOWN_TICKS is a double; it is rounded, and negative values become 0.
      return Math.max(0, (int)Math.round(player.getPersistentData().m_128459_("COOLDOWN_TICKS")));
   }

   private static void clearPersistentCooldownTicks(ServerPlayer player) {
      if (player == null) {
         return;
      }
      player.getPersistentData().m_128347_("COOLDOWN_TICKS", 0.0D);
   }

   /**
    * A stored cycler id such as "native:4" wins, using the current technique slot: technique 7
    * gives "native:7:4". The stored path needs a positive technique id, while the fallback accepts
    * any id except 0 and -999.
    */
   private static String getSelectedNativeMoveKey(ServerPlayer player) {
      String storedMoveId = CyclerCustomizationService.getStoredCurrentMoveId(player);
      if (storedMoveId != null && !storedMoveId.isBlank()) {
         int storedSelect = parseNativeMoveSelectNumber(storedMoveId);
         if (storedSelect >= 0) {
            JujutsucraftModVariables.PlayerVariables storedVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(null);
            int storedTechniqueId = storedVars == null ? 0 : (int)Math.round(storedVars.SecondTechnique ? storedVars.PlayerCurseTechnique2 : storedVars.PlayerCurseTechnique);
            if (storedTechniqueId > 0 && storedTechniqueId != -999) {
               return "native:" + storedTechniqueId + ":" + storedSelect;
            }
         }
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
      if (playerVars == null) {
         return "";
      }
      int techniqueId = (int)Math.round(playerVars.SecondTechnique ? playerVars.PlayerCurseTechnique2 : playerVars.PlayerCurseTechnique);
      int select = (int)Math.round(playerVars.PlayerSelectCurseTechnique);
      if (techniqueId != 0 && techniqueId != -999 && select >= 0) {
         return "native:" + techniqueId + ":" + select;
      } else {
         return "";
      }
   }

   private static String customMoveKey(String moveId) {
      return "custom:" + moveId;
   }

   private static int getRemainingSelectedMoveCooldownTicks(ServerPlayer player) {
      String moveKey = getSelectedConfiguredMoveKey(player);
      if (moveKey.isBlank()) {
         return 0;
      }
      return getRemainingMoveCooldown(player, moveKey);
   }

   /**
    * A stored non-native id becomes a custom key; otherwise the native selection decides.
    */
   private static String getSelectedConfiguredMoveKey(ServerPlayer player) {
      if (player == null) {
         return "";
      }
      String storedMoveId = CyclerCustomizationService.getStoredCurrentMoveId(player);
      if (storedMoveId != null && !storedMoveId.isBlank()) {
         int storedSelect = parseNativeMoveSelectNumber(storedMoveId);
         if (storedSelect >= 0) {
            return getSelectedNativeMoveKey(player);
         }
         return customMoveKey(storedMoveId);
      }
      return getSelectedNativeMoveKey(player);
   }

   /**
    * SecondTechnique switches which technique slot is read.
    */
   private static int getSelectedTechniqueId(ServerPlayer player) {
      if (player == null) {
         return 0;
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .orElse(null);
      if (playerVars == null) {
         return 0;
      }
      return (int)Math.round(playerVars.SecondTechnique ? playerVars.PlayerCurseTechnique2 : playerVars.PlayerCurseTechnique);
   }

   private static int getSelectedSelectNumber(ServerPlayer player) {
      if (player == null) {
         return -1;
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .orElse(null);
      if (playerVars == null) {
         return -1;
      }
      return (int)Math.round(playerVars.PlayerSelectCurseTechnique);
   }

   /**
    * The original cost is preferred when positive, otherwise the current cost is used.
    */
   private static double getSelectedBaseCost(ServerPlayer player) {
      if (player == null) {
         return 0.0D;
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .orElse(null);
      if (playerVars == null) {
         return 0.0D;
      }
      return playerVars.PlayerSelectCurseTechniqueCostOrgin > 0.0D
         ? playerVars.PlayerSelectCurseTechniqueCostOrgin
         : playerVars.PlayerSelectCurseTechniqueCost;
   }

   /** Domain cooldown key of the current technique: native:<techniqueId>:20. */
   private static String getDomainMoveKey(ServerPlayer player) {
      if (player == null) {
         return "";
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .orElse(null);
      if (playerVars == null) {
         return "";
      }
      int techniqueId = (int)Math.round(playerVars.SecondTechnique ? playerVars.PlayerCurseTechnique2 : playerVars.PlayerCurseTechnique);
      // 0 and -999 mean no technique, giving a blank key that callers treat as "no domain".
      if (techniqueId == 0 || techniqueId == -999) {
         return "";
      }
      return "native:" + techniqueId + ":" + DOMAIN_SELECT;
   }

   /**
    * Raises, never lowers, the tracked active cooldown, an existing cooldown entry and the
    * COOLDOWN_TIME effect. No entry is created when missing. Example: an end of 1100 at time 1000
    * with a 200-tick minimum becomes 1200.
    */
   private static void enforceMinimumMoveCooldown(ServerPlayer player, String moveKey, int cooldownTicks) {
      if (player == null || moveKey == null || moveKey.isBlank() || cooldownTicks <= 0) {
         return;
      }
      CompoundTag root = getRootData(player);
      boolean changed = false;
      if (moveKey.equals(root.m_128461_("ActiveMove")) && root.m_128451_("ActiveCooldown") < cooldownTicks) {
         root.m_128405_("ActiveCooldown", cooldownTicks);
         changed = true;
      }
      if (root.m_128425_("MoveCooldowns", 10)) {
         CompoundTag moveCooldowns = root.m_128469_("MoveCooldowns");
         if (moveCooldowns.m_128425_(moveKey, 4)) {
            long desiredEnd = player.m_9236_().m_46467_() + (long)cooldownTicks;
            if (moveCooldowns.m_128454_(moveKey) < desiredEnd) {
               moveCooldowns.m_128356_(moveKey, desiredEnd);
               changed = true;
            }
         }
      }
      MobEffectInstance magic = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
      if (magic != null && magic.m_19557_() < cooldownTicks) {
         player.m_7292_(copyEffectWithDuration(magic, cooldownTicks));
         changed = true;
      }
      if (changed) {
         syncCyclerCooldownSnapshot(player, true);
      }
   }

   /**
    * Parses the text after "native:" as a whole integer, returning -1 for non-native ids or text
    * that is not a number.
    */
   private static int parseNativeMoveSelectNumber(String moveId) {
      if (moveId == null || !moveId.startsWith("native:")) {
         return -1;
      }
      try {
         return Integer.parseInt(moveId.substring("native:".length()));
      } catch (NumberFormatException exception) {
         return -1;
      }
   }

   /**
    * True when the last colon-separated segment equals 20: "native:7:20" is true; "native:7:"
    * fails the bounds check and "native:7:x" fails parsing.
    */
   private static boolean isDomainMoveKey(String moveKey) {
      if (moveKey == null || moveKey.isBlank() || !moveKey.startsWith("native:")) {
         return false;
      }
      int lastColon = moveKey.lastIndexOf(':');
      if (lastColon < 0 || lastColon >= moveKey.length() - 1) {
         return false;
      }
      try {
         return Integer.parseInt(moveKey.substring(lastColon + 1)) == DOMAIN_SELECT;
      } catch (NumberFormatException ignored) {
         return false;
      }
   }

   /**
    * Expired entries are deleted as they are read, so getters can shrink the stored map.
    */
   private static int getRemainingMoveCooldown(ServerPlayer player, String moveKey) {
      CompoundTag root = getExistingRootData(player);
      if (root == null || !root.m_128425_("MoveCooldowns", 10)) {
         return 0;
      }
      CompoundTag moveCooldowns = root.m_128469_("MoveCooldowns");
      if (!moveCooldowns.m_128425_(moveKey, 4)) {
         return 0;
      }
      long remaining = moveCooldowns.m_128454_(moveKey) - player.m_9236_().m_46467_();
      if (remaining <= 0L) {
         moveCooldowns.m_128473_(moveKey);
         if (moveCooldowns.m_128431_().isEmpty()) {
            root.m_128473_("MoveCooldowns");
         // The root is only checked for removal when the whole map has emptied.
         clearRootIfEmpty(player, root);
         }
         return 0;
      }
      return (int)remaining;
   }

   private static boolean hasGlobalCooldown(ServerPlayer player) {
      return isGlobalCooldownBlocking(player, false);
   }

   /**
    * Shortens only the selected move's entry. Example: an end of 1300 at time 1000 reduced by 300
    * reaches 1000, which is not after now, so the entry is removed.
    */
   private static boolean reduceSelectedMoveCooldown(ServerPlayer player, CompoundTag root, int reductionTicks) {
      if (player == null || root == null || reductionTicks <= 0 || !root.m_128425_("MoveCooldowns", 10)) {
         return false;
      }
      String moveKey = getSelectedConfiguredMoveKey(player);
      if (moveKey.isBlank()) {
         return false;
      }
      CompoundTag moveCooldowns = root.m_128469_("MoveCooldowns");
      if (!moveCooldowns.m_128425_(moveKey, 4)) {
         return false;
      }
      long currentEnd = moveCooldowns.m_128454_(moveKey);
      long reducedEnd = currentEnd - (long)reductionTicks;
      long gameTime = player.m_9236_().m_46467_();
      if (reducedEnd <= gameTime) {
         moveCooldowns.m_128473_(moveKey);
         if (moveCooldowns.m_128431_().isEmpty()) {
            root.m_128473_("MoveCooldowns");
         }
         return true;
      }
      moveCooldowns.m_128356_(moveKey, reducedEnd);
      return true;
   }

   /**
    * Returns true when either the effect or the stored end was touched; a stored end that would
    * pass is deleted.
    */
   private static boolean reduceGlobalCooldown(ServerPlayer player, CompoundTag root, int reductionTicks) {
      if (player == null || reductionTicks <= 0) {
         return false;
      }
      boolean changed = reduceDisplayedGlobalCooldownEffect(player, reductionTicks);
      if (root != null && root.m_128425_("GlobalCooldownUntil", 4)) {
         long currentEnd = root.m_128454_("GlobalCooldownUntil");
         long reducedEnd = currentEnd - (long)reductionTicks;
         long gameTime = player.m_9236_().m_46467_();
         if (reducedEnd <= gameTime) {
            root.m_128473_("GlobalCooldownUntil");
         } else {
            root.m_128356_("GlobalCooldownUntil", reducedEnd);
         }
         return true;
      }
      return changed;
   }

   /**
    * The effect is removed and re-added with the shorter duration, keeping its amplifier and
    * display flags; true is returned even when it was only removed.
    */
   private static boolean reduceDisplayedGlobalCooldownEffect(ServerPlayer player, int reductionTicks) {
      if (player == null || reductionTicks <= 0) {
         return false;
      }
      MobEffectInstance current = player.m_21124_(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get());
      if (current == null) {
         return false;
      }
      player.m_21195_(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get());
      int reducedDuration = current.m_19557_() - reductionTicks;
      if (reducedDuration > 0) {
         player.m_7292_(
            new MobEffectInstance(
               AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get(),
               reducedDuration,
               current.m_19564_(),
               current.m_19571_(),
               current.m_19572_(),
               current.m_19575_()
            )
         );
      }
      return true;
   }

   /**
    * Returns 0 for zero cooldowns and domains; otherwise at least 1 tick, using the override ratio
    * when one is given.
    */
   private static int computeGlobalCooldownTicks(ServerPlayer player, String moveKey, int fullCooldownTicks) {
      if (fullCooldownTicks <= 0) {
         return 0;
      }
      // Domain moves (select 20) place no global cooldown on the caster.
      if (isDomainMoveKey(moveKey)) {
         return 0;
      }
      Double overrideRatio = getGlobalCooldownRatioOverride(player, moveKey, fullCooldownTicks);
      double globalCooldownRatio = overrideRatio == null ? DEFAULT_GLOBAL_COOLDOWN_RATIO : overrideRatio.doubleValue();
      return Math.max(1, (int)Math.round((double)fullCooldownTicks * globalCooldownRatio));
   }

   private static Double getGlobalCooldownRatioOverride(ServerPlayer player, String moveKey, int fullCooldownTicks) {
      // Returning null makes computeGlobalCooldownTicks use DEFAULT_GLOBAL_COOLDOWN_RATIO.
      return null;
   }

   /**
    * Reads and deletes the pending pair; only a matching key with a positive multiplier returns
    * it, otherwise 1.0 means unchanged.
    */
   private static double consumePendingNativeCooldownMultiplier(CompoundTag root, String moveKey) {
      if (root == null || moveKey == null || moveKey.isBlank()) {
         return 1.0D;
      }
      String pendingMoveKey = root.m_128461_("PendingNativeMove");
      double multiplier = root.m_128459_("PendingNativeCooldownMultiplier");
      root.m_128473_("PendingNativeMove");
      root.m_128473_("PendingNativeCooldownMultiplier");
      if (pendingMoveKey.isBlank() || !pendingMoveKey.equals(moveKey) || multiplier <= 0.0D) {
         return 1.0D;
      }
      return multiplier;
   }

   private static boolean isSelectedNativeMovePhysical(Player player) {
      if (player == null) {
         return false;
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .orElse(null);
      return playerVars != null && playerVars.PhysicalAttack;
   }

   /**
    * Selects 0 to 2 of a physical selection count as basic combo moves.
    */
   private static boolean isSelectedNativeBasicCombo(Player player) {
      if (player == null || !isSelectedNativeMovePhysical(player)) {
         return false;
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .orElse(null);
      if (playerVars == null) {
         return false;
      }
      int select = (int)Math.round(playerVars.PlayerSelectCurseTechnique);
      return select >= 0 && select <= 2;
   }

   /**
    * A runWithStartContext override takes precedence over the player's stored physical flag.
    */
   private static boolean isPhysicalStartContext(Player player) {
      if (player == null) {
         return false;
      }
      Boolean override = START_PHYSICAL_OVERRIDE.get();
      return override != null ? override : isSelectedNativeMovePhysical(player);
   }

   /**
    * Same effect, amplifier and display flags, with only the duration replaced.
    */
   private static MobEffectInstance copyEffectWithDuration(MobEffectInstance effectInstance, int duration) {
      return new MobEffectInstance(effectInstance.m_19544_(), duration, effectInstance.m_19564_(), effectInstance.m_19571_(), effectInstance.m_19572_(), effectInstance.m_19575_());
   }

   /**
    * Uses the longer of the requested and running global cooldown. Example: 50 remaining and 80
    * requested gives 80. Amplifier 0 with hidden particles and icon; creative players get none.
    */
   private static void applyGlobalCooldown(ServerPlayer player, int globalCooldownTicks) {
      if (player != null && globalCooldownTicks > 0 && !player.m_7500_()) {
         CompoundTag root = getExistingRootData(player);
         // Any older stored marker, and an UNSTABLE effect mirroring it, is cleared before the new
         // end is written.
         clearLegacyAddonGlobalCooldown(player, root);
         MobEffectInstance current = player.m_21124_(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get());
         int appliedDuration = Math.max(globalCooldownTicks, current == null ? 0 : current.m_19557_());
         root.m_128356_("GlobalCooldownUntil", player.m_9236_().m_46467_() + (long)appliedDuration);
         player.m_7292_(new MobEffectInstance(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get(), appliedDuration, 0, false, false, false));
      }
   }

   /**
    * Removes the combat cooldown effect unless a physical move, endlag or a stored physical
    * cooldown accounts for it.
    */
   private static void stripTechniqueCombatLeak(ServerPlayer player, CompoundTag root) {
      if (player == null) {
         return;
      }
      if (hasActivePhysicalRuntime(player)) {
         return;
      }
      if (isCombatEndlagActive(player)) {
         return;
      }
      if (getRemainingPhysicalCooldownTicks(player) > 0) {
         return;
      }
      player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
   }

   /**
    * A physical move counts as active if tracked here, if native state shows a running physical
    * technique, or if the shared move handler reports one.
    */
   private static boolean hasActivePhysicalRuntime(ServerPlayer player) {
      return player != null
         && (hasActiveNativePhysicalRuntime(player) || hasBaseNativePhysicalRuntime(player) || SharedTechniqueMoveHandler.hasActivePhysicalMove(player));
   }

   private static boolean hasBaseNativePhysicalRuntime(ServerPlayer player) {
      if (player == null || !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
         return false;
      }
      JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .orElse(null);
      return playerVars != null && playerVars.PhysicalAttack;
   }

   /**
    * Records the start tick and current skill value, which stabilizeActiveNativePhysicalRuntime
    * restores during startup.
    */
   private static void markActiveNativePhysicalRuntime(ServerPlayer player, String moveKey) {
      if (player == null || moveKey == null || moveKey.isBlank()) {
         return;
      }
      CompoundTag root = getRootData(player);
      root.m_128359_("ActiveNativePhysicalMove", moveKey);
      root.m_128356_("NativePhysicalStartTick", player.m_9236_().m_46467_());
      root.m_128347_("NativePhysicalExpectedSkill", player.getPersistentData().m_128459_("skill"));
   }

   private static void clearActiveNativePhysicalRuntimeState(CompoundTag root) {
      if (root == null) {
         return;
      }
      root.m_128473_("ActiveNativePhysicalMove");
      root.m_128473_("NativePhysicalStartTick");
      root.m_128473_("NativePhysicalExpectedSkill");
   }

   /**
    * During NativePhysicalRuntimePolicy's startup window, it restores skill, may force PRESS_Z on
    * the first tick and keeps the technique effect applied. Each decision is left to the policy.
    */
   private static void stabilizeActiveNativePhysicalRuntime(ServerPlayer player, CompoundTag root) {
      if (player == null || root == null || !root.m_128425_("ActiveNativePhysicalMove", 8)) {
         return;
      }

      long startedAt = root.m_128454_("NativePhysicalStartTick");
      long gameTime = player.m_9236_().m_46467_();

      boolean startupWindow = NativePhysicalRuntimePolicy.isStartupWindow(startedAt, gameTime);

      double expectedSkill = root.m_128459_("NativePhysicalExpectedSkill");
      if (NativePhysicalRuntimePolicy.shouldRestoreSkill(player.getPersistentData().m_128459_("skill"), expectedSkill, startupWindow)) {
         player.getPersistentData().m_128347_("skill", expectedSkill);
      }

      if (NativePhysicalRuntimePolicy.shouldForcePressZOnSelectedNativeStartup()
         && NativePhysicalRuntimePolicy.isInitialTick(startedAt, gameTime)
         && !player.getPersistentData().m_128471_("PRESS_Z")) {
         player.getPersistentData().m_128379_("PRESS_Z", true);
      }

      if (startupWindow && !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
         // Integer.MAX_VALUE duration keeps the effect until something removes it explicitly.
         player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
      }
   }

   /**
    * Drops physical tracking once PRESS_Z is off, skill is zero and the technique effect is gone;
    * the native state itself is left as it is.
    */
   private static void reconcileActiveNativePhysicalRuntime(ServerPlayer player, CompoundTag root) {
      if (player == null || root == null || !root.m_128425_("ActiveNativePhysicalMove", 8)) {
         return;
      }

      if (player.getPersistentData().m_128471_("PRESS_Z")) {
         return;
      }
      if (Math.abs(player.getPersistentData().m_128459_("skill")) > 0.0001D) {
         return;
      }
      if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
         return;
      }
      clearActiveNativePhysicalRuntimeState(root);
   }

   /**
    * True when a move is tracked or at least one move cooldown entry exists.
    */
   private static boolean hasManagedTechniqueCooldownState(CompoundTag root) {
      if (root == null) {
         return false;
      }
      if (root.m_128425_("ActiveMove", 8)) {
         return true;
      }
      return root.m_128425_("MoveCooldowns", 10) && !root.m_128469_("MoveCooldowns").m_128431_().isEmpty();
   }

   /**
    * Any of these native traces means a previous technique has not fully ended.
    */
   private static boolean hasLingeringNativeRuntime(ServerPlayer player) {
      return player != null
         && (
            player.getPersistentData().m_128471_("PRESS_Z")
               || Math.abs(player.getPersistentData().m_128459_("skill")) > 0.0001D
               || Math.abs(player.getPersistentData().m_128459_("COOLDOWN_TICKS")) > 0.0001D
               || player.getPersistentData().m_128441_("TARGET1")
               || player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
         );
   }

   /**
    * Removes every display slot effect, indexes 0 to 9.
    */
   private static void clearTechniqueDisplayedCooldownEffects(ServerPlayer player) {
      if (player == null) {
         return;
      }
      for (int i = 0; i < COOLDOWN_DISPLAY_SLOTS; ++i) {
         player.m_21195_(AurolithMobEffects.getMoveCooldownEffect(i));
      }
   }

   /**
    * Slot i shows the i-th key's remaining ticks as a visible effect. Keys are read again through
    * getRemainingMoveCooldown, so one that expired in between leaves its slot empty.
    */
   private static void applyTechniqueDisplayedCooldownEffects(ServerPlayer player, List<String> winnerKeys) {
      if (player == null) {
         return;
      }
      clearTechniqueDisplayedCooldownEffects(player);
      if (winnerKeys.isEmpty()) {
         return;
      }
      int count = Math.min(winnerKeys.size(), COOLDOWN_DISPLAY_SLOTS);
      for (int i = 0; i < count; ++i) {
         int remaining = getRemainingMoveCooldown(player, winnerKeys.get(i));
         if (remaining > 0) {
            player.m_7292_(new MobEffectInstance(AurolithMobEffects.getMoveCooldownEffect(i), remaining, 0, false, true, false));
         }
      }
   }

   /**
    * Keeps only long entries still in the future, sorted soonest-ending first, and returns at most
    * 10. The result is a subList view of a fresh list.
    */
   private static List<String> resolveDisplayedCooldownMoveKeys(ServerPlayer player) {
      if (player == null) {
         return List.of();
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null || !root.m_128425_("MoveCooldowns", 10)) {
         return List.of();
      }

      CompoundTag cooldowns = root.m_128469_("MoveCooldowns");
      long gameTime = player.m_9236_().m_46467_();
      List<String> sortedKeys = new ArrayList<>();
      for (String key : cooldowns.m_128431_()) {
         if (!cooldowns.m_128425_(key, 4)) {
            continue;
         }
         long remaining = cooldowns.m_128454_(key) - gameTime;
         if (remaining > 0) {
            sortedKeys.add(key);
         }
      }

      sortedKeys.sort(Comparator.comparingLong(key -> cooldowns.m_128454_(key) - gameTime));
      return sortedKeys.subList(0, Math.min(sortedKeys.size(), COOLDOWN_DISPLAY_SLOTS));
   }

   /**
    * Creative players never see cooldown slots.
    */
   private static void updateDisplayedMoveCooldownEffect(ServerPlayer player) {
      if (player == null) {
         return;
      }

      if (player.m_7500_()) {
         clearTechniqueDisplayedCooldownEffects(player);
         return;
      }

      List<String> winnerKeys = resolveDisplayedCooldownMoveKeys(player);
      applyTechniqueDisplayedCooldownEffects(player, winnerKeys);
   }

   /**
    * Reads the stored global end tick, deleting it once passed.
    */
   private static int getRemainingLegacyGlobalCooldownTicks(ServerPlayer player) {
      CompoundTag root = getExistingRootData(player);
      if (root == null || !root.m_128425_("GlobalCooldownUntil", 4)) {
         return 0;
      }

      long remaining = root.m_128454_("GlobalCooldownUntil") - player.m_9236_().m_46467_();
      if (remaining <= 0L) {
         root.m_128473_("GlobalCooldownUntil");
         clearRootIfEmpty(player, root);
         return 0;
      }
      return (int)remaining;
   }

   /**
    * Creates the root on demand; use getExistingRootData when only reading.
    */
   private static CompoundTag getRootData(ServerPlayer player) {
      CompoundTag persistentData = player.getPersistentData();
      if (!persistentData.m_128425_("jujutsucraft_aurelionite:separate_move_cooldowns", 10)) {
         persistentData.m_128365_("jujutsucraft_aurelionite:separate_move_cooldowns", new CompoundTag());
      }
      return persistentData.m_128469_("jujutsucraft_aurelionite:separate_move_cooldowns");
   }

   /** Full cooldown stored for the currently tracked move. */
   public static int getActiveMoveFullCooldownTicks(ServerPlayer player) {
      if (player == null) {
         return 0;
      }
      CompoundTag root = getExistingRootData(player);
      if (root == null) {
         return 0;
      }
      // An absent key reads as 0, so 0 means no tracked move.
      return root.m_128451_("ActiveCooldown");
   }

   private static CompoundTag getExistingRootData(ServerPlayer player) {
      if (player == null) {
         return null;
      }
      CompoundTag persistentData = player.getPersistentData();
      if (!persistentData.m_128425_("jujutsucraft_aurelionite:separate_move_cooldowns", 10)) {
         return null;
      }
      return persistentData.m_128469_("jujutsucraft_aurelionite:separate_move_cooldowns");
   }

   /**
    * Creates the move map on demand inside the root.
    */
   private static CompoundTag getMoveCooldownData(CompoundTag root) {
      if (!root.m_128425_("MoveCooldowns", 10)) {
         root.m_128365_("MoveCooldowns", new CompoundTag());
      }
      return root.m_128469_("MoveCooldowns");
   }

   /**
    * Removes all three Active* keys together so they never describe half a move.
    */
   private static void clearActiveMove(CompoundTag root) {
      root.m_128473_("ActiveMove");
      root.m_128473_("ActiveCooldown");
      root.m_128473_("ActiveDelayedStart");
   }

   /**
    * Starts the deferred cooldown only when one is pending and PRESS_Z has been released; the move
    * itself stays tracked.
    */
   private static void startDelayedCooldownIfReleased(ServerPlayer player, CompoundTag root) {
      if (root == null || !root.m_128471_("ActiveDelayedStart") || player.getPersistentData().m_128471_("PRESS_Z")) {
         return;
      }
      String moveKey = root.m_128461_("ActiveMove");
      int fullCooldown = root.m_128451_("ActiveCooldown");
      startDelayedCooldownNow(player, root, moveKey, fullCooldown);
      syncCyclerCooldownSnapshot(player, true);
   }

   private static void startDelayedCooldownNow(ServerPlayer player, CompoundTag root, String moveKey, int fullCooldownTicks) {
      // Invalid input or creative mode still clears the delayed flag, so the same deferred start
      // is not attempted again.
      if (player == null || root == null || moveKey == null || moveKey.isBlank() || player.m_7500_()) {
         if (root != null) {
            root.m_128379_("ActiveDelayedStart", false);
         }
         return;
      }
      // A non-positive duration is raised to 1 tick.
      if (fullCooldownTicks <= 0) {
         fullCooldownTicks = 1;
      }
      // The global cooldown is derived from the full duration here with no exclusion list check.
      int globalCooldownTicks = computeGlobalCooldownTicks(player, moveKey, fullCooldownTicks);
      if (globalCooldownTicks > 0) {
         applyGlobalCooldown(player, globalCooldownTicks);
      }

      // The move cooldown runs for the given full cooldown, starting now.
      long endsAt = player.m_9236_().m_46467_() + (long)fullCooldownTicks;
      getMoveCooldownData(root).m_128356_(moveKey, endsAt);
      root.m_128379_("ActiveDelayedStart", false);
      updateDisplayedMoveCooldownEffect(player);
   }

   /**
    * Deletes entries that are passed or not long tags and removes an emptied map; returns whether
    * any entry was removed.
    */
   private static boolean pruneExpiredMoveCooldowns(ServerPlayer player, CompoundTag root) {
      if (player == null || root == null || !root.m_128425_("MoveCooldowns", 10)) {
         return false;
      }
      CompoundTag moveCooldowns = root.m_128469_("MoveCooldowns");
      if (moveCooldowns.m_128431_().isEmpty()) {
         root.m_128473_("MoveCooldowns");
         return false;
      }
      long gameTime = player.m_9236_().m_46467_();
      boolean changed = false;
      // Iterating over a copy of the key set allows removal inside the loop.
      for (String moveKey : new ArrayList<>(moveCooldowns.m_128431_())) {
         if (!moveCooldowns.m_128425_(moveKey, 4) || moveCooldowns.m_128454_(moveKey) <= gameTime) {
            moveCooldowns.m_128473_(moveKey);
            changed = true;
         }
      }
      if (moveCooldowns.m_128431_().isEmpty()) {
         root.m_128473_("MoveCooldowns");
      }
      return changed;
   }

   /**
    * Drops the stored global end; if an amplifier-0 UNSTABLE effect mirrored it, that effect is
    * removed as well.
    */
   private static void clearLegacyAddonGlobalCooldown(ServerPlayer player, CompoundTag root) {
      if (player == null || root == null || !root.m_128425_("GlobalCooldownUntil", 4)) {
         return;
      }
      if (isAddonManagedGlobalCooldownUnstable(player)) {
         player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
      }
      root.m_128473_("GlobalCooldownUntil");
   }

   /**
    * Type 99 matches any numeric tag and type 1 a byte. LastSnapshotSyncTick is not listed, so a
    * root holding only it counts as empty.
    */
   private static boolean hasPersistentManagedState(CompoundTag root) {
      if (root == null) {
         return false;
      }
      if (root.m_128425_("ActiveMove", 8)
         || root.m_128425_("ActiveCooldown", 99)
         || root.m_128425_("ActiveDelayedStart", 1)
         || root.m_128425_("PhysicalCooldownUntil", 4)
         || root.m_128425_("ActiveNativePhysicalMove", 8)
         || root.m_128425_("NativePhysicalStartTick", 4)
         || root.m_128425_("NativePhysicalExpectedSkill", 99)
         || root.m_128425_("PendingNativeMove", 8)
         || root.m_128425_("PendingNativeCooldownMultiplier", 99)
         || root.m_128425_("GlobalCooldownUntil", 4)
         || root.m_128425_(COMBAT_ENDLAG_UNTIL_KEY, 4)) {
         return true;
      }
      return root.m_128425_("MoveCooldowns", 10) && !root.m_128469_("MoveCooldowns").m_128431_().isEmpty();
   }

   /**
    * Deletes the whole root when no tracked key remains.
    */
   private static void clearRootIfEmpty(ServerPlayer player, CompoundTag root) {
      if (player == null || root == null || hasPersistentManagedState(root)) {
         return;
      }
      player.getPersistentData().m_128473_("jujutsucraft_aurelionite:separate_move_cooldowns");
   }

   /**
    * Creates the root if absent and records the sync tick; all shown calls pass force=true, so the
    * 10-tick throttle applies only to non-forced calls.
    */
   private static void syncCyclerCooldownSnapshot(ServerPlayer player, boolean force) {
      if (player == null) {
         return;
      }
      CompoundTag root = getRootData(player);
      long gameTime = player.m_9236_().m_46467_();
      if (!force && gameTime - root.m_128454_("LastSnapshotSyncTick") < 10L) {
         return;
      }
      root.m_128356_("LastSnapshotSyncTick", gameTime);
      CyclerCustomizationService.syncToPlayer(player, false);
   }

   /**
    * Overwrites the physical end tick rather than keeping the later one; creative players and
    * non-positive durations record nothing.
    */
   private static void recordPhysicalCooldown(ServerPlayer player, int cooldownTicks) {
      if (player == null || cooldownTicks <= 0 || player.m_7500_()) {
         return;
      }
      CompoundTag root = getRootData(player);
      root.m_128356_("PhysicalCooldownUntil", player.m_9236_().m_46467_() + (long)cooldownTicks);
      syncCyclerCooldownSnapshot(player, true);
   }

   /**
    * Starts a cooldown at once: a global cooldown unless excluded, then an end tick of now plus
    * the full duration, then the tracked move is cleared, since its cooldown is now running.
    */
   private static void recordImmediateTechniqueMoveStart(ServerPlayer player, String moveKey, int fullCooldownTicks) {
      if (player == null || moveKey == null || moveKey.isBlank() || fullCooldownTicks <= 0 || player.m_7500_()) {
         return;
      }
      CompoundTag root = getRootData(player);
      if (!GLOBAL_COOLDOWN_EXCLUSIONS.contains(moveKey)) {
         int globalCooldownTicks = computeGlobalCooldownTicks(player, moveKey, fullCooldownTicks);
         if (globalCooldownTicks > 0) {
            applyGlobalCooldown(player, globalCooldownTicks);
         }
      }

      long endsAt = player.m_9236_().m_46467_() + (long)fullCooldownTicks;
      getMoveCooldownData(root).m_128356_(moveKey, endsAt);
      clearActiveMove(root);
      updateDisplayedMoveCooldownEffect(player);
      clearRootIfEmpty(player, root);
   }

   /**
    * Captures an effect's settings, so runPhysicalStartCheck can put the effect back exactly as it
    * was.
    */
   private record EffectSnapshot(int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
      private static EffectSnapshot capture(MobEffectInstance instance) {
         if (instance == null) {
            return null;
         }
         return new EffectSnapshot(instance.m_19557_(), instance.m_19564_(), instance.m_19571_(), instance.m_19572_(), instance.m_19575_());
      }

      private static void restore(ServerPlayer player, MobEffect effect, EffectSnapshot snapshot) {
         if (player == null || effect == null) {
            return;
         }
         // A null snapshot means no effect was present before, so any current one is removed.
         if (snapshot == null) {
            player.m_21195_(effect);
            return;
         }
         player.m_7292_(new MobEffectInstance(effect, snapshot.duration, snapshot.amplifier, snapshot.ambient, snapshot.visible, snapshot.showIcon));
      }
   }
}

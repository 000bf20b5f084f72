/*
 * Runs player-cast generic barriers as hidden, tagged armor stands that act as domain casters, and
 * drives each one through a phase machine kept in the stand's persistent data: charging, then
 * building, then active, then breaking. A hotkey press spawns the stand and stores its UUID on the
 * player. The player tick then finds the stand through that UUID and advances it one step per
 * tick. The server tick advances only ownerless stands flagged to persist offline. Building runs
 * the domain battle procedure with GENERIC_BARRIER_BUILD set, tags the resulting barrier blocks
 * with the stand's UUID and records their positions. Upkeep drains the owner's curse energy, and
 * collapse restores blocks, releases chunk loading and discards the stand.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.geto.GetoExtractionService;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeJjcSyncService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.BreakDomainProcedure;
import net.mcreator.jujutsucraft.procedures.ChangeCurseEnergyProcedure;
import net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure;
import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GenericBarrierService {

	/**
	 * NBT keys. CASTER_UUID_KEY and the three CANCEL_* keys are written on the player. The
	 * CHARGE_*, OWNER, PHASE, TIMER, REMAINING, DRAIN_TIMER, CLEANUP and offline-persist keys are
	 * written on the caster stand.
	 */
	private static final String CASTER_UUID_KEY = "jujutsucraft_aurelionite:generic_barrier_caster_uuid";
	private static final String CHARGE_REQUIRE_HOLD_KEY = "jujutsucraft_aurelionite:generic_barrier_charge_require_hold";
	private static final String CHARGE_HELD_KEY = "jujutsucraft_aurelionite:generic_barrier_charge_held";
	private static final String CANCEL_HELD_KEY = "jujutsucraft_aurelionite:generic_barrier_cancel_held";
	private static final String CANCEL_AUTO_KEY = "jujutsucraft_aurelionite:generic_barrier_cancel_auto";
	private static final String CANCEL_HOLD_TICKS_KEY = "jujutsucraft_aurelionite:generic_barrier_cancel_hold_ticks";
	private static final String OWNER_UUID_KEY = "jujutsucraft_aurelionite:generic_barrier_owner_uuid";
	/**
	 * Boolean copied onto the stand from the owner's entity tag OFFLINE_BARRIER_PERSIST_TAG, so
	 * the stand can still be checked after its owner has left.
	 */
	public static final String OFFLINE_BARRIER_PERSIST_KEY = "jujutsucraft_aurelionite:barrier_offline_persist";
	public static final String OFFLINE_BARRIER_PERSIST_TAG = "aurolith_keep_barriers_offline";
	private static final String CLEANUP_BLOCKS_KEY = "jujutsucraft_aurelionite:generic_barrier_cleanup_blocks";
	private static final String PHASE_KEY = "jujutsucraft_aurelionite:generic_barrier_phase";
	private static final String TIMER_KEY = "jujutsucraft_aurelionite:generic_barrier_timer";
	private static final String REMAINING_KEY = "jujutsucraft_aurelionite:generic_barrier_remaining";
	private static final String DRAIN_TIMER_KEY = "jujutsucraft_aurelionite:generic_barrier_drain_timer";
	/**
	 * Entity tag that marks a stand as a generic barrier caster. Owner lookups also require
	 * OWNER_UUID_KEY to match.
	 */
	private static final String GENERIC_BARRIER_TAG = "aurolith_generic_barrier_caster";
	/**
	 * A missing phase key reads as 0, which matches none of these values. tickCaster then does
	 * nothing, and isCountedGenericBarrierPhase does not count the stand.
	 */
	private static final int PHASE_CHARGING = 1;
	private static final int PHASE_BUILDING = 2;
	private static final int PHASE_ACTIVE = 3;
	private static final int PHASE_BREAKING = 4;
	/**
	 * Shared by the charge hold and the cancel hold, and also sets how many boxes showHoldBar
	 * draws.
	 */
	private static final int HOLD_TICKS = 20;
	/**
	 * Breaking finishes after 80 ticks even if the domain entity is still present.
	 */
	private static final int BREAK_TIMEOUT_TICKS = 80;
	private static final int DRAIN_INTERVAL_TICKS = 20;
	/**
	 * 20 * 60 = 1200 ticks of active time, counted down in tickActive.
	 */
	private static final int ACTIVE_DURATION_TICKS = 20 * 60;
	/**
	 * Written as skill_domain unless the owner has a sure-hit override.
	 */
	private static final double GENERIC_BARRIER_STYLE = 44.0D;
	private static final double STARTUP_COST = 100.0D;
	/**
	 * Used as the amount per drain interval; tickBarrierDrain spreads it over
	 * DRAIN_INTERVAL_TICKS, so 1.0 / 20 = 0.05 is charged each tick.
	 */
	private static final double DRAIN_PER_TICK = 1.0D;
	private static final double DOMAIN_SEARCH_PADDING = 8.0D;
	/**
	 * A domain-expansion effect counts as active only while its remaining duration is above this
	 * many ticks.
	 */
	private static final double DOMAIN_START_DURATION_THRESHOLD = 1000.0D;
	/**
	 * A stored domain center with every coordinate within this distance of zero is treated as
	 * never set.
	 */
	private static final double UNSET_DOMAIN_CENTER_EPSILON = 0.0001D;

	// Set while the domain battle procedure runs on behalf of a generic barrier build step.
	public static final ThreadLocal<Boolean> GENERIC_BARRIER_BUILD = ThreadLocal.withInitial(() -> false);

	private GenericBarrierService() {
	}

	public static boolean isGenericBarrierCaster(Entity entity) {
		return entity instanceof ArmorStand stand && stand.m_19880_().contains(GENERIC_BARRIER_TAG);
	}

	/**
	 * Reads the center that initializeBarrierHookState stored. A caster without these keys reads
	 * back (0, 0, 0).
	 */
	public static Vec3 getBarrierCenter(LivingEntity caster) {
		return new Vec3(caster.getPersistentData().m_128459_("x_pos_doma"), caster.getPersistentData().m_128459_("y_pos_doma"),
				caster.getPersistentData().m_128459_("z_pos_doma"));
	}

	/**
	 * True only from building onward, because a charging stand has placed no blocks yet.
	 */
	public static boolean hasConstructedBarrierVolume(LivingEntity caster) {
		if (!isGenericBarrierCaster(caster)) {
			return false;
		}

		int phase = caster.getPersistentData().m_128451_(PHASE_KEY);
		return phase == PHASE_BUILDING || phase == PHASE_ACTIVE || phase == PHASE_BREAKING;
	}

	/**
	 * Shrinks the radius by 0.85 so positions on the shell itself do not count. Example: radius 16
	 * gives a strict radius of 15.15, and a point counts only if its squared distance is below
	 * 229.52. The radius never goes below 0.75.
	 */
	public static boolean isInsideGenericBarrier(LivingEntity caster, Vec3 position) {
		if (caster == null || position == null) {
			return false;
		}

		double radius = Math.max(getBarrierRadius(caster.m_9236_()), 0.75D);
		double strictRadius = Math.max(radius - 0.85D, 0.0D);
		return position.m_82557_(getBarrierCenter(caster)) < strictRadius * strictRadius;
	}

	/**
	 * Takes the radius from the caster's current level rather than from any value stored at cast
	 * time.
	 */
	public static boolean allowsNestedConstructPlacement(LivingEntity barrierCaster, BlockPos pos) {
		if (barrierCaster == null || pos == null) {
			return false;
		}

		return allowsNestedConstructPlacement(
				getBarrierCenter(barrierCaster),
				Math.max(getBarrierRadius(barrierCaster.m_9236_()), 0.75D),
				pos);
	}

	/**
	 * Allows placement only when the block center lies within the sphere, and neither the block
	 * nor any of its six face neighbours is part of the barrier's shell or floor slab. So
	 * constructs keep at least one block of gap from the barrier structure.
	 */
	public static boolean allowsNestedConstructPlacement(Vec3 center, double radius, BlockPos pos) {
		if (center == null || pos == null) {
			return false;
		}
		if (!Vec3.m_82512_(pos).m_82509_(center, radius)) {
			return false;
		}
		if (isGenericBarrierStructuralBlock(center, radius, pos)) {
			return false;
		}

		for (Direction direction : Direction.values()) {
			if (isGenericBarrierStructuralBlock(center, radius, pos.m_121945_(direction))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the world-wide domain expansion radius. The height radius and default diameter below
	 * are derived from this same value.
	 */
	public static double getBarrierRadius(LevelAccessor level) {
		return JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
	}

	public static double getBarrierHeightRadius(LevelAccessor level) {
		return getBarrierRadius(level);
	}

	public static double getDefaultBarrierDiameter(LevelAccessor level) {
		return getBarrierRadius(level) * 2.0D;
	}

	/**
	 * Rounds each coordinate to the nearest block; a null center falls back to the origin.
	 * Example: (10.5, 64.4, -3.6) becomes (11, 64, -4).
	 */
	public static BlockPos getGenericBarrierGridOrigin(Vec3 center) {
		if (center == null) {
			return BlockPos.f_121853_;
		}

		return BlockPos.m_274561_(Math.round(center.f_82479_), Math.round(center.f_82480_), Math.round(center.f_82481_));
	}

	/**
	 * Always returns 1.0; the level argument is not read.
	 */
	public static double getBarrierCostMultiplier(LevelAccessor level) {
		return 1.0D;
	}

	public static int getBarrierHoldTicks() {
		return HOLD_TICKS;
	}

	public static int getBarrierDrainIntervalTicks() {
		return DRAIN_INTERVAL_TICKS;
	}

	/**
	 * A negative multiplier is clamped to 0, which makes the cost 0, and tryConsumeCurseEnergy
	 * treats that as free.
	 */
	public static double getBarrierStartupCost(LevelAccessor level, double multiplier) {
		return STARTUP_COST * Math.max(multiplier, 0.0D);
	}

	public static double getBarrierUpkeepAmount(LevelAccessor level, double multiplier) {
		return DRAIN_PER_TICK * Math.max(multiplier, 0.0D);
	}

	public static ServerPlayer resolveBarrierOwner(LivingEntity caster) {
		if (caster instanceof ArmorStand stand) {
			return resolveOwner(stand);
		}

		return null;
	}

	/**
	 * Scans every entity that each server level holds. It counts stands that carry the tag, have
	 * this player's UUID as owner and are in one of the four phases.
	 */
	public static int countOwnedGenericBarrierCasters(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) {
			return 0;
		}

		String ownerId = player.m_20148_().toString();
		int count = 0;
		for (ServerLevel level : player.m_20194_().m_129785_()) {
			for (Entity entity : level.m_8583_()) {
				if (!(entity instanceof ArmorStand stand)) {
					continue;
				}
				if (!stand.m_19880_().contains(GENERIC_BARRIER_TAG)) {
					continue;
				}
				if (!ownerId.equals(stand.getPersistentData().m_128461_(OWNER_UUID_KEY))) {
					continue;
				}
				if (!isCountedGenericBarrierPhase(stand.getPersistentData().m_128451_(PHASE_KEY))) {
					continue;
				}

				count++;
			}
		}
		return count;
	}

	public static boolean hasOfflineBarrierPersistenceTag(ServerPlayer player) {
		return player != null && player.m_19880_().contains(OFFLINE_BARRIER_PERSIST_TAG);
	}

	/**
	 * Writes false when the owner is null, so a stand whose owner cannot be resolved loses its
	 * offline persistence.
	 */
	public static void syncOfflineBarrierPersistence(LivingEntity caster, ServerPlayer owner) {
		if (caster == null) {
			return;
		}

		caster.getPersistentData().m_128379_(OFFLINE_BARRIER_PERSIST_KEY, hasOfflineBarrierPersistenceTag(owner));
	}

	public static boolean allowsOfflineBarrierPersistence(LivingEntity caster) {
		return caster != null && caster.getPersistentData().m_128471_(OFFLINE_BARRIER_PERSIST_KEY);
	}

	/**
	 * Goes through beginBreaking so a built barrier plays its break hook, while a charging one is
	 * removed at once. The owner's cancel counter is then cleared.
	 */
	public static void forceCollapseBarrier(LivingEntity caster) {
		if (!(caster instanceof ArmorStand stand)) {
			return;
		}

		beginBreaking(stand);
		ServerPlayer owner = resolveOwner(stand);
		if (owner != null) {
			resetCancelHold(owner, null);
		}
	}

	/**
	 * Handles both held state and fresh presses for the generic barrier key. An existing stand
	 * consumes the input. Otherwise only a press (not a hold) can start a new barrier, after these
	 * checks in order: skill unlock, not inside an active domain, no restricted zone, a free
	 * barrier slot, and enough startup energy.
	 */
	public static void handleHotkey(ServerPlayer player, boolean held, boolean pressed) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		// Bound hotkeys from the barrier control service take priority and stop all generic
		// handling.
		if (BarrierControlService.handleBoundGenericHotkey(player, held, pressed)) {
			return;
		}

		ArmorStand existingCaster = findOwnedCaster(player);
		if (existingCaster != null) {
			int phase = existingCaster.getPersistentData().m_128451_(PHASE_KEY);
			// While charging, the held flag is what keeps the charge going; tickCharging aborts
			// the barrier on the first tick the key is not held.
			if (phase == PHASE_CHARGING) {
				setChargeHeld(existingCaster, held);
			} else if (phase == PHASE_BREAKING) {
				resetCancelHold(player, existingCaster);
			} else {
				setCancelHeld(player, held);
				if (!held) {
					resetCancelHold(player, existingCaster);
				}
			}
			return;
		}

		// No stand exists, so any leftover cancel state from an earlier barrier is cleared before
		// a new cast is considered.
		setCancelHeld(player, false);
		setCancelAuto(player, false);
		resetCancelHold(player, null);
		if (!pressed) {
			return;
		}
		if (!hasBarrierUnlock(player)) {
			player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_locked"), true);
			return;
		}
		if (isInsideActiveDomain(player)) {
			player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_domain_blocked"), true);
			return;
		}

		// The center is placed half a radius in front of the player, and restricted zones are
		// checked against that center, not the player's position.
		Vec3 center = resolveDefaultBarrierCenter(player);
		BarrierZoneSavedData.Zone blockedZone = BarrierZoneSavedData.getBlockingZone(level, center, getBarrierRadius(level), getBarrierHeightRadius(level));
		if (blockedZone != null) {
			player.m_5661_(Component.m_237113_("Barrier blocked by restricted zone: " + blockedZone.name()), true);
			return;
		}
		if (!BarrierControlService.canCreateAnotherBarrier(player)) {
			return;
		}
		// Startup energy is taken before the stand is spawned.
		if (!tryConsumeCurseEnergy(player, getBarrierStartupCost(level, getBarrierCostMultiplier(level)))) {
			player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_no_ce"), true);
			return;
		}

		ArmorStand caster = createBarrierCaster(level, player, GENERIC_BARRIER_TAG, OWNER_UUID_KEY);
		if (caster == null) {
			return;
		}
		Vec3 source = player.m_20182_();
		initializeCaster(caster, player, center, source);
		// The cast starts with the key down, so held is set to true here; a release before
		// charging finishes clears it, and the next tick aborts.
		caster.getPersistentData().m_128379_(CHARGE_REQUIRE_HOLD_KEY, true);
		caster.getPersistentData().m_128379_(CHARGE_HELD_KEY, true);
		// The stand is spawned, then chunk loading is set up, then its UUID is stored on the
		// player; findOwnedCaster relies on that UUID every tick.
		level.m_7967_(caster);
		BarrierChunkLoadingService.syncBarrierChunks(caster, getBarrierRadius(level));
		player.getPersistentData().m_128362_(CASTER_UUID_KEY, caster.m_20148_());
	}

	/**
	 * Runs once per server player at the end of each tick. When no stand is found, leftover state
	 * is cleared. A completed cancel hold returns before tickCaster, so a stand that just began
	 * breaking is not ticked again in the same tick. Offline persistence is re-synced each tick,
	 * so adding or removing the player's tag takes effect while the barrier runs.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		ArmorStand caster = findOwnedCaster(player);
		if (caster == null) {
			resetCancelHold(player, null);
			clearPlayerCaster(player);
			return;
		}
		if (tickCancelHold(player, caster)) {
			return;
		}
		syncOfflineBarrierPersistence(caster, player);
		tickCaster(player, caster);
	}

	/**
	 * Advances only stands flagged for offline persistence whose owner is not online. Matches are
	 * collected first and ticked afterwards, so any stand discarded by a collapse is removed
	 * outside the loop over each level's entities.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return;
		}

		List<ArmorStand> offlineCasters = new ArrayList<>();
		for (ServerLevel level : server.m_129785_()) {
			for (Entity entity : level.m_8583_()) {
				if (!(entity instanceof ArmorStand caster)) {
					continue;
				}
				if (!caster.m_19880_().contains(GENERIC_BARRIER_TAG)) {
					continue;
				}
				if (!allowsOfflineBarrierPersistence(caster)) {
					continue;
				}
				if (resolveOwner(caster) != null) {
					continue;
				}

				offlineCasters.add(caster);
			}
		}
		for (ArmorStand caster : offlineCasters) {
			tickOfflineCaster(caster);
		}
	}

	/**
	 * Logout collapses the player's barriers unless they carry the offline-persistence tag and the
	 * barrier is active or breaking.
	 */
	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cleanupOwnedBarriersForDisconnect(player);
		}
	}

	/**
	 * The same cleanup on login collapses any non-persisted leftovers. A preserved barrier keeps
	 * CASTER_UUID_KEY, so the player tick takes control of it again.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cleanupOwnedBarriersForDisconnect(player);
		}
	}

	/**
	 * Cancel state is dropped on both the old and the new player entity. The caster UUID is
	 * carried over so a respawned player keeps control of the running barrier.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		clearCancelState(event.getOriginal());
		clearCancelState(event.getEntity());
		if (event.getOriginal().getPersistentData().m_128403_(CASTER_UUID_KEY)) {
			event.getEntity().getPersistentData().m_128362_(CASTER_UUID_KEY, event.getOriginal().getPersistentData().m_128342_(CASTER_UUID_KEY));
		}
	}

	/**
	 * Domain overlap and restricted-zone checks run before the phase dispatch, so they can end a
	 * barrier in any phase. Chunk loading is refreshed every tick.
	 */
	private static void tickCaster(ServerPlayer player, ArmorStand caster) {
		BarrierChunkLoadingService.syncBarrierChunks(caster, getBarrierRadius(caster.m_9236_()));
		if (overlapsActiveDomain(caster, getBarrierRadius(caster.m_9236_()))) {
			beginBreaking(caster);
			resetCancelHold(player, null);
			return;
		}
		BarrierZoneSavedData.Zone blockedZone = BarrierZoneSavedData.getBlockingZone((ServerLevel) caster.m_9236_(), getBarrierCenter(caster), getBarrierRadius(caster.m_9236_()), getBarrierHeightRadius(caster.m_9236_()));
		if (blockedZone != null) {
			beginBreaking(caster);
			resetCancelHold(player, null);
			player.m_5661_(Component.m_237113_("Barrier collapsed inside restricted zone: " + blockedZone.name()), true);
			return;
		}

		int phase = caster.getPersistentData().m_128451_(PHASE_KEY);
		if (phase == PHASE_CHARGING) {
			tickCharging(player, caster);
		} else if (phase == PHASE_BUILDING) {
			tickBuilding(caster);
		} else if (phase == PHASE_ACTIVE) {
			tickActive(caster);
		} else if (phase == PHASE_BREAKING) {
			tickBreaking(caster);
		}
	}

	/**
	 * Returns true only on the tick the hold completes and breaking begins. Charging and breaking
	 * barriers never count up. Example: holding from building, the counter reaches 20 on the
	 * twentieth tick, and the barrier starts to break.
	 */
	private static boolean tickCancelHold(ServerPlayer player, ArmorStand caster) {
		int phase = caster.getPersistentData().m_128451_(PHASE_KEY);
		if (phase == PHASE_CHARGING || phase == PHASE_BREAKING) {
			resetCancelHold(player, caster);
			return false;
		}
		if (!isCancelHeld(player)) {
			resetCancelHold(player, caster);
			return false;
		}

		int timer = player.getPersistentData().m_128451_(CANCEL_HOLD_TICKS_KEY) + 1;
		player.getPersistentData().m_128405_(CANCEL_HOLD_TICKS_KEY, timer);
		showCancelBar(player, timer);
		if (timer < HOLD_TICKS) {
			return false;
		}

		beginBreaking(caster);
		resetCancelHold(player, null);
		return true;
	}

	/**
	 * Releasing the key during charging calls beginBreaking, which removes a charging stand at
	 * once because no domain entity exists yet. After 20 held ticks the stand moves to building
	 * with its timer reset, and the charge flags are removed.
	 */
	private static void tickCharging(ServerPlayer player, ArmorStand caster) {
		if (caster.getPersistentData().m_128471_(CHARGE_REQUIRE_HOLD_KEY) && !caster.getPersistentData().m_128471_(CHARGE_HELD_KEY)) {
			beginBreaking(caster);
			resetCancelHold(player, null);
			return;
		}

		int timer = caster.getPersistentData().m_128451_(TIMER_KEY) + 1;
		caster.getPersistentData().m_128405_(TIMER_KEY, timer);
		showBarrierChargeBar(player, timer);
		if (timer < HOLD_TICKS) {
			return;
		}

		clearBarrierActionbar(player);
		caster.getPersistentData().m_128405_(PHASE_KEY, PHASE_BUILDING);
		caster.getPersistentData().m_128405_(TIMER_KEY, 0);
		caster.getPersistentData().m_128473_(CHARGE_REQUIRE_HOLD_KEY);
		caster.getPersistentData().m_128473_(CHARGE_HELD_KEY);
	}

	/**
	 * Each tick: charge upkeep, advance one build step, push the owner out of the forming walls,
	 * and tag new blocks. A failed drain, for example because the owner is offline or short of
	 * energy, starts breaking. Reaching getBuildTicks steps switches the stand to active with the
	 * full 1200-tick duration.
	 */
	private static void tickBuilding(ArmorStand caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		ServerPlayer owner = resolveOwner(caster);
		if (!tickBarrierDrain(caster, owner, DRAIN_TIMER_KEY, DRAIN_INTERVAL_TICKS, getBarrierUpkeepAmount(level, getBarrierCostMultiplier(level)))) {
			beginBreaking(caster);
			return;
		}

		int buildStep = (int) advanceBarrierBuildStep(level, caster);
		keepOwnerClearOfFormingBarrier(resolveOwner(caster), caster);
		maybeTagBarrierBlocks(level, caster, buildStep);

		if (buildStep >= getBuildTicks(level)) {
			caster.getPersistentData().m_128405_(PHASE_KEY, PHASE_ACTIVE);
			caster.getPersistentData().m_128405_(REMAINING_KEY, ACTIVE_DURATION_TICKS);
		}
	}

	/**
	 * Upkeep is charged before the domain entity's short effect is renewed, so a failed drain
	 * stops the renewal. REMAINING starts at 1200 and breaking begins on the tick it would reach
	 * 0, which is the 1200th active tick.
	 */
	private static void tickActive(ArmorStand caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		ServerPlayer owner = resolveOwner(caster);
		if (!tickBarrierDrain(caster, owner, DRAIN_TIMER_KEY, DRAIN_INTERVAL_TICKS, getBarrierUpkeepAmount(level, getBarrierCostMultiplier(level)))) {
			beginBreaking(caster);
			return;
		}
		sustainBarrierDomainEntity(level, caster);

		int remaining = caster.getPersistentData().m_128451_(REMAINING_KEY) - 1;
		if (remaining <= 0) {
			beginBreaking(caster);
			return;
		}

		caster.getPersistentData().m_128405_(REMAINING_KEY, remaining);
	}

	/**
	 * With no owner online, no upkeep is charged and REMAINING is not counted down, so an active
	 * barrier lasts until a domain overlap or a restricted zone ends it. Breaking stands finish
	 * normally. Charging and building stands collapse immediately.
	 */
	private static void tickOfflineCaster(ArmorStand caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			forceCollapseBarrierNow(caster);
			return;
		}

		BarrierChunkLoadingService.syncBarrierChunks(caster, getBarrierRadius(level));
		int phase = caster.getPersistentData().m_128451_(PHASE_KEY);
		if (phase == PHASE_ACTIVE) {
			if (overlapsActiveDomain(caster, getBarrierRadius(caster.m_9236_()))) {
				beginBreaking(caster);
				return;
			}
			BarrierZoneSavedData.Zone blockedZone = BarrierZoneSavedData.getBlockingZone(level, getBarrierCenter(caster), getBarrierRadius(caster.m_9236_()), getBarrierHeightRadius(caster.m_9236_()));
			if (blockedZone != null) {
				beginBreaking(caster);
				return;
			}
			sustainBarrierDomainEntity(level, caster);
			return;
		}
		if (phase == PHASE_BREAKING) {
			tickBreaking(caster);
			return;
		}

		forceCollapseBarrierNow(caster);
	}

	/**
	 * Collapse completes once the domain entity has gone, or after BREAK_TIMEOUT_TICKS ticks of
	 * breaking, whichever comes first.
	 */
	private static void tickBreaking(ArmorStand caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			finalizeBarrierCollapse(caster);
			return;
		}

		int timer = caster.getPersistentData().m_128451_(TIMER_KEY) + 1;
		caster.getPersistentData().m_128405_(TIMER_KEY, timer);
		if (!hasBarrierDomainEntity(level, caster) || timer >= BREAK_TIMEOUT_TICKS) {
			finalizeBarrierCollapse(caster);
		}
	}

	/**
	 * Requires the skill-tree game rule, plus any one of three unlock sources: the synced
	 * simple-barrier unlock, or a stored level above 0 in either node.
	 */
	public static boolean hasBarrierUnlock(ServerPlayer player) {
		return AurolithGameRules.enableSkillTree(player.m_9236_())
				&& (SkillTreeJjcSyncService.hasSimpleBarrierUnlock(player)
				|| SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER) > 0
				|| SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.VEILS) > 0);
	}

	/**
	 * Creates a stand that is invisible, invulnerable, gravity-free and silent, adds the given tag
	 * and stores the owner UUID under the given key. The stand is not added to the level here; the
	 * caller must spawn it after positioning it.
	 */
	public static ArmorStand createBarrierCaster(ServerLevel level, ServerPlayer owner, String casterTag, String ownerKey) {
		ArmorStand stand = EntityType.f_20529_.m_20615_(level);
		if (stand == null) {
			return null;
		}

		stand.m_6842_(true);
		stand.m_20331_(true);
		stand.m_20242_(true);
		stand.m_20225_(true);
		stand.m_20049_(casterTag);
		stand.getPersistentData().m_128359_(ownerKey, owner.m_20148_().toString());
		syncOfflineBarrierPersistence(stand, owner);
		return stand;
	}

	/**
	 * Puts the stand at the barrier center and resets the phase counters before the hook state is
	 * written. GetDomainBlockProcedure therefore sees the final position.
	 */
	private static void initializeCaster(ArmorStand caster, ServerPlayer owner, Vec3 center, Vec3 source) {
		caster.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
		caster.getPersistentData().m_128405_(PHASE_KEY, PHASE_CHARGING);
		caster.getPersistentData().m_128405_(TIMER_KEY, 0);
		caster.getPersistentData().m_128405_(REMAINING_KEY, 0);
		caster.getPersistentData().m_128405_(DRAIN_TIMER_KEY, 0);
		initializeBarrierHookState(caster, center, source, GENERIC_BARRIER_STYLE);
	}

	public static Vec3 resolveDefaultBarrierCenter(ServerPlayer player) {
		return resolveBarrierCenter(player);
	}

	/**
	 * Right is the horizontal forward rotated a quarter turn: facing +Z gives forward (0, 0, 1)
	 * and right (-1, 0, 0). When looking straight up or down, forward falls back to +Z. The
	 * offsets are applied on top of the default center.
	 */
	public static Vec3 resolveBarrierCenter(ServerPlayer player, double offsetRight, double offsetUp, double offsetForward) {
		Vec3 defaultCenter = resolveDefaultBarrierCenter(player);
		Vec3 forward = player.m_20154_();
		Vec3 horizontalForward = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
		if (horizontalForward.m_82556_() < 0.0001D) {
			horizontalForward = new Vec3(0.0D, 0.0D, 1.0D);
		} else {
			horizontalForward = horizontalForward.m_82541_();
		}
		Vec3 right = new Vec3(-horizontalForward.f_82481_, 0.0D, horizontalForward.f_82479_);
		return defaultCenter
				.m_82549_(right.m_82490_(offsetRight))
				.m_82520_(0.0D, offsetUp, 0.0D)
				.m_82549_(horizontalForward.m_82490_(offsetForward));
	}

	/**
	 * Writes the persistent keys that the domain procedures read. If the owner has a positive
	 * sure-hit technique stored, that value becomes skill_domain and one use is spent, from
	 * extraction first and otherwise from copy. A malformed owner UUID is ignored and the style
	 * value is used instead. The source position is rounded to whole blocks but stored as doubles.
	 */
	public static void initializeBarrierHookState(LivingEntity caster, Vec3 center, Vec3 source, double barrierStyle) {
		int surehitOverride = 0;
		if (caster instanceof ArmorStand stand) {
			String ownerId = stand.getPersistentData().m_128461_(OWNER_UUID_KEY);
			if (!ownerId.isEmpty() && stand.m_20194_() != null) {
				try {
					ServerPlayer owner = stand.m_20194_().m_6846_().m_11259_(UUID.fromString(ownerId));
					if (owner != null) {
						surehitOverride = owner.getPersistentData().m_128451_("aurolith:domain_surehit_tech");
						if (surehitOverride > 0) {
							if (GetoExtractionService.hasExtraction(owner, surehitOverride)) {
								GetoExtractionService.consumeExtractionUse(owner, surehitOverride);
							} else if (YutaCopyService.hasCopy(owner, surehitOverride)) {
								YutaCopyService.consumeCopyUse(owner, surehitOverride);
							}
						}
					}
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		double effectiveSkillDomain = surehitOverride > 0 ? (double) surehitOverride : barrierStyle;
		caster.getPersistentData().m_128347_("skill_domain", effectiveSkillDomain);
		caster.getPersistentData().m_128347_("select", 0.0D);
		caster.getPersistentData().m_128347_("cnt1", 0.0D);
		caster.getPersistentData().m_128347_("cnt2", 0.0D);
		caster.getPersistentData().m_128347_("cnt7", 1.0D);
		caster.getPersistentData().m_128379_("Failed", false);
		caster.getPersistentData().m_128379_("Cover", false);
		caster.getPersistentData().m_128347_("x_pos_doma", center.f_82479_);
		caster.getPersistentData().m_128347_("y_pos_doma", center.f_82480_);
		caster.getPersistentData().m_128347_("z_pos_doma", center.f_82481_);
		caster.getPersistentData().m_128347_("x_pos_doma2", Math.round(source.f_82479_));
		caster.getPersistentData().m_128347_("y_pos_doma2", Math.round(source.f_82480_));
		caster.getPersistentData().m_128347_("z_pos_doma2", Math.round(source.f_82481_));
		caster.getPersistentData().m_128359_("caster", caster.m_20148_().toString());
		GetDomainBlockProcedure.execute(caster);
	}

	/**
	 * Increments cnt1 before running the battle procedure, so the procedure sees the new step. The
	 * flag is removed in finally so an exception cannot leave it set on the server thread. Returns
	 * the new step number.
	 */
	public static double advanceBarrierBuildStep(ServerLevel level, LivingEntity caster) {
		double buildStep = caster.getPersistentData().m_128459_("cnt1") + 1.0D;
		caster.getPersistentData().m_128347_("cnt1", buildStep);
		GENERIC_BARRIER_BUILD.set(true);
		try {
			DomainExpansionBattleProcedure.execute(
					level,
					caster.getPersistentData().m_128459_("x_pos_doma"),
					caster.getPersistentData().m_128459_("y_pos_doma"),
					caster.getPersistentData().m_128459_("z_pos_doma"),
					caster);
		} finally {
			GENERIC_BARRIER_BUILD.remove();
		}
		sustainBarrierDomainEntity(level, caster);
		return buildStep;
	}

	/**
	 * Rescanning every tick would be costly, so tagging runs on step 1, on every fourth step and
	 * on every step at or past the final one. Example with 34 build ticks: steps 1, 4, 8, …, 32
	 * and 34.
	 */
	private static void maybeTagBarrierBlocks(ServerLevel level, LivingEntity caster, int buildStep) {
		if (buildStep <= 1) {
			tagBarrierBlocks(level, caster);
			return;
		}

		int targetTicks = getBuildTicks(level);
		if (buildStep >= targetTicks || buildStep % 4 == 0) {
			tagBarrierBlocks(level, caster);
		}
	}

	/**
	 * Adding 90 degrees to yaw turns it into the horizontal look direction, and the center is
	 * placed half a radius ahead with each coordinate rounded. Example: radius 16 and yaw 0 give
	 * cos 0 and sin 1, so the center is 8 blocks along +Z.
	 */
	private static Vec3 resolveBarrierCenter(ServerPlayer player) {
		double radius = JujutsucraftModVariables.MapVariables.get(player.m_9236_()).DomainExpansionRadius;
		double yaw = Math.toRadians(player.m_146908_() + 90.0F);
		double centerX = Math.round(player.m_20185_() + Math.cos(yaw) * radius * 0.5D);
		double centerY = Math.round(player.m_20186_());
		double centerZ = Math.round(player.m_20189_() + Math.sin(yaw) * radius * 0.5D);
		return new Vec3(centerX, centerY, centerZ);
	}

	public static void holdBarrierCasterStill(ServerPlayer player) {
		holdPlayerStill(player);
	}

	/**
	 * A player touching one of this stand's barrier blocks is pushed outside the sphere. Any other
	 * collision only lifts the player straight up, by at most 24 blocks.
	 */
	private static void keepOwnerClearOfFormingBarrier(ServerPlayer player, ArmorStand caster) {
		if (player == null || caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		if (isCollidingWithCasterBarrier(level, player, caster)) {
			movePlayerOutsideBarrier(level, player, caster);
			return;
		}

		if (!level.m_45756_(player, player.m_20191_())) {
			movePlayerUpToFreeSpace(level, player, player.m_20182_(), 24);
		}
	}

	/**
	 * Grows the player's box by 0.05 so blocks just touching it count. Only barrier blocks whose
	 * block entity carries this stand's UUID match.
	 */
	private static boolean isCollidingWithCasterBarrier(ServerLevel level, ServerPlayer player, ArmorStand caster) {
		AABB bounds = player.m_20191_().m_82400_(0.05D);
		int minX = Mth.m_14107_(bounds.f_82288_);
		int minY = Mth.m_14107_(bounds.f_82289_);
		int minZ = Mth.m_14107_(bounds.f_82290_);
		int maxX = Mth.m_14107_(bounds.f_82291_);
		int maxY = Mth.m_14107_(bounds.f_82292_);
		int maxZ = Mth.m_14107_(bounds.f_82293_);
		String casterId = caster.m_20148_().toString();

		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					if (!DomainBarrierUtil.isBarrier(level, pos)) {
						continue;
					}

					BlockEntity blockEntity = level.m_7702_(pos);
					if (blockEntity == null) {
						continue;
					}
					if (casterId.equals(blockEntity.getPersistentData().m_128461_("caster"))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Pushes the player horizontally away from the center to radius + 1.5, never lower than the
	 * center's height. If the player is exactly at the center, it uses the look direction, and
	 * then +X. Example: radius 16, center (0, 64, 0), player at (3, 70, 4) gives direction (0.6,
	 * 0, 0.8) and target (10.5, 70, 14).
	 */
	private static void movePlayerOutsideBarrier(ServerLevel level, ServerPlayer player, ArmorStand caster) {
		Vec3 center = getBarrierCenter(caster);
		Vec3 horizontal = player.m_20182_().m_82546_(center);
		horizontal = new Vec3(horizontal.f_82479_, 0.0D, horizontal.f_82481_);
		if (horizontal.m_82556_() < 0.0001D) {
			Vec3 look = player.m_20154_();
			horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
		}
		if (horizontal.m_82556_() < 0.0001D) {
			horizontal = new Vec3(1.0D, 0.0D, 0.0D);
		}
		horizontal = horizontal.m_82541_();

		double targetRadius = getBarrierRadius(level) + 1.5D;
		Vec3 destination = new Vec3(
				center.f_82479_ + horizontal.f_82479_ * targetRadius,
				Math.max(player.m_20186_(), center.f_82480_),
				center.f_82481_ + horizontal.f_82481_ * targetRadius);
		movePlayerUpToFreeSpace(level, player, destination, 24);
	}

	/**
	 * Tries the floored base height and then each block above it up to maxOffset, and teleports to
	 * the first height where the moved box is collision-free. Downward velocity is dropped and
	 * motion is flagged for syncing. If no height is free, the player stays where they are.
	 */
	private static void movePlayerUpToFreeSpace(ServerLevel level, ServerPlayer player, Vec3 base, int maxOffset) {
		if (player == null || base == null) {
			return;
		}

		Vec3 current = player.m_20182_();
		for (int offset = 0; offset <= Math.max(maxOffset, 0); offset++) {
			Vec3 candidate = new Vec3(base.f_82479_, Math.floor(base.f_82480_) + offset, base.f_82481_);
			AABB movedBox = player.m_20191_().m_82383_(candidate.m_82546_(current));
			if (!level.m_45756_(player, movedBox)) {
				continue;
			}

			player.f_8906_.m_9774_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_, player.m_146908_(), player.m_146909_());
			player.m_20334_(player.m_20184_().f_82479_, Math.max(player.m_20184_().f_82480_, 0.0D), player.m_20184_().f_82481_);
			player.f_19812_ = true;
			player.f_19864_ = true;
			return;
		}
	}

	/**
	 * Both effects last only 5 ticks, so the caller must repeat this each tick. Horizontal motion
	 * is zeroed, and only downward vertical motion is kept.
	 */
	private static void holdPlayerStill(ServerPlayer player) {
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 9, false, false));
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ATTACKING.get(), 5, 9, false, false));
		Vec3 movement = player.m_20184_();
		player.m_20334_(0.0D, Math.min(movement.f_82480_, 0.0D), 0.0D);
	}

	public static void showBarrierChargeBar(ServerPlayer player, int timer) {
		showChargeBar(player, timer);
	}

	public static void showBarrierCancelBar(ServerPlayer player, int timer) {
		showCancelBar(player, timer);
	}

	private static void showChargeBar(ServerPlayer player, int timer) {
		showHoldBar(player, timer, Component.m_237115_("jujutsu.message.long_press"));
	}

	private static void showCancelBar(ServerPlayer player, int timer) {
		showHoldBar(player, timer, Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_cancel_hold"));
	}

	/**
	 * Draws one box on each side per four remaining ticks, so the bar shrinks as the hold
	 * completes. With HOLD_TICKS 20: timer 1 gives round(4.75) = 5 boxes, timer 10 gives
	 * round(2.5) = 3, and timer 19 gives round(0.25) = 0. Timers past 20 are clamped to 0 boxes.
	 */
	private static void showHoldBar(ServerPlayer player, int timer, Component baseText) {
		int boxes = Math.max(0, Math.round((HOLD_TICKS - timer) * 0.25F));
		String text = baseText.getString();
		for (int i = 0; i < boxes; i++) {
			text = "\u25A0" + text + "\u25A0";
		}

		player.m_5661_(Component.m_237113_(text), true);
	}

	public static void clearBarrierActionbar(ServerPlayer player) {
		clearActionbar(player);
	}

	/**
	 * Sending an empty overlay message replaces whatever the action bar was showing.
	 */
	private static void clearActionbar(ServerPlayer player) {
		player.m_5661_(Component.m_237113_(""), true);
	}

	/**
	 * Scans a cube of half-width ceil(radius + 2) around the block holding the stored center. Each
	 * barrier block that has a block entity is stamped with this stand's UUID. The found positions
	 * replace the previous list, so the last scan decides what cleanup restores; an empty scan
	 * removes the key. Example: radius 16 gives 18, so 37³ = 50 653 positions are checked.
	 */
	public static void tagBarrierBlocks(ServerLevel level, LivingEntity caster) {
		BlockPos center = BlockPos.m_274561_(
				caster.getPersistentData().m_128459_("x_pos_doma"),
				caster.getPersistentData().m_128459_("y_pos_doma"),
				caster.getPersistentData().m_128459_("z_pos_doma"));
		int radius = Mth.m_14165_(JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius + 2.0D);
		String casterId = caster.m_20148_().toString();
		ListTag cleanupBlocks = new ListTag();

		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					BlockPos target = center.m_7918_(dx, dy, dz);
					if (!DomainBarrierUtil.isBarrier(level, target)) {
						continue;
					}

					BlockEntity blockEntity = level.m_7702_(target);
					if (blockEntity == null) {
						continue;
					}
					blockEntity.getPersistentData().m_128359_("caster", casterId);
					CompoundTag trackedBlock = new CompoundTag();
					trackedBlock.m_128405_("x", target.m_123341_());
					trackedBlock.m_128405_("y", target.m_123342_());
					trackedBlock.m_128405_("z", target.m_123343_());
					cleanupBlocks.add(trackedBlock);
				}
			}
		}

		if (cleanupBlocks.isEmpty()) {
			caster.getPersistentData().m_128473_(CLEANUP_BLOCKS_KEY);
			return;
		}

		caster.getPersistentData().m_128365_(CLEANUP_BLOCKS_KEY, cleanupBlocks);
	}

	/**
	 * The effect lasts 5 ticks, so the domain entity keeps it only while this is called every
	 * tick.
	 */
	public static void sustainBarrierDomainEntity(ServerLevel level, LivingEntity caster) {
		DomainExpansionEntityEntity entity = findDomainEntity(level, caster);
		if (entity == null) {
			return;
		}

		entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.NEUTRALIZATION.get(), 5, 1, false, false));
	}

	/**
	 * Does nothing when an entity already sits at the center. Otherwise it spawns one at the
	 * stored center with a random yaw, running the usual spawn setup first.
	 */
	public static void ensureBarrierDomainEntity(ServerLevel level, LivingEntity caster) {
		if (level == null || caster == null || findDomainEntity(level, caster) != null) {
			return;
		}

		Vec3 center = new Vec3(
				caster.getPersistentData().m_128459_("x_pos_doma"),
				caster.getPersistentData().m_128459_("y_pos_doma"),
				caster.getPersistentData().m_128459_("z_pos_doma"));
		BlockPos centerPos = BlockPos.m_274446_(center);
		DomainExpansionEntityEntity entity = JujutsucraftModEntities.DOMAIN_EXPANSION_ENTITY.get().m_20615_(level);
		if (entity == null) {
			return;
		}

		entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, level.m_213780_().m_188501_() * 360.0F, 0.0F);
		entity.m_6518_(level, level.m_6436_(centerPos), MobSpawnType.MOB_SUMMONED, null, null);
		level.m_7967_(entity);
	}

	public static boolean hasBarrierDomainEntity(ServerLevel level, LivingEntity caster) {
		return level != null && caster != null && findDomainEntity(level, caster) != null;
	}

	/**
	 * Matches any domain expansion entity within 0.25 blocks of the stored center; it matches by
	 * position only, not by owner.
	 */
	private static DomainExpansionEntityEntity findDomainEntity(ServerLevel level, LivingEntity caster) {
		Vec3 center = new Vec3(
				caster.getPersistentData().m_128459_("x_pos_doma"),
				caster.getPersistentData().m_128459_("y_pos_doma"),
				caster.getPersistentData().m_128459_("z_pos_doma"));

		return level.m_6443_(DomainExpansionEntityEntity.class,
				new AABB(center, center).m_82400_(0.25D), entity -> true)
				.stream()
				.findFirst()
				.orElse(null);
	}

	/**
	 * A non-stand or a stand outside a server level is removed at once. A stand already breaking
	 * is left alone, so repeated calls do not restart the timeout. A built barrier with a domain
	 * entity runs the collapse hook and enters breaking with every counter reset. Charging stands,
	 * or stands without a domain entity, are finalized immediately.
	 */
	private static void beginBreaking(LivingEntity caster) {
		if (!(caster instanceof ArmorStand stand) || !(stand.m_9236_() instanceof ServerLevel level)) {
			finalizeBarrierCollapse(caster);
			return;
		}

		if (stand.getPersistentData().m_128451_(PHASE_KEY) == PHASE_BREAKING) {
			return;
		}
		if (stand.getPersistentData().m_128451_(PHASE_KEY) != PHASE_CHARGING && hasBarrierDomainEntity(level, stand)) {
			runBarrierCollapseHook(stand);
			stand.getPersistentData().m_128405_(PHASE_KEY, PHASE_BREAKING);
			stand.getPersistentData().m_128405_(TIMER_KEY, 0);
			stand.getPersistentData().m_128405_(REMAINING_KEY, 0);
			stand.getPersistentData().m_128405_(DRAIN_TIMER_KEY, 0);
			return;
		}

		finalizeBarrierCollapse(stand);
	}

	/**
	 * The owner is resolved before the stand is discarded, because resolveOwner reads the stand's
	 * data. The tracked block list is preferred. Without it, a full scan plus an area artifact
	 * cleanup restore the blocks instead.
	 */
	private static void finalizeBarrierCollapse(LivingEntity caster) {
		if (caster == null) {
			return;
		}

		ServerPlayer owner = caster instanceof ArmorStand stand ? resolveOwner(stand) : null;
		Vec3 cleanupCenter = getBarrierCenter(caster);
		if (caster.m_9236_() instanceof ServerLevel level) {
			boolean scheduledTrackedCleanup = scheduleTaggedBarrierCleanup(level, caster);
			if (!scheduledTrackedCleanup) {
				cleanupOrphanedBarrierBlocks(level, caster);
				BarrierArtifactCleanupService.scheduleCleanup(level, cleanupCenter, getBarrierRadius(level), getBarrierHeightRadius(level));
			}
		}
		BarrierChunkLoadingService.clearBarrierChunks(caster);
		caster.m_146870_();
		if (owner != null) {
			resetCancelHold(owner, null);
			clearPlayerCaster(owner);
		}
	}

	/**
	 * Damage tracking is cleared and destabilization is notified before the break procedure runs
	 * on the caster.
	 */
	public static void runBarrierCollapseHook(LivingEntity caster) {
		DomainBarrierUtil.clearBarrierDamageTracking(caster);
		BarrierDestabilizeService.onBarrierCollapsed(caster);
		BreakDomainProcedure.execute(caster.m_9236_(), caster);
	}

	/**
	 * With the persistence tag, only active or breaking barriers are kept, and CASTER_UUID_KEY
	 * stays on the player so control can resume. Without the tag, every owned stand is collapsed
	 * at once.
	 */
	private static void cleanupOwnedBarriersForDisconnect(ServerPlayer player) {
		if (player == null || player.f_8924_ == null) {
			return;
		}

		boolean allowOffline = hasOfflineBarrierPersistenceTag(player);
		boolean preservedActiveBarrier = false;
		for (ArmorStand caster : findOwnedCasters(player)) {
			syncOfflineBarrierPersistence(caster, player);
			int phase = caster.getPersistentData().m_128451_(PHASE_KEY);
			if (!allowOffline || (phase != PHASE_ACTIVE && phase != PHASE_BREAKING)) {
				forceCollapseBarrierNow(caster);
				continue;
			}

			preservedActiveBarrier = true;
		}

		resetCancelHold(player, null);
		clearCancelState(player);
		if (!preservedActiveBarrier) {
			clearPlayerCaster(player);
		}
	}

	/**
	 * Collapses every owned stand at once, whatever its phase or persistence flag.
	 */
	private static void cleanupOwnedBarriersNow(ServerPlayer player) {
		if (player == null || player.f_8924_ == null) {
			return;
		}

		for (ArmorStand caster : findOwnedCasters(player)) {
			forceCollapseBarrierNow(caster);
		}

		resetCancelHold(player, null);
		clearPlayerCaster(player);
	}

	/**
	 * Skips the breaking phase and its timeout, running the collapse hook immediately when a built
	 * barrier has a domain entity. Owner state is not touched here; callers handle it.
	 */
	private static void forceCollapseBarrierNow(ArmorStand caster) {
		if (caster == null) {
			return;
		}

		if (caster.m_9236_() instanceof ServerLevel level) {
			Vec3 cleanupCenter = getBarrierCenter(caster);
			DomainBarrierUtil.clearBarrierDamageTracking(caster);
			if (caster.getPersistentData().m_128451_(PHASE_KEY) != PHASE_CHARGING && hasBarrierDomainEntity(level, caster)) {
				runBarrierCollapseHook(caster);
			}
			boolean scheduledTrackedCleanup = scheduleTaggedBarrierCleanup(level, caster);
			if (!scheduledTrackedCleanup) {
				cleanupOrphanedBarrierBlocks(level, caster);
				BarrierArtifactCleanupService.scheduleCleanup(level, cleanupCenter, getBarrierRadius(level), getBarrierHeightRadius(level));
			}
		}
		BarrierChunkLoadingService.clearBarrierChunks(caster);
		caster.m_146870_();
	}

	/**
	 * Returns false when no list was recorded or it is empty, which sends callers to the scanning
	 * fallback. A copy of the list is handed to the cleanup service.
	 */
	private static boolean scheduleTaggedBarrierCleanup(ServerLevel level, LivingEntity caster) {
		if (level == null || caster == null) {
			return false;
		}

		Tag cleanupBlocks = caster.getPersistentData().m_128423_(CLEANUP_BLOCKS_KEY);
		if (!(cleanupBlocks instanceof ListTag trackedBlocks) || trackedBlocks.isEmpty()) {
			return false;
		}

		BarrierArtifactCleanupService.scheduleTrackedCleanup(level, trackedBlocks.m_6426_(), 1, 10);
		return true;
	}

	/**
	 * Scans around the rounded center. Each barrier block is first checked as a stale artifact of
	 * some other caster. After that, blocks tagged with this stand are restored to their stored
	 * old_block, or to air when none was stored. Untagged barrier blocks that have a block entity
	 * are left in place.
	 */
	private static void cleanupOrphanedBarrierBlocks(ServerLevel level, LivingEntity caster) {
		if (level == null || caster == null) {
			return;
		}

		Vec3 center = getBarrierCenter(caster);
		BlockPos origin = getGenericBarrierGridOrigin(center);
		int radius = Mth.m_14165_(getBarrierRadius(level) + 2.0D);
		int heightRadius = Mth.m_14165_(getBarrierHeightRadius(level) + 2.0D);
		String casterId = caster.m_20148_().toString();

		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -heightRadius; dy <= heightRadius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					BlockPos pos = origin.m_7918_(dx, dy, dz);
					if (!DomainBarrierUtil.isBarrier(level, pos)) {
						continue;
					}

					BlockEntity blockEntity = level.m_7702_(pos);
					if (restoreStaleTaggedBarrierArtifact(level, pos, blockEntity)) {
						continue;
					}
					if (blockEntity == null) {
						continue;
					}
					CompoundTag data = blockEntity.getPersistentData();
					if (!casterId.equals(data.m_128461_("caster"))) {
						continue;
					}

					String oldBlock = data.m_128461_("old_block");
					BarrierBlockStateService.applyBlockString(level, pos, oldBlock == null || oldBlock.isBlank() ? "minecraft:air" : oldBlock);
				}
			}
		}
	}

	/**
	 * Returns true when it dealt with the block. A barrier block with no block entity is removed.
	 * A blank caster tag leaves the block for the caller. A tag pointing at a caster that is
	 * missing or no longer building a barrier gets its old block back.
	 */
	private static boolean restoreStaleTaggedBarrierArtifact(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
		if (level == null || pos == null) {
			return false;
		}
		if (blockEntity == null) {
			level.m_7471_(pos, false);
			return true;
		}

		CompoundTag data = blockEntity.getPersistentData();
		String taggedCasterId = data.m_128461_("caster");
		if (taggedCasterId.isBlank()) {
			return false;
		}

		LivingEntity taggedCaster = resolveCasterById(level, taggedCasterId);
		if (isLiveTaggedBarrierCaster(taggedCaster)) {
			return false;
		}

		String oldBlock = data.m_128461_("old_block");
		BarrierBlockStateService.applyBlockString(level, pos, oldBlock == null || oldBlock.isBlank() ? "minecraft:air" : oldBlock);
		return true;
	}

	/**
	 * Generic and managed barrier stands count as live only while their volume is constructed. Any
	 * other entity counts while it has the domain expansion effect.
	 */
	private static boolean isLiveTaggedBarrierCaster(LivingEntity taggedCaster) {
		if (taggedCaster == null || !taggedCaster.m_6084_()) {
			return false;
		}
		if (isGenericBarrierCaster(taggedCaster)) {
			return hasConstructedBarrierVolume(taggedCaster);
		}
		if (BarrierControlService.isManagedBarrierCaster(taggedCaster)) {
			return BarrierControlService.hasConstructedBarrierVolume(taggedCaster);
		}
		return taggedCaster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
	}

	/**
	 * Looks only in the given level; malformed UUID strings give null instead of throwing.
	 */
	private static LivingEntity resolveCasterById(ServerLevel level, String casterId) {
		if (level == null || casterId == null || casterId.isBlank()) {
			return null;
		}
		try {
			return level.m_8791_(UUID.fromString(casterId)) instanceof LivingEntity livingEntity ? livingEntity : null;
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Counts pending change together with the stored power, and allows 0.0001 of float slack.
	 * Example: 99.99995 available covers a cost of 100. A player without the capability always
	 * fails, and a cost of 0 or less always succeeds without touching energy.
	 */
	public static boolean tryConsumeCurseEnergy(ServerPlayer player, double amount) {
		if (amount <= 0.0D) {
			return true;
		}

		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(vars -> {
			double available = vars.PlayerCursePower + vars.PlayerCursePowerChange;
			if (available + 0.0001D < amount) {
				return false;
			}

			ChangeCurseEnergyProcedure.execute(player, -amount);
			vars.syncPlayerVariables(player);
			return true;
		}).orElse(false);
	}

	/**
	 * Fails when the stand's owner is not online on this server.
	 */
	private static boolean drainOwnerCurseEnergy(ArmorStand caster, double amount) {
		ServerPlayer owner = resolveOwner(caster);
		return owner != null && tryConsumeCurseEnergy(owner, amount);
	}

	/**
	 * Charges amount / interval on every call and resets the timer key to 0 each time. Example:
	 * 1.0 over 20 ticks takes 0.05 per tick from the pending change. Fails with no online owner or
	 * too little energy, and the callers then break the barrier. An amount of 0 or less is free.
	 */
	public static boolean tickBarrierDrain(LivingEntity caster, ServerPlayer owner, String timerKey, int intervalTicks, double amount) {
		if (owner == null) {
			return false;
		}
		if (amount <= 0.0D) {
			caster.getPersistentData().m_128405_(timerKey, 0);
			return true;
		}

		int safeIntervalTicks = Math.max(intervalTicks, 1);
		double perTickAmount = amount / safeIntervalTicks;
		caster.getPersistentData().m_128405_(timerKey, 0);
		return owner.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(vars -> {
			double available = vars.PlayerCursePower + vars.PlayerCursePowerChange;
			if (available + 0.0001D < perTickAmount) {
				return false;
			}

			vars.PlayerCursePowerChange -= perTickAmount;
			vars.syncPlayerVariables(owner);
			return true;
		}).orElse(false);
	}

	/**
	 * Only players currently online on this server resolve. An empty or malformed owner string
	 * gives null.
	 */
	private static ServerPlayer resolveOwner(ArmorStand caster) {
		String ownerId = caster.getPersistentData().m_128461_(OWNER_UUID_KEY);
		if (ownerId.isEmpty() || caster.m_20194_() == null) {
			return null;
		}

		try {
			return caster.m_20194_().m_6846_().m_11259_(UUID.fromString(ownerId));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static boolean isCountedGenericBarrierPhase(int phase) {
		return phase == PHASE_CHARGING || phase == PHASE_BUILDING || phase == PHASE_ACTIVE || phase == PHASE_BREAKING;
	}

	/**
	 * Rounds the center to whole blocks. Any point inside the sphere but within the outer two
	 * blocks counts, as do the five layers from centerY - 1 down to centerY - 5. Example: radius
	 * 16, center (0, 64, 0): (0, 50, 0) has squared distance 196, which reaches 14², so it is
	 * shell; (3, 60, 0) has 25, below 196, and lies on layer 60, so it is floor.
	 */
	private static boolean isGenericBarrierStructuralBlock(Vec3 center, double radius, BlockPos pos) {
		double centerX = Math.round(center.f_82479_);
		double centerY = Math.round(center.f_82480_);
		double centerZ = Math.round(center.f_82481_);
		double dx = centerX - pos.m_123341_();
		double dy = centerY - pos.m_123342_();
		double dz = centerZ - pos.m_123343_();
		double distanceSq = dx * dx + dy * dy + dz * dz;
		if (distanceSq >= radius * radius) {
			return false;
		}

		// Outer two-block shell of the sphere.
		if (distanceSq >= Math.max(radius - 2.0D, 0.0D) * Math.max(radius - 2.0D, 0.0D)) {
			return true;
		}

		// Floor slab below the center.
		double floorY = centerY - 1.0D;
		return pos.m_123342_() <= floorY && pos.m_123342_() >= floorY - 4.0D;
	}

	/**
	 * Searches a box of 2 × radius + 8 around the player. The player is inside a domain only when
	 * closer to its center than radius - 0.85. A radius of 0 or less disables the check.
	 */
	public static boolean isInsideActiveDomain(ServerPlayer player) {
		double domainRadius = JujutsucraftModVariables.MapVariables.get(player.m_9236_()).DomainExpansionRadius;
		if (domainRadius <= 0.0D) {
			return false;
		}

		double searchRadius = domainRadius * 2.0D + DOMAIN_SEARCH_PADDING;
		for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class,
				player.m_20191_().m_82400_(searchRadius),
				entity -> entity != player && entity.m_6084_())) {
			if (!isActiveDomainCaster(candidate)) {
				continue;
			}

			Vec3 domainCenter = resolveDomainCenter(candidate, domainRadius);
			double strictRadius = Math.max(domainRadius - 0.85D, 0.0D);
			if (player.m_20182_().m_82557_(domainCenter) < strictRadius * strictRadius) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Treats barrier and domain as spheres that overlap when the distance between centers is at
	 * most the sum of their radii. Example: two radius-16 spheres overlap within 32 blocks.
	 * Candidates come from a box of 3 × radius + 8 around the stored barrier center.
	 */
	public static boolean overlapsActiveDomain(LivingEntity caster, double barrierRadius) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		if (barrierRadius <= 0.0D) {
			return false;
		}

		Vec3 barrierCenter = new Vec3(
				caster.getPersistentData().m_128459_("x_pos_doma"),
				caster.getPersistentData().m_128459_("y_pos_doma"),
				caster.getPersistentData().m_128459_("z_pos_doma"));
		double searchRadius = barrierRadius * 3.0D + DOMAIN_SEARCH_PADDING;
		for (LivingEntity candidate : level.m_6443_(LivingEntity.class,
				new AABB(barrierCenter, barrierCenter).m_82400_(searchRadius),
				entity -> entity != caster && entity.m_6084_())) {
			if (!isActiveDomainCaster(candidate)) {
				continue;
			}

			Vec3 domainCenter = resolveDomainCenter(candidate, barrierRadius);
			double domainRadius = getDomainRadius(candidate, barrierRadius);
			double maxDistance = barrierRadius + domainRadius;
			if (barrierCenter.m_82557_(domainCenter) <= maxDistance * maxDistance) {
				return true;
			}
		}

		return false;
	}

	/**
	 * An entity counts only while its domain effect has more than 1000 ticks left and its domain
	 * is not marked Failed.
	 */
	private static boolean isActiveDomainCaster(LivingEntity candidate) {
		MobEffectInstance domainEffect = candidate.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		return domainEffect != null
				&& domainEffect.m_19557_() > DOMAIN_START_DURATION_THRESHOLD
				&& !candidate.getPersistentData().m_128471_("Failed");
	}

	// Uses the caster's position when no domain center was stored (all zero) and the caster is far from the origin.
	private static Vec3 resolveDomainCenter(LivingEntity candidate, double fallbackRadius) {
		CompoundTag data = candidate.getPersistentData();
		double x = data.m_128459_("x_pos_doma");
		double y = data.m_128459_("y_pos_doma");
		double z = data.m_128459_("z_pos_doma");
		Vec3 storedCenter = new Vec3(x, y, z);
		// Example: a caster at (500, 64, 500) with nothing stored gets its own position. A caster
		// within fallbackRadius of the origin keeps the zero center.
		if (Math.abs(x) <= UNSET_DOMAIN_CENTER_EPSILON
				&& Math.abs(y) <= UNSET_DOMAIN_CENTER_EPSILON
				&& Math.abs(z) <= UNSET_DOMAIN_CENTER_EPSILON
				&& candidate.m_20182_().m_82557_(storedCenter) > fallbackRadius * fallbackRadius) {
			return candidate.m_20182_();
		}

		return storedCenter;
	}

	/**
	 * Any amplifier above 0 widens the assumed domain to nine times the base radius, for example
	 * 16 becomes 144.
	 */
	private static double getDomainRadius(LivingEntity candidate, double baseRadius) {
		MobEffectInstance domainEffect = candidate.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (domainEffect != null && domainEffect.m_19564_() > 0) {
			return baseRadius * 9.0D;
		}
		return baseRadius;
	}

	/**
	 * Trusts the UUID stored on the player and checks only the barrier tag, not the owner key. It
	 * searches every level, so a stand in another dimension is still found.
	 */
	private static ArmorStand findOwnedCaster(ServerPlayer player) {
		if (!(player.m_284548_() instanceof ServerLevel)) {
			return null;
		}
		if (!player.getPersistentData().m_128403_(CASTER_UUID_KEY)) {
			return null;
		}

		UUID casterId = player.getPersistentData().m_128342_(CASTER_UUID_KEY);
		Entity entity = findEntity(player, casterId);
		return entity instanceof ArmorStand stand && stand.m_19880_().contains(GENERIC_BARRIER_TAG) ? stand : null;
	}

	/**
	 * Matches by owner key in every phase, including a stand whose phase key is missing.
	 */
	private static List<ArmorStand> findOwnedCasters(ServerPlayer player) {
		List<ArmorStand> casters = new ArrayList<>();
		if (player == null || player.f_8924_ == null) {
			return casters;
		}

		String ownerId = player.m_20148_().toString();
		for (ServerLevel level : player.f_8924_.m_129785_()) {
			for (Entity entity : level.m_8583_()) {
				if (!(entity instanceof ArmorStand stand)) {
					continue;
				}
				if (!stand.m_19880_().contains(GENERIC_BARRIER_TAG)) {
					continue;
				}
				if (!ownerId.equals(stand.getPersistentData().m_128461_(OWNER_UUID_KEY))) {
					continue;
				}

				casters.add(stand);
			}
		}
		return casters;
	}

	/**
	 * Returns the first match while walking the server's levels in order.
	 */
	private static Entity findEntity(ServerPlayer player, UUID id) {
		if (player.f_8924_ == null) {
			return null;
		}

		for (ServerLevel level : player.f_8924_.m_129785_()) {
			Entity entity = level.m_8791_(id);
			if (entity != null) {
				return entity;
			}
		}

		return null;
	}

	/**
	 * Clears the action bar only when some caster or cancel state existed. onPlayerTick calls this
	 * every tick while no barrier exists, so without the check it would blank the action bar on
	 * every tick. CANCEL_HELD_KEY itself is left set.
	 */
	private static void clearPlayerCaster(ServerPlayer player) {
		boolean hadCasterState = player.getPersistentData().m_128403_(CASTER_UUID_KEY)
				|| player.getPersistentData().m_128441_(CANCEL_HELD_KEY)
				|| player.getPersistentData().m_128441_(CANCEL_AUTO_KEY)
				|| player.getPersistentData().m_128441_(CANCEL_HOLD_TICKS_KEY);
		player.getPersistentData().m_128473_(CASTER_UUID_KEY);
		if (hadCasterState) {
			clearActionbar(player);
		}
		setCancelAuto(player, false);
	}

	/**
	 * Released state is stored by removing the key; a missing boolean reads as false.
	 */
	private static void setChargeHeld(ArmorStand caster, boolean held) {
		if (held) {
			caster.getPersistentData().m_128379_(CHARGE_HELD_KEY, true);
		} else {
			caster.getPersistentData().m_128473_(CHARGE_HELD_KEY);
		}
	}

	private static void setCancelHeld(ServerPlayer player, boolean held) {
		if (held) {
			player.getPersistentData().m_128379_(CANCEL_HELD_KEY, true);
		} else {
			player.getPersistentData().m_128473_(CANCEL_HELD_KEY);
		}
	}

	private static void setCancelAuto(ServerPlayer player, boolean autoHeld) {
		if (autoHeld) {
			player.getPersistentData().m_128379_(CANCEL_AUTO_KEY, true);
		} else {
			player.getPersistentData().m_128473_(CANCEL_AUTO_KEY);
		}
	}

	private static boolean isCancelHeld(ServerPlayer player) {
		return player.getPersistentData().m_128471_(CANCEL_HELD_KEY);
	}

	private static boolean isCancelAuto(ServerPlayer player) {
		return player.getPersistentData().m_128471_(CANCEL_AUTO_KEY);
	}

	/**
	 * Keeps CANCEL_HELD_KEY, which mirrors the key the hotkey reports, and clears only the counter
	 * and auto flag. The action bar is left alone while the given caster is charging, so the
	 * charge bar is not wiped.
	 */
	private static void resetCancelHold(ServerPlayer player, ArmorStand caster) {
		boolean hadCancelState = player.getPersistentData().m_128441_(CANCEL_HELD_KEY)
				|| player.getPersistentData().m_128441_(CANCEL_AUTO_KEY)
				|| player.getPersistentData().m_128441_(CANCEL_HOLD_TICKS_KEY);
		player.getPersistentData().m_128473_(CANCEL_HOLD_TICKS_KEY);
		setCancelAuto(player, false);
		if (hadCancelState && (caster == null || caster.getPersistentData().m_128451_(PHASE_KEY) != PHASE_CHARGING)) {
			clearActionbar(player);
		}
	}

	/**
	 * Accepts a plain Player, so the clone event can clear both the old and the new entity.
	 */
	private static void clearCancelState(Player player) {
		if (player == null) {
			return;
		}
		player.getPersistentData().m_128473_(CANCEL_HELD_KEY);
		player.getPersistentData().m_128473_(CANCEL_AUTO_KEY);
		player.getPersistentData().m_128473_(CANCEL_HOLD_TICKS_KEY);
	}

	/**
	 * At least 34 steps, otherwise two steps per radius block plus one. Example: radius 16 gives
	 * 33, so 34 is used; radius 20 gives 41.
	 */
	public static int getBuildTicks(ServerLevel level) {
		double radius = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
		return (int) Math.max(34.0D, radius * 2.0D + 1.0D);
	}

	/**
	 * The progress is clamped to 0..1, and the divisor is at least 1. Example: step 17 of 34 gives
	 * 0.5.
	 */
	public static double getBuildProgress(ServerLevel level, double buildStep) {
		return Mth.m_14008_(buildStep / Math.max(getBuildTicks(level), 1), 0.0D, 1.0D);
	}
}

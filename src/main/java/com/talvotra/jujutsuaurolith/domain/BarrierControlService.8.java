package com.talvotra.jujutsuaurolith.domain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

// Manages the lifecycle of a barrier: its collapse, breaking, shell rebuilding and tracked block bookkeeping.
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
	/**
	 * Position maps of tracked blocks, keyed by caster UUID and reused while the stored revision
	 * matches.
	 */
	private static final Map<UUID, ManagedTrackedBlockCache> MANAGED_TRACKED_BLOCK_CACHE = new HashMap<>();

	private record ManagedTrackedBlockCache(int revision, Map<Long, CompoundTag> entries) {
	}

	/**
	 * Layout entries store a layer by its ordinal and line 318 maps it back with values(), so
	 * reordering or inserting constants changes the meaning of saved layouts. An ordinal outside
	 * this range throws.
	 */
	private enum ManagedBlockLayer {
		NONE,
		OUTSIDE,
		INSIDE,
		FLOOR,
		UNDERFLOOR_FILL,
		CLEAR,
		CUSTOM
	}

	/**
	 * Advances a barrier's teardown by its phase. Returns true once the caster is finished and
	 * discarded, false while teardown still needs ticks. A non-living entity or one off the server
	 * is discarded at once.
	 */
	private static boolean collapseBarrierEntity(Entity entity, CompoundTag barrier) {
		if (entity instanceof LivingEntity living && entity.m_9236_() instanceof ServerLevel level) {
			int phase = living.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
			if (phase == 5) {
				return tickManagedBreaking(living);
			}

			if (phase == 6) {
				return tickManagedCollapsing(living);
			}

			if (phase == 1) {
				finalizeManagedBarrierCollapseImmediate(level, living);
				return true;
			}

			// Without a domain entity there is nothing to break, so the breaking phase is skipped
			// and cleanup starts directly.
			if (!GenericBarrierService.hasBarrierDomainEntity(level, living)) {
				return beginManagedBarrierCollapseCleanup(level, living);
			}

			restorePhasedManagedBlocks(level, living);
			GenericBarrierService.runBarrierCollapseHook(living);
			// Enters breaking (phase 5) with both timers reset, so the 12-tick count starts fresh.
			living.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", 5);
			living.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
			living.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
			return false;
		}

		if (entity != null) {
			entity.m_146870_();
		}

		return true;
	}

	private static boolean tickManagedBreaking(LivingEntity caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			caster.m_146870_();
			return true;
		}

		int timer = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer") + 1;
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", timer);
		// Breaking lasts until the timer reaches 12 or the domain entity disappears, whichever
		// comes first.
		if (GenericBarrierService.hasBarrierDomainEntity(level, caster) && timer < 12) {
			return false;
		}

		return beginManagedBarrierCollapseCleanup(level, caster);
	}

	private static boolean beginManagedBarrierCollapseCleanup(ServerLevel level, LivingEntity caster) {
		// The cleanup snapshot is taken before phased blocks are restored, while the tracked list
		// still reflects the built shell.
		snapshotManagedCleanupBlocks(caster);
		restorePhasedManagedBlocks(level, caster);
		ListTag placedBlocks = caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
		if (placedBlocks.isEmpty()) {
			rescueCollapsedOccupants(level, getContainedEntities(level, caster, getBarrierCenter(caster), getManagedBarrierRadius(caster), getManagedBarrierHeightRadius(caster)));
			finalizeManagedBarrierCollapse(level, caster);
			return true;
		}

		prepareManagedCollapseOrder(caster);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", 6);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_clear_index", 0);
		// The first shell is removed in this same tick rather than waiting for the next one.
		return tickManagedCollapsing(caster);
	}

	private static boolean tickManagedCollapsing(LivingEntity caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			caster.m_146870_();
			return true;
		}

		restorePhasedManagedBlocks(level, caster);
		Vec3 center = getManagedBarrierCenter(caster);
		// Radii are floored at 0.75 so a zero-size barrier still gets a shell test and a tick cap.
		double radius = Math.max(getManagedBarrierRadius(caster), 0.75D);
		double heightRadius = Math.max(getManagedBarrierHeightRadius(caster), 0.75D);
		double maxExtent = Math.max(radius, heightRadius);
		ListTag placedBlocks = caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
		if (placedBlocks.isEmpty()) {
			caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
			clearTrackedManagedBlockCache(caster);
			rescueCollapsedOccupants(level, getContainedEntities(level, caster, center, radius, heightRadius));
			finalizeManagedBarrierCollapse(level, caster);
			return true;
		}

		// Each tick removes the blocks lying in the next spherical shell outward from the center.
		int cntBreak = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer") + 1;
		double shellSq = cntBreak * cntBreak;
		double prevShellSq = (cntBreak - 1) * (cntBreak - 1);
		for (int index = 0; index < placedBlocks.size(); ) {
			CompoundTag entry = placedBlocks.m_128728_(index);
			int x = entry.m_128451_("x");
			int y = entry.m_128451_("y");
			int z = entry.m_128451_("z");
			double dx = x - center.f_82479_;
			double dy = y - center.f_82480_;
			double dz = z - center.f_82481_;
			double distSq = dx * dx + dy * dy + dz * dz;
			if (distSq <= shellSq && distSq > prevShellSq && distSq < (maxExtent + 0.5) * (maxExtent + 0.5)) {
				BlockPos pos = new BlockPos(x, y, z);
				if (level.f_46441_.m_188501_() < 0.1F) {
					level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_BROKEN_GLASS.get(), (double) x + 0.5, (double) y + 0.5, (double) z + 0.5, 1, 0.25, 0.25, 0.25, 0.25);
				}

				level.m_5594_(null, pos, SoundEvents.f_11983_, SoundSource.NEUTRAL, 1.0F, 1.5F);
				// The old block is restored only if shouldRestoreManagedBlock accepts the recorded
				// placed block. The entry is dropped from tracking either way.
				if (shouldRestoreManagedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block"))) {
					restoreTrackedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block"));
				}

				// The index is not advanced after a removal, because the next entry has shifted
				// into this slot.
				placedBlocks.remove(index);
				continue;
			}

			index++;
		}

		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", cntBreak);
		// The collapse ends when every block is gone or after round(2 * maxExtent + 2) ticks. With
		// maxExtent 8 that is 18 ticks.
		if (placedBlocks.isEmpty() || (double) cntBreak >= Math.round(maxExtent * 2.0D + 2.0D)) {
			caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
			clearTrackedManagedBlockCache(caster);
			rescueCollapsedOccupants(level, getContainedEntities(level, caster, center, radius, heightRadius));
			finalizeManagedBarrierCollapse(level, caster);
			return true;
		}

		// The list shrank this tick, so the cached position map no longer matches it.
		invalidateTrackedManagedBlockCache(caster);
		return false;
	}

	private static void tickOfflineManagedBarrier(LivingEntity caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			forceCollapseManagedBarrierNow(caster);
			return;
		}

		BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
		int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
		// Phase 4 keeps the barrier standing while its owner is offline. Overlapping an active
		// domain or a blocking zone starts the normal collapse instead.
		if (phase == 4) {
			if (overlapsActiveDomain(caster)) {
				collapseBarrierEntity(caster, null);
				return;
			}

			BarrierZoneSavedData.Zone blockedZone = BarrierZoneSavedData.getBlockingZone(level, getBarrierCenter(caster), Math.max(getManagedBarrierRadius(caster), 0.75D), Math.max(getManagedBarrierHeightRadius(caster), 0.75D));
			if (blockedZone != null) {
				collapseBarrierEntity(caster, null);
				return;
			}

			GenericBarrierService.sustainBarrierDomainEntity(level, caster);
			applyPassthroughPlaceholder(level, caster, caster.getPersistentData());
			return;
		}

		if (phase == 5) {
			tickManagedBreaking(caster);
			return;
		}

		if (phase == 6) {
			tickManagedCollapsing(caster);
			return;
		}

		// Any other phase has no offline handling and is collapsed immediately.
		forceCollapseManagedBarrierNow(caster);
	}

	private static boolean shouldTickManagedBarrierServerSide(LivingEntity caster) {
		if (caster == null || !isManagedBarrierCaster(caster)) {
			return false;
		}

		ServerPlayer owner = resolveManagedBarrierOwner(caster);
		int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
		// Outside breaking and collapsing, the server ticks the barrier only for an absent owner
		// when offline persistence is allowed.
		if (phase != 5 && phase != 6) {
			return owner == null && GenericBarrierService.allowsOfflineBarrierPersistence(caster);
		}
		if (owner == null) {
			return true;
		}

		String barrierId = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id");
		// During teardown, the server also takes over when the owner no longer holds a barrier
		// with this id.
		return barrierId.isBlank() || findBarrierTag(owner, barrierId) == null;
	}

	private static void finalizeManagedBarrierCollapse(ServerLevel level, LivingEntity caster) {
		// Center and radii are read before the layout and tracked data are cleared below.
		Vec3 cleanupCenter = getBarrierCenter(caster);
		double cleanupRadius = getManagedBarrierRadius(caster);
		double cleanupHeightRadius = getManagedBarrierHeightRadius(caster);
		boolean scheduledTrackedCleanup = scheduleManagedBarrierCleanup(level, caster);
		BarrierChunkLoadingService.clearBarrierChunks(caster);
		clearTrackedManagedBlockCache(caster);
		clearManagedBuildLayout(caster);
		caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_cleanup_blocks");
		// The area sweep is a fallback used only when tracked cleanup was not scheduled and both
		// radii are at most 24.
		if (!scheduledTrackedCleanup && cleanupRadius <= 24.0D && cleanupHeightRadius <= 24.0D) {
			BarrierArtifactCleanupService.scheduleCleanup(level, cleanupCenter, cleanupRadius, cleanupHeightRadius, 20);
		}

		caster.m_146870_();
	}

	private static void finalizeManagedBarrierCollapseImmediate(ServerLevel level, LivingEntity caster) {
		clearShell(level, caster);
		finalizeManagedBarrierCollapse(level, caster);
	}

	private static void rebuildBarrierShell(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 oldCenter, Vec3 newCenter) {
		// Chunks around both the old and new centers stay loaded while the old shell is cleared
		// and the new one is built. The last sync narrows loading to the new center.
		BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster), oldCenter, newCenter);
		clearShell(level, caster);
		cleanupOrphanedManagedBarrierBlocks(level, caster);
		caster.m_6021_(newCenter.f_82479_, newCenter.f_82480_, newCenter.f_82481_);
		refreshCasterValues(caster, barrier, newCenter);
		buildShell(level, caster, barrier, newCenter);
		BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
	}

	private static void refreshCasterValues(LivingEntity caster, CompoundTag barrier, Vec3 center) {
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier", true);
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_id", barrier.m_128461_("Id"));
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_shell_only", isShellOnly(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_diameter", getDiameter(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_height_scale", getHeightScale(barrier));
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_floor_level", getFloorLevel(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_hardness_total", getHardnessTotal(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_hardness_inside_share", getHardnessInsideShare(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_inside_hardness", getInsideHardness(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_outside_hardness", getOutsideHardness(barrier));
		copyBarrierAccessState(caster, barrier);
		caster.getPersistentData().m_128347_("x_pos_doma", center.f_82479_);
		caster.getPersistentData().m_128347_("y_pos_doma", center.f_82480_);
		caster.getPersistentData().m_128347_("z_pos_doma", center.f_82481_);
		// These domain keys must be written before GetDomainBlockProcedure runs, since the copies
		// below read the domain_* values it leaves.
		caster.getPersistentData().m_128347_("skill_domain", 44.0D);
		caster.getPersistentData().m_128347_("select", 0.0D);
		caster.getPersistentData().m_128347_("cnt2", -1.0D);
		GetDomainBlockProcedure.execute(caster);
		// A curtain always uses the curtain block for its outside layer, whatever the procedure
		// chose.
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_domain_outside", isCurtain(barrier) ? "jujutsucraft_aurelionite:curtain_barrier" : caster.getPersistentData().m_128461_("domain_outside"));
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_domain_inside", caster.getPersistentData().m_128461_("domain_inside"));
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_domain_floor", caster.getPersistentData().m_128461_("domain_floor"));
	}

	private static void copyBarrierAccessState(LivingEntity caster, CompoundTag barrier) {
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_access_default", barrier.m_128471_("DefaultPassthrough"));
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_access_blacklist", barrier.m_128471_("ExceptionBlacklist"));
		// The exception list is copied, so later edits to the barrier tag do not reach the caster.
		caster.getPersistentData().m_128365_("jujutsucraft_aurelionite:managed_barrier_access_exceptions", getExceptions(barrier).m_6426_());
	}

	private static void buildShell(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center) {
		ListTag shapeLayout = getOrCreateBarrierShapeLayout(barrier);
		ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
		Map<Long, CompoundTag> trackedEntries = getTrackedManagedBlockMap(caster, placedBlocks);
		// The whole layout is placed in one call.
		placeManagedLayoutBatch(level, caster, barrier, center, shapeLayout, placedBlocks, trackedEntries, 0, Integer.MAX_VALUE, true);
	}

	private static int repairShellBatch(ServerLevel level, LivingEntity caster, CompoundTag barrier, ListTag shapeLayout, ListTag placedBlocks, Map<Long, CompoundTag> trackedEntries, int startIndex, int batchSize) {
		return placeManagedLayoutBatch(level, caster, barrier, getBarrierCenter(caster), shapeLayout, placedBlocks, trackedEntries, startIndex, batchSize, true);
	}

	private static int placeManagedLayoutBatch(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, int startIndex, int batchSize, boolean allowRepair) {
		ListTag shapeLayout = getOrCreateBarrierShapeLayout(barrier);
		ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
		// Without repair, a fresh empty map is used, so existing tracked entries are not looked
		// up.
		Map<Long, CompoundTag> trackedEntries = allowRepair ? getTrackedManagedBlockMap(caster, placedBlocks) : new HashMap<>();
		return placeManagedLayoutBatch(level, caster, barrier, center, shapeLayout, placedBlocks, trackedEntries, startIndex, batchSize, allowRepair);
	}

	// Returns the next layout index to place, or -1 once the whole layout has been placed.
	private static int placeManagedLayoutBatch(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, ListTag shapeLayout, ListTag placedBlocks, Map<Long, CompoundTag> trackedEntries, int startIndex, int batchSize, boolean allowRepair) {
		String barrierId = barrier.m_128461_("Id");
		int safeStart = Math.max(startIndex, 0);
		// A negative start counts as 0 and a batch below 1 as 1. With 100 entries, start 40 and
		// batch 20, entries 40..59 are placed and 60 is returned.
		int endExclusive = Math.min(shapeLayout.size(), safeStart + Math.max(batchSize, 1));
		BlockPos origin = getManagedBarrierGridOrigin(center);
		for (int index = safeStart; index < endExclusive; index++) {
			CompoundTag entry = shapeLayout.m_128728_(index);
			BlockPos pos = origin.m_7918_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
			ManagedBlockLayer layer = ManagedBlockLayer.values()[entry.m_128451_("layer")];
			String explicitBlockState = entry.m_128461_("state");
			placeManagedBlock(level, pos, caster, barrierId, layer, explicitBlockState, placedBlocks, trackedEntries, allowRepair);
		}

		return endExclusive >= shapeLayout.size() ? -1 : endExclusive;
	}

	private static int placeManagedLayoutUntilRank(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, int startIndex, double maxRank, boolean allowRepair, int maxPlacements) {
		ListTag shapeLayout = getOrCreateBarrierShapeLayout(barrier);
		ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
		Map<Long, CompoundTag> trackedEntries = allowRepair ? getTrackedManagedBlockMap(caster, placedBlocks) : new HashMap<>();
		return placeManagedLayoutUntilRank(level, caster, barrier, center, shapeLayout, placedBlocks, trackedEntries, startIndex, maxRank, allowRepair, maxPlacements);
	}

	// Places layout entries in order until one ranks above maxRank or maxPlacements is reached.
	private static int placeManagedLayoutUntilRank(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, ListTag shapeLayout, ListTag placedBlocks, Map<Long, CompoundTag> trackedEntries, int startIndex, double maxRank, boolean allowRepair, int maxPlacements) {
		String barrierId = barrier.m_128461_("Id");
		if (shapeLayout.isEmpty()) {
			return -1;
		}

		int index = Math.max(startIndex, 0);
		if (index >= shapeLayout.size()) {
			return -1;
		}

		int placements = 0;
		BlockPos origin = getManagedBarrierGridOrigin(center);
		while (index < shapeLayout.size() && placements < Math.max(maxPlacements, 1)) {
			CompoundTag entry = shapeLayout.m_128728_(index);
			// The layout must be sorted by ascending rank. The first entry above maxRank (with
			// 1e-6 tolerance) stops the loop unplaced, and its index is returned so the next call
			// resumes there.
			if (getLayoutEntryRank(entry) > maxRank + 1.0E-6D) {
				break;
			}

			BlockPos pos = origin.m_7918_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
			ManagedBlockLayer layer = ManagedBlockLayer.values()[entry.m_128451_("layer")];
			String explicitBlockState = entry.m_128461_("state");
			placeManagedBlock(level, pos, caster, barrierId, layer, explicitBlockState, placedBlocks, trackedEntries, allowRepair);
			index++;
			placements++;
		}

		return index >= shapeLayout.size() ? -1 : index;
	}

	private static ListTag getOrCreateTrackedBlocks(LivingEntity caster) {
		CompoundTag data = caster.getPersistentData();
		// A missing key, or a value that is not a list, gets a new empty list stored in the
		// caster's data.
		if (!data.m_128425_("jujutsucraft_aurelionite:managed_barrier_blocks", 9)) {
			ListTag placedBlocks = new ListTag();
			data.m_128365_("jujutsucraft_aurelionite:managed_barrier_blocks", placedBlocks);
			return placedBlocks;
		}

		// The stored list itself is returned, so additions land directly in the caster's
		// persistent data.
		return data.m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
	}

	private static Set<Long> getTrackedManagedBlockSet(ListTag placedBlocks) {
		Set<Long> tracked = new HashSet<>();
		for (int index = 0; index < placedBlocks.size(); index++) {
			CompoundTag entry = placedBlocks.m_128728_(index);
			// Positions are packed into longs, so repeated coordinates collapse to one element.
			tracked.add(BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")));
		}

		return tracked;
	}

	// Reuses the cached position map while the tracked block revision and size are unchanged.
	private static Map<Long, CompoundTag> getTrackedManagedBlockMap(LivingEntity caster, ListTag placedBlocks) {
		// A null caster has no cache key, so the map is built fresh and not stored.
		if (caster == null) {
			return getTrackedManagedBlockMap(placedBlocks);
		}

		int revision = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_blocks_revision");
		ManagedTrackedBlockCache cached = MANAGED_TRACKED_BLOCK_CACHE.get(caster.m_20148_());
		// The size check also rebuilds the map when the list changed without a revision bump.
		// Positions listed twice keep the sizes unequal, so such a list is rebuilt on every call.
		if (cached != null && cached.revision() == revision && cached.entries().size() == placedBlocks.size()) {
			return cached.entries();
		}

		Map<Long, CompoundTag> tracked = getTrackedManagedBlockMap(placedBlocks);
		MANAGED_TRACKED_BLOCK_CACHE.put(caster.m_20148_(), new ManagedTrackedBlockCache(revision, tracked));
		return tracked;
	}
}

package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {

	private enum ManagedBlockLayer {
		NONE,
		OUTSIDE,
		INSIDE,
		FLOOR,
		UNDERFLOOR_FILL,
		CLEAR,
		CUSTOM
	}

	private record ManagedLayoutEntry(ManagedBlockLayer layer, String blockState) {
	}

	private record ManagedLayoutRecord(int offsetX, int offsetY, int offsetZ, ManagedBlockLayer layer,
			String blockState) {
	}

	public record ManagedTrackedBarrierContext(
			LivingEntity caster,
			CompoundTag trackedEntry,
			ManagedBlockLayer layer) {
	}

	public static boolean isManagedBarrierOutsideBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
		if (center == null || pos == null)
			return false;
		// Radii below 0.75 are raised to 0.75, the same minimum the layout builders use.
		return classifyManagedBlock(pos, center, Math.max(radius, 0.75), Math.max(heightRadius, 0.75),
				true) == ManagedBlockLayer.OUTSIDE;
	}

	/**
	 * Checks run in a fixed order. Technique spawns owned by the barrier's caster always pass. A
	 * flagged block entity then decides alone. Otherwise a tracked barrier at pos decides. Only
	 * the OUTSIDE layer applies the exception rules; every other layer blocks.
	 */
	public static boolean canEntityPassThroughManagedBarrier(Entity entity, BlockGetter level, BlockPos pos) {
		if (entity == null || level == null || pos == null)
			return false;
		BlockEntity blockEntity = level.m_7702_(pos);
		ServerLevel serverLevel = entity.m_9236_() instanceof ServerLevel actualLevel ? actualLevel : null;
		if (blockEntity != null) {
			LivingEntity blockCaster = serverLevel == null ? null : resolveBarrierBlockCaster(serverLevel, blockEntity);
			if (isTechniqueSpawnOwnedByBarrier(blockCaster, entity)) {
				return true;
			}

			if (blockEntity.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier")) {
				ManagedBlockLayer layer = resolveStoredManagedLayer(blockEntity.getPersistentData());
				// If the layer is missing or unreadable, it is inferred from the world, which
				// needs a server level.
				if (layer == ManagedBlockLayer.NONE && serverLevel != null) {
					layer = inferManagedLayer(serverLevel, pos, blockCaster);
				}
				return layer == ManagedBlockLayer.OUTSIDE
						&& allowsManagedBarrierPassthrough(blockEntity.getPersistentData(), entity);
			}
		}

		// Outside a server level, only the block-entity path above can allow passage.
		if (serverLevel == null) {
			return false;
		}
		ManagedTrackedBarrierContext context = resolveManagedTrackedBarrierContext(serverLevel, pos, null);
		if (context != null && isTechniqueSpawnOwnedByBarrier(context.caster(), entity)) {
			return true;
		}
		return context != null
				&& context.layer() == ManagedBlockLayer.OUTSIDE
				&& allowsManagedBarrierPassthrough(context.trackedEntry(), entity);
	}

	public static boolean allowsSnapshotPassthrough(BarrierControlEntrySnapshot barrier, Entity entity) {
		if (barrier == null || entity == null) {
			return false;
		}
		return isExceptionListed(
				barrier.exceptionEntries(),
				entity,
				barrier.exceptionBlacklist(),
				barrier.defaultPassthrough());
	}

	public static boolean allowsManagedBarrierPassthrough(LivingEntity caster, Entity entity) {
		if (caster == null || entity == null)
			return false;
		return allowsManagedBarrierPassthrough(caster.getPersistentData(), entity);
	}

	/**
	 * The bare keys take precedence over the namespaced ones, so one reader serves both data
	 * layouts.
	 */
	private static boolean allowsManagedBarrierPassthrough(CompoundTag data, Entity entity) {
		if (data == null || entity == null) {
			return false;
		}
		List<String> entries = new ArrayList<>();
		ListTag exceptions = data.m_128437_(
				data.m_128425_("Exceptions", 9)
						? "Exceptions"
						: "jujutsucraft_aurelionite:managed_barrier_access_exceptions",
				8);
		for (int i = 0; i < exceptions.size(); i++) {
			entries.add(exceptions.m_128778_(i));
		}
		boolean blacklist = data.m_128425_("ExceptionBlacklist", 1)
				? data.m_128471_("ExceptionBlacklist")
				: data.m_128471_("jujutsucraft_aurelionite:managed_barrier_access_blacklist");
		boolean defaultPassthrough = data.m_128425_("DefaultPassthrough", 1)
				? data.m_128471_("DefaultPassthrough")
				: data.m_128471_("jujutsucraft_aurelionite:managed_barrier_access_default");
		return isExceptionListed(entries, entity, blacklist, defaultPassthrough);
	}

	/**
	 * A blank or unknown name gives NONE instead of throwing, so stale data falls back to
	 * inference.
	 */
	private static ManagedBlockLayer resolveStoredManagedLayer(CompoundTag data) {
		if (data == null) {
			return ManagedBlockLayer.NONE;
		}
		String storedLayer = data.m_128461_("jujutsucraft_aurelionite:managed_barrier_layer");
		if (storedLayer.isBlank()) {
			return ManagedBlockLayer.NONE;
		}
		try {
			return ManagedBlockLayer.valueOf(storedLayer);
		} catch (IllegalArgumentException ignored) {
			return ManagedBlockLayer.NONE;
		}
	}

	public static void copyPersistentData(Entity source, Entity target) {
		if (source == null || target == null)
			return;
		CompoundTag sourceData = source.getPersistentData();
		if (!sourceData.m_128425_("KronosBarrierControl", 10))
			return;
		target.getPersistentData().m_128365_("KronosBarrierControl",
				sourceData.m_128469_("KronosBarrierControl").m_6426_());
	}

	private static CompoundTag getRootData(Player player) {
		CompoundTag data = player.getPersistentData();
		// The root compound is created when absent, so reads never see it missing.
		if (!data.m_128425_("KronosBarrierControl", 10)) {
			data.m_128365_("KronosBarrierControl", new CompoundTag());
		}
		return data.m_128469_("KronosBarrierControl");
	}

	private static ListTag getBarrierList(Player player) {
		CompoundTag root = getRootData(player);
		if (!root.m_128425_("Barriers", 9)) {
			root.m_128365_("Barriers", new ListTag());
		}
		return root.m_128437_("Barriers", 10);
	}

	private static ListTag getInteriorBlueprint(CompoundTag barrier) {
		if (!barrier.m_128425_("InteriorBlocks", 9)) {
			barrier.m_128365_("InteriorBlocks", new ListTag());
		}
		return barrier.m_128437_("InteriorBlocks", 10);
	}

	/**
	 * Entries with a blank state are dropped. The result is unmodifiable.
	 */
	private static List<BarrierInteriorBlockData> getInteriorBlueprintData(CompoundTag barrier) {
		ListTag blueprint = getInteriorBlueprint(barrier);
		List<BarrierInteriorBlockData> result = new ArrayList<>(blueprint.size());
		for (int i = 0; i < blueprint.size(); i++) {
			CompoundTag tag = blueprint.m_128728_(i);
			String state = tag.m_128461_("state");
			if (state.isBlank()) {
				continue;
			}

			result.add(new BarrierInteriorBlockData(
					tag.m_128451_("x"),
					tag.m_128451_("y"),
					tag.m_128451_("z"),
					state));
		}
		return List.copyOf(result);
	}

	/**
	 * A null list writes an empty blueprint. The new list replaces the old one only after every
	 * entry passes, so an exception leaves the stored blueprint unchanged. Blank states are
	 * skipped. Invalid states, repeated offsets and offsets outside the editable volume throw.
	 */
	private static void writeInteriorBlueprint(ServerLevel level, CompoundTag barrier,
			List<BarrierInteriorBlockData> entries) {
		ListTag blueprint = new ListTag();
		if (entries != null) {
			BarrierInputPolicy.requireInteriorCount(entries.size());
			double radius = Math.max(getBarrierRadius(barrier), 0.75);
			double heightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
			Set<Long> seenOffsets = new HashSet<>();
			for (BarrierInteriorBlockData entry : entries) {
				if (entry == null || entry.blockState() == null || entry.blockState().isBlank()) {
					continue;
				}
				String normalizedState = BarrierBlockStateService.canonicalizeStrict(level, entry.blockState());
				if (normalizedState == null) {
					throw new IllegalArgumentException("invalid barrier interior block state");
				}
				if (!seenOffsets.add(BlockPos.m_121882_(entry.offsetX(), entry.offsetY(), entry.offsetZ()))) {
					throw new IllegalArgumentException("duplicate barrier interior offset");
				}
				if (!isManagedInteriorVolumeRelative(entry.offsetX(), entry.offsetY(), entry.offsetZ(), radius,
						heightRadius)) {
					throw new IllegalArgumentException("barrier interior offset outside editable volume");
				}
				CompoundTag tag = new CompoundTag();
				tag.m_128405_("x", entry.offsetX());
				tag.m_128405_("y", entry.offsetY());
				tag.m_128405_("z", entry.offsetZ());
				tag.m_128359_("state", normalizedState);
				blueprint.add(tag);
			}
		}
		barrier.m_128365_("InteriorBlocks", blueprint);
		// The cached shape layout depends on the blueprint, so it is dropped here to force a
		// rebuild.
		clearBarrierShapeLayout(barrier);
	}

	private static boolean hasInteriorBlueprint(CompoundTag barrier) {
		return !getInteriorBlueprint(barrier).isEmpty();
	}

	private static void clearBarrierShapeLayout(CompoundTag barrier) {
		if (barrier == null)
			return;
		barrier.m_128473_("ShapeLayout");
		barrier.m_128473_("ShapeLayoutVersion");
	}

	/**
	 * Rebuilds when the cached layout is missing or carries another version number, so anything
	 * that changes the shape must also clear the cache.
	 */
	private static ListTag getOrCreateBarrierShapeLayout(CompoundTag barrier) {
		// Reuse the cached layout only when it was written by the current layout version.
		if (barrier.m_128425_("ShapeLayout", 9)
				&& barrier.m_128451_("ShapeLayoutVersion") == 22) {
			return barrier.m_128437_("ShapeLayout", 10);
		}

		double baseRadius = Math.max(getBarrierRadius(barrier), 0.75);
		double baseHeightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
		int floorLevel = getFloorLevel(barrier);
		Map<Long, String> interiorBlueprintByOffset = new HashMap<>();
		for (BarrierInteriorBlockData entry : getInteriorBlueprintData(barrier)) {
			if (entry.blockState() == null || entry.blockState().isBlank()) {
				continue;
			}
			if (!isManagedInteriorVolumeRelative(entry.offsetX(), entry.offsetY(), entry.offsetZ(), baseRadius,
					baseHeightRadius)) {
				continue;
			}
			interiorBlueprintByOffset.put(BlockPos.m_121882_(entry.offsetX(), entry.offsetY(), entry.offsetZ()),
					entry.blockState());
		}
		boolean curtain = isCurtain(barrier);
		// A curtain never uses the interior blueprint, so it is always a plain shell.
		if (curtain) {
			interiorBlueprintByOffset.clear();
		}
		boolean usesCustomInteriorLayout = !interiorBlueprintByOffset.isEmpty();
		// Shell-only is ignored once a custom interior exists, otherwise the custom blocks would
		// never be placed.
		boolean shellOnly = isShellOnly(barrier) && !usesCustomInteriorLayout;

		List<ManagedLayoutRecord> records = curtain
				? buildCurtainShellLayoutRecords(baseRadius, baseHeightRadius)
				: buildManagedLayoutRecords(baseRadius, baseHeightRadius, floorLevel, shellOnly, curtain,
						usesCustomInteriorLayout, interiorBlueprintByOffset);
		// Order is build rank, then layer priority, then larger |y| first, then lower y first when
		// y and -y tie. The rank is also stored in each tag so readers get the same order without
		// recomputing it.
		records.sort(Comparator
				.comparingDouble((ManagedLayoutRecord entry) -> layoutBuildRank(entry.offsetX(), entry.offsetY(),
						entry.offsetZ(), baseRadius, baseHeightRadius, curtain, entry.layer()))
				.thenComparingInt(entry -> layerBuildPriority(entry.layer()))
				.thenComparingInt(entry -> -Math.abs(entry.offsetY()))
				.thenComparingInt(ManagedLayoutRecord::offsetY));

		ListTag layout = new ListTag();
		for (ManagedLayoutRecord entry : records) {
			CompoundTag tag = new CompoundTag();
			tag.m_128405_("x", entry.offsetX());
			tag.m_128405_("y", entry.offsetY());
			tag.m_128405_("z", entry.offsetZ());
			tag.m_128405_("layer", entry.layer().ordinal());
			tag.m_128347_("rank", layoutBuildRank(entry.offsetX(), entry.offsetY(), entry.offsetZ(), baseRadius,
					baseHeightRadius, curtain, entry.layer()));
			if (entry.blockState() != null && !entry.blockState().isBlank()) {
				tag.m_128359_("state", entry.blockState());
			}
			layout.add(tag);
		}
		barrier.m_128365_("ShapeLayout", layout);
		barrier.m_128405_("ShapeLayoutVersion", 22);
		return layout;
	}

	private static List<ManagedLayoutRecord> buildManagedLayoutRecords(double radius, double heightRadius, int floorLevel,
			boolean shellOnly, boolean curtain, boolean usesCustomInteriorLayout,
			Map<Long, String> interiorBlueprintByOffset) {
		List<ManagedLayoutRecord> records = new ArrayList<>();
		int searchRadius = Mth.m_14165_(radius + 2.0);
		int verticalSearchRadius = Mth.m_14165_(heightRadius + 2.0);
		for (int x = -searchRadius; x <= searchRadius; ++x) {
			for (int y = -verticalSearchRadius; y <= verticalSearchRadius; ++y) {
				for (int z = -searchRadius; z <= searchRadius; ++z) {
					ManagedLayoutEntry entry = createManagedLayoutEntry(x, y, z, radius, heightRadius, floorLevel,
							shellOnly, curtain, usesCustomInteriorLayout, interiorBlueprintByOffset);
					if (entry == null || entry.layer() == ManagedBlockLayer.NONE) {
						continue;
					}
					records.add(new ManagedLayoutRecord(x, y, z, entry.layer(), entry.blockState()));
				}
			}
		}
		return records;
	}

	private static List<ManagedLayoutRecord> buildCurtainShellLayoutRecords(double radius, double heightRadius) {
		List<ManagedLayoutRecord> records = new ArrayList<>();
		double radiusSq = radius * radius;
		double innerRadius = Math.max(radius - 1.0, 0.0);
		double innerRadiusSq = innerRadius * innerRadius;
		double heightScale = radius / Math.max(heightRadius, 0.0001);
		int searchRadius = Mth.m_14165_(radius + 1.0 + 1.0);
		int verticalSearchRadius = Mth.m_14165_(heightRadius + 1.0);

		for (int y = -verticalSearchRadius; y <= verticalSearchRadius; ++y) {
			double scaledY = (double) y * heightScale;
			double yTerm = scaledY * scaledY;
			if (yTerm >= radiusSq) {
				continue;
			}
			for (int x = -searchRadius; x <= searchRadius; ++x) {
				double xyTerm = (double) x * x + yTerm;
				if (xyTerm >= radiusSq) {
					continue;
				}

				// Only the z range between the inner and outer ellipsoid surfaces forms the shell.
				double maxRemainder = radiusSq - xyTerm;
				// The 1.0E-7 keeps a point exactly on the outer surface out, matching the strict
				// >= tests above. With radius 3 and height radius 3, the column x=0, y=0 gives
				// maxRemainder 9 and minRemainder 4, so only z=2 and z=-2 are added.
				int maxZ = Mth.m_14107_(Math.sqrt(Math.max(maxRemainder - 1.0E-7, 0.0)));
				double minRemainder = innerRadiusSq - xyTerm;
				int minPositiveZ = minRemainder <= 0.0 ? 0 : Mth.m_14165_(Math.sqrt(minRemainder));

				if (maxZ < minPositiveZ) {
					continue;
				}

				for (int z = minPositiveZ; z <= maxZ; ++z) {
					records.add(new ManagedLayoutRecord(x, y, z, ManagedBlockLayer.OUTSIDE, ""));
					// z=0 is its own mirror, so it is added only once.
					if (z != 0) {
						records.add(new ManagedLayoutRecord(x, y, -z, ManagedBlockLayer.OUTSIDE, ""));
					}
				}
			}
		}

		return records;
	}

	private static ListTag getOrCreateManagedBuildLayout(LivingEntity caster, CompoundTag barrier, Vec3 center,
			Vec3 direction) {
		// A layout cached on the caster wins over the barrier's own. It stays in use until
		// clearManagedBuildLayout removes it, even if the barrier has changed.
		if (caster != null && caster.getPersistentData().m_128425_("jujutsucraft_aurelionite:managed_barrier_build_layout", 9)) {
			return caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_build_layout", 10);
		}

		ListTag layout = getOrCreateBarrierShapeLayout(barrier);
		ListTag generated;
		if (isCurtain(barrier)) {
			generated = buildCurtainStyleBuildLayout(layout, center, direction);
		} else if (isEmptyBarrier(barrier)) {
			double baseRadius = Math.max(getBarrierRadius(barrier), 0.75);
			double baseHeightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
			generated = buildNativeStyleEmptyBarrierLayout(layout, center, direction, baseRadius, baseHeightRadius);
		} else {
			generated = layout;
		}
		if (caster != null) {
			caster.getPersistentData().m_128365_("jujutsucraft_aurelionite:managed_barrier_build_layout", generated);
		}
		return generated;
	}

	private static void clearManagedBuildLayout(LivingEntity caster) {
		if (caster == null)
			return;
		caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_build_layout");
	}

	private static ManagedLayoutEntry createManagedLayoutEntry(int offsetX, int offsetY, int offsetZ, double radius,
			double heightRadius, int floorLevel, boolean shellOnly, boolean curtain,
			boolean usesCustomInteriorLayout, Map<Long, String> interiorBlueprintByOffset) {
		// The classifiers take dy with the opposite sign to offsetY, but the blueprint lookup
		// below uses offsetY as stored.
		double dy = -offsetY;
		ManagedBlockLayer layer = curtain
				? classifyManagedSample(offsetX, dy, offsetZ, radius, heightRadius, floorLevel, true, 1.0, 0.0)
				: classifyManagedSample(offsetX, dy, offsetZ, radius, heightRadius, floorLevel,
						shellOnly && !usesCustomInteriorLayout);
		// Shell blocks are kept before the shell-only check, so shell-only and curtain barriers
		// still get their outer layer.
		if (layer == ManagedBlockLayer.OUTSIDE) {
			return new ManagedLayoutEntry(ManagedBlockLayer.OUTSIDE, "");
		}
		if ((shellOnly || curtain) && !usesCustomInteriorLayout) {
			return null;
		}
		if (layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR) {
			return new ManagedLayoutEntry(layer, "");
		}

		if (isManagedInteriorVolumeRelative(offsetX, dy, offsetZ, radius, heightRadius)) {
			int floorOffset = clampFloorLevel(floorLevel);
			// With floor level 2 (clamped to -32..32), interior cells with dy 3 or more, that is
			// offsetY -3 or lower, become underfloor fill rather than clear or custom blocks.
			if (dy > floorOffset) {
				return new ManagedLayoutEntry(ManagedBlockLayer.UNDERFLOOR_FILL, "");
			}

			if (usesCustomInteriorLayout) {
				String blockState = interiorBlueprintByOffset.get(BlockPos.m_121882_(offsetX, offsetY, offsetZ));
				if (blockState != null && !blockState.isBlank()) {
					return new ManagedLayoutEntry(ManagedBlockLayer.CUSTOM, blockState);
				}
			}
			return new ManagedLayoutEntry(ManagedBlockLayer.CLEAR, "jujutsucraft:in_barrier");
		}

		return null;
	}

	private static String getBuildModeBarrierId(Player player) {
		return getRootData(player).m_128461_("BuildModeBarrierId");
	}

	private static void setBuildModeBarrierId(Player player, String barrierId) {
		CompoundTag root = getRootData(player);
		// A null or blank id clears build mode rather than storing an empty id.
		if (barrierId == null || barrierId.isBlank()) {
			root.m_128473_("BuildModeBarrierId");
			return;
		}
		root.m_128359_("BuildModeBarrierId", barrierId);
	}

	private static ListTag getBuildPreviewBlocks(Player player) {
		CompoundTag root = getRootData(player);
		if (!root.m_128425_("BuildModePreviewBlocks", 9)) {
			root.m_128365_("BuildModePreviewBlocks", new ListTag());
		}
		return root.m_128437_("BuildModePreviewBlocks", 10);
	}

	private static void clearBuildPreviewState(Player player) {
		CompoundTag root = getRootData(player);
		root.m_128473_("BuildModeBarrierId");
		root.m_128473_("BuildModeDimension");
		root.m_128473_("BuildModePreviewBlocks");
	}

	/**
	 * A barrier with a blank Id never counts as in build mode, even when no build-mode id is
	 * stored.
	 */
	private static boolean isBuildModeActive(Player player, CompoundTag barrier) {
		return player != null
				&& barrier != null
				&& !barrier.m_128461_("Id").isBlank()
				&& barrier.m_128461_("Id").equals(getBuildModeBarrierId(player));
	}

	/**
	 * Clears only if at least one of the three build-mode keys is present with its expected type.
	 */
	private static void cleanupLegacyBuildPreviewIfPresent(ServerPlayer player) {
		if (player == null) {
			return;
		}
		CompoundTag root = getRootData(player);
		if (!root.m_128425_("BuildModeBarrierId", 8)
				&& !root.m_128425_("BuildModeDimension", 8)
				&& !root.m_128425_("BuildModePreviewBlocks", 9)) {
			return;
		}

		clearBuildPreview(player);
	}

	private static double clamp(double value, double min, double max) {
		return Mth.m_14008_(value, min, max);
	}

	private static int clampOffset(int value) {
		// Offsets are kept within -64..64.
		return Mth.m_14045_(value, -64, 64);
	}

	private static int clampFloorLevel(int value) {
		return Mth.m_14045_(value, -32, 32);
	}

	private static boolean usesNumericAmount(BarrierControlAction action) {
		return switch (action) {
			case ADJUST_DIAMETER,
					ADJUST_HEIGHT_SCALE,
					ADJUST_FLOOR_LEVEL,
					ADJUST_HARDNESS_TOTAL,
					ADJUST_HARDNESS_SHARE,
					ADJUST_OFFSET_X,
					ADJUST_OFFSET_Y,
					ADJUST_OFFSET_Z -> true;
			default -> false;
		};
	}

}

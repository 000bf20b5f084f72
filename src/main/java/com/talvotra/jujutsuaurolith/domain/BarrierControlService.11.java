package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
	private static final ResourceLocation DOMAIN_HOLE_ID = ResourceLocation.parse("jujutsucraft:domain_hole");

	/**
	 * Entries store this enum both by ordinal (the layout "layer" int read through values()) and
	 * by name(), so reordering or renaming constants changes how existing data is read.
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
	 * The offset is origin minus pos, so dx, dy and dz are mirrored relative to the grid origin.
	 * Floor level 0 and one-block shell thicknesses are fixed here.
	 */
	private static ManagedBlockLayer classifyManagedBlock(BlockPos pos, Vec3 center, double radius, double heightRadius,
			boolean shellOnly) {
		if (pos != null && center != null) {
			BlockPos origin = getManagedBarrierGridOrigin(center);
			double dx = origin.m_123341_() - pos.m_123341_();
			double dy = origin.m_123342_() - pos.m_123342_();
			double dz = origin.m_123343_() - pos.m_123343_();
			return classifyManagedSample(dx, dy, dz, radius, heightRadius, 0, shellOnly);
		}
		return ManagedBlockLayer.NONE;
	}

	private static ManagedBlockLayer classifyManagedSample(double dx, double dy, double dz, double radius,
			double heightRadius, int floorLevel, boolean shellOnly) {
		return classifyManagedSample(dx, dy, dz, radius, heightRadius, floorLevel, shellOnly, 1.0D, 1.0D);
	}

	// Outer shell first, then the inner shell, then the floor slice; everything else is left untouched.
	private static ManagedBlockLayer classifyManagedSample(double dx, double dy, double dz, double radius,
			double heightRadius, int floorLevel, boolean shellOnly, double outsideShellThickness,
			double insideShellThickness) {
		double distanceSq = scaledEllipsoidDistanceSq(dx, dy, dz, radius, heightRadius);
		double outerRadiusSq = radius * radius;
		if (distanceSq >= outerRadiusSq) {
			return ManagedBlockLayer.NONE;
		}
		// Clamped at zero because a negative inner radius would square to a positive value and
		// misclassify the core. With radius 10 and thickness 1, OUTSIDE covers scaled distances
		// from 9 up to 10.
		double outsideInnerRadius = Math.max(radius - outsideShellThickness, 0.0D);
		if (distanceSq >= outsideInnerRadius * outsideInnerRadius) {
			return ManagedBlockLayer.OUTSIDE;
		}
		double insideInnerRadius = Math.max(radius - outsideShellThickness - insideShellThickness, 0.0D);
		// In shell-only mode the inside band is also reported as OUTSIDE, so the shell is two
		// bands thick and nothing inside it is classified.
		if (shellOnly) {
			return distanceSq >= insideInnerRadius * insideInnerRadius ? ManagedBlockLayer.OUTSIDE
					: ManagedBlockLayer.NONE;
		}
		if (distanceSq >= insideInnerRadius * insideInnerRadius) {
			return ManagedBlockLayer.INSIDE;
		}
		int floorDy = clampFloorLevel(floorLevel);
		int roundedDy = (int) Math.round(dy);
		// With an integer floorDy this holds only when roundedDy equals floorDy, so the floor is a
		// single slice.
		if (roundedDy >= floorDy && roundedDy < floorDy + 1) {
			return ManagedBlockLayer.FLOOR;
		}
		return ManagedBlockLayer.NONE;
	}

	private static boolean isEmptyBarrier(CompoundTag barrier) {
		return barrier != null && !isCurtain(barrier) && !isShellOnly(barrier);
	}

	private static boolean isEmptyManagedBarrier(LivingEntity caster) {
		return caster != null && !isCurtainManagedBarrier(caster)
				&& !caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only");
	}

	private static ListTag buildNativeStyleEmptyBarrierLayout(ListTag baseLayout, Vec3 center, Vec3 source,
			double radius, double heightRadius) {
		if (baseLayout != null && !baseLayout.isEmpty()) {
			BlockPos origin = getManagedBarrierGridOrigin(center == null ? Vec3.f_82478_ : center);
			Vec3 effectiveSource = source == null ? center : source;
			Vec3 rel = effectiveSource.m_82546_(center);
			// The vertical offset is stretched by radius/heightRadius so the ellipsoid compares
			// like a sphere. The 0.0001 floor keeps a zero height radius from dividing by zero.
			// Radius 10, heightRadius 5 and rel.y 4 give scaledDy 8.
			double scaledDy = rel.f_82480_ * (radius / Math.max(heightRadius, 0.0001D));
			double scaledDistSq = rel.f_82479_ * rel.f_82479_ + rel.f_82481_ * rel.f_82481_ + scaledDy * scaledDy;
			// A source outside the ellipsoid is pulled back onto its surface.
			Vec3 buildOrigin;
			if (scaledDistSq < radius * radius) {
				buildOrigin = effectiveSource;
			} else {
				double scaledDist = Math.sqrt(scaledDistSq);
				// Scaling the unscaled offset by radius/scaledDist lands exactly on the ellipsoid
				// surface. A scaled distance of 20 with radius 10 halves the offset.
				double t = radius / scaledDist;
				buildOrigin = center.m_82520_(rel.f_82479_ * t, rel.f_82480_ * t, rel.f_82481_ * t);
			}
			int buildOffsetX = Math.round((float) buildOrigin.f_82479_) - origin.m_123341_();
			int buildOffsetY = Math.round((float) buildOrigin.f_82480_) - origin.m_123342_();
			int buildOffsetZ = Math.round((float) buildOrigin.f_82481_) - origin.m_123343_();
			List<CompoundTag> orderedEntries = new ArrayList<>(baseLayout.size());
			for (int index = 0; index < baseLayout.size(); index++) {
				orderedEntries.add(baseLayout.m_128728_(index).m_6426_());
			}
			// Nearest to the build origin first. At equal distance, larger |y| goes first, so
			// poles come before the equator. y, x and z only make the order deterministic.
			orderedEntries.sort(Comparator.comparingDouble((CompoundTag layoutEntry) -> layoutEntrySourceDistanceSq(
					layoutEntry, buildOffsetX, buildOffsetY, buildOffsetZ))
					.thenComparingInt(layoutEntry -> -Math.abs(layoutEntry.m_128451_("y")))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("y"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("x"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("z")));
			ListTag reordered = new ListTag();
			for (CompoundTag entry : orderedEntries) {
				reordered.add(entry);
			}
			return reordered;
		}
		// A null or empty base layout yields an empty list, never null.
		return new ListTag();
	}

	private static ListTag buildCurtainStyleBuildLayout(ListTag baseLayout, Vec3 center, Vec3 source) {
		if (baseLayout != null && !baseLayout.isEmpty()) {
			BlockPos origin = getManagedBarrierGridOrigin(center == null ? Vec3.f_82478_ : center);
			Vec3 effectiveSource = source == null ? center : source;
			int sourceOffsetX = Math.round((float) effectiveSource.f_82479_) - origin.m_123341_();
			int sourceOffsetY = Math.round((float) effectiveSource.f_82480_) - origin.m_123342_();
			int sourceOffsetZ = Math.round((float) effectiveSource.f_82481_) - origin.m_123343_();
			List<CompoundTag> orderedEntries = new ArrayList<>(baseLayout.size());
			for (int index = 0; index < baseLayout.size(); index++) {
				orderedEntries.add(baseLayout.m_128728_(index).m_6426_());
			}
			// The stored rank dominates. Source distance and then angular phase only order entries
			// of equal rank, which gives a sweep around the center.
			orderedEntries.sort(Comparator.comparingDouble(BarrierControlService::getLayoutEntryRank)
					.thenComparingDouble(layoutEntry -> layoutEntrySourceDistanceSq(layoutEntry, sourceOffsetX,
							sourceOffsetY, sourceOffsetZ))
					.thenComparingDouble(BarrierControlService::layoutEntryAngularPhase)
					.thenComparingInt(layoutEntry -> -Math.abs(layoutEntry.m_128451_("y")))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("y"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("x"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("z")));
			ListTag reordered = new ListTag();
			for (CompoundTag entry : orderedEntries) {
				reordered.add(entry);
			}
			return reordered;
		}
		return new ListTag();
	}

	private static double layoutEntrySourceDistanceSq(CompoundTag entry, int sourceOffsetX, int sourceOffsetY,
			int sourceOffsetZ) {
		int dx = entry.m_128451_("x") - sourceOffsetX;
		int dy = entry.m_128451_("y") - sourceOffsetY;
		int dz = entry.m_128451_("z") - sourceOffsetZ;
		return dx * dx + dy * dy + dz * dz;
	}

	private static double layoutEntryCenterDistanceSq(CompoundTag entry) {
		int dx = entry.m_128451_("x");
		int dy = entry.m_128451_("y");
		int dz = entry.m_128451_("z");
		return dx * dx + dy * dy + dz * dz;
	}

	// Horizontal angle around the center, normalized to the range 0..1.
	private static double layoutEntryAngularPhase(CompoundTag entry) {
		// atan2 spans -π..π, so adding π and dividing by 2π maps it to 0..1. An entry on the +x
		// axis gives 0.5, and one on the -x axis with z 0 gives 1.0.
		return (Math.atan2(entry.m_128451_("z"), entry.m_128451_("x")) + 3.141592653589793D) / 6.283185307179586D;
	}

	private static double trackedEntrySourceDistanceSq(CompoundTag entry, BlockPos origin, int sourceOffsetX,
			int sourceOffsetY, int sourceOffsetZ) {
		// Tracked entries hold world coordinates, so the grid origin is subtracted before
		// comparing with grid-relative source offsets.
		int dx = entry.m_128451_("x") - origin.m_123341_() - sourceOffsetX;
		int dy = entry.m_128451_("y") - origin.m_123342_() - sourceOffsetY;
		int dz = entry.m_128451_("z") - origin.m_123343_() - sourceOffsetZ;
		return dx * dx + dy * dy + dz * dz;
	}

	private static double trackedEntryCenterDistanceSq(CompoundTag entry, BlockPos origin) {
		int dx = entry.m_128451_("x") - origin.m_123341_();
		int dy = entry.m_128451_("y") - origin.m_123342_();
		int dz = entry.m_128451_("z") - origin.m_123343_();
		return dx * dx + dy * dy + dz * dz;
	}

	private static double layoutBuildRank(int dx, int dy, int dz, double radius, double heightRadius, boolean curtain,
			ManagedBlockLayer layer) {
		// Rank grows with vertical distance from the top pole and with horizontal distance, so
		// lower ranks sit near the top and center.
		int poleOffsetY = Mth.m_14165_(heightRadius);
		double distanceFromTop = Math.abs(poleOffsetY - dy);
		double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
		// Curtains ignore the layer and weight horizontal spread less (0.2 instead of 0.25).
		if (curtain) {
			return distanceFromTop + horizontalDistance * 0.2D;
		}
		double bias;
		switch (layer) {
			case OUTSIDE:
				bias = 0.0D;
				break;
			case INSIDE:
				bias = 0.3D;
				break;
			case FLOOR:
			case UNDERFLOOR_FILL:
				bias = 0.45D;
				break;
			case CUSTOM:
				bias = 0.55D;
				break;
			case CLEAR:
				bias = 0.65D;
				break;
			case NONE:
				bias = 1.0D;
				break;
			default:
				throw new IncompatibleClassChangeError();
		}
		// All biases are below 1, so layers only reorder blocks whose geometric ranks lie within
		// one unit. dx 3, dz 4 at the pole height on INSIDE gives 0 + 5 × 0.25 + 0.3 = 1.55.
		double layerBias = bias;
		return distanceFromTop + horizontalDistance * 0.25D + layerBias;
	}

	private static double getLayoutEntryRank(CompoundTag entry) {
		// NBT type 6 is double. A missing or differently typed rank counts as 0.
		return entry.m_128425_("rank", 6) ? entry.m_128459_("rank") : 0.0D;
	}

	private static double getMaxLayoutRank(ListTag shapeLayout) {
		if (shapeLayout != null && !shapeLayout.isEmpty()) {
			// Reads only the last entry, so this is the maximum only while the layout is sorted by
			// ascending rank.
			return getLayoutEntryRank(shapeLayout.m_128728_(shapeLayout.size() - 1));
		}
		return 0.0D;
	}

	private static boolean isManagedShellBlockString(String placedBlock) {
		return "jujutsucraft:jujutsu_barrier".equals(placedBlock)
				|| "jujutsucraft_aurelionite:curtain_barrier".equals(placedBlock);
	}

	private static int layerBuildPriority(ManagedBlockLayer layer) {
		int priority;
		switch (layer) {
			case OUTSIDE:
				priority = 3;
				break;
			case INSIDE:
				priority = 2;
				break;
			case FLOOR:
				priority = 1;
				break;
			case UNDERFLOOR_FILL:
				priority = 1;
				break;
			case CUSTOM:
				priority = 4;
				break;
			case CLEAR:
				priority = 0;
				break;
			case NONE:
				priority = 5;
				break;
			default:
				throw new IncompatibleClassChangeError();
		}
		return priority;
	}

	private static void placeManagedBlock(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId,
			ManagedBlockLayer layer, String explicitBlockState, ListTag placedBlocks,
			Map<Long, CompoundTag> trackedEntries, boolean allowRepair) {
		long posKey = pos.m_121878_();
		String blockName = explicitBlockState != null && !explicitBlockState.isBlank() ? explicitBlockState
				: resolveManagedLayerBlock(caster, layer);
		if (blockName.isBlank()) {
			return;
		}
		BlockState currentState = level.m_8055_(pos);
		BlockEntity existingEntity = level.m_7702_(pos);
		CompoundTag trackedEntry = trackedEntries.get(posKey);
		// A tracked position is never overwritten with a different block. It is only restored to
		// what was recorded, and only when repair is allowed and the block has gone.
		if (trackedEntry != null) {
			if (!allowRepair) {
				return;
			}
			String trackedBlock = trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
			if (!trackedBlock.equals(blockName)) {
				return;
			}
			if (matchesManagedBlock(level, pos, trackedBlock)) {
				return;
			}
			repairManagedBlock(level, pos, caster, barrierId, trackedEntry);
			return;
		}
		// Underfloor fill only goes into air or in_barrier, so existing terrain below the floor is
		// kept.
		if (layer == ManagedBlockLayer.UNDERFLOOR_FILL && !canPlaceManagedUnderfloorFill(currentState)) {
			return;
		}
		// Barrier blocks that are this caster's placeholders or adoptable native barriers may be
		// built over without clearing.
		boolean replaceableBarrierPlaceholder = isReplaceableManagedBarrierPlaceholder(existingEntity, caster,
				barrierId) || isAdoptableNativeBarrierBlock(existingEntity);
		String oldBlock = resolveManagedOldBlock(currentState, existingEntity);
		boolean placed;
		if (layer == ManagedBlockLayer.OUTSIDE) {
			if ("jujutsucraft:jujutsu_barrier".equals(blockName)) {
				placed = placeManagedBarrierBlock(level, pos, caster, barrierId, oldBlock);
			} else {
				if ("jujutsucraft_aurelionite:curtain_barrier".equals(blockName)
						&& isCurtainShellBlockedByTerrain(level, pos, currentState)) {
					return;
				}
				if (DomainBarrierUtil.isBarrier(level, pos) && !replaceableBarrierPlaceholder
						&& !clearBlockingOrphanBarrierArtifact(level, pos, existingEntity)) {
					return;
				}
				placed = placeSimpleManagedBlock(level, pos, blockName);
			}
		} else {
			if (DomainBarrierUtil.isBarrier(level, pos) && !replaceableBarrierPlaceholder) {
				if (!clearBlockingOrphanBarrierArtifact(level, pos, existingEntity)) {
					return;
				}
				// State and entity are re-read after clearing so oldBlock records what remains,
				// not the barrier that was removed.
				currentState = level.m_8055_(pos);
				existingEntity = level.m_7702_(pos);
				oldBlock = resolveManagedOldBlock(currentState, existingEntity);
			}
			placed = placeSimpleManagedBlock(level, pos, blockName);
			if (placed) {
				tagManagedBlockEntity(level, pos, caster, barrierId, layer);
			}
		}
		// Only successful placements are recorded. The entry goes into both collections, so a
		// later call at this position takes the repair path.
		if (!placed) {
			return;
		}
		CompoundTag entry = new CompoundTag();
		entry.m_128405_("x", pos.m_123341_());
		entry.m_128405_("y", pos.m_123342_());
		entry.m_128405_("z", pos.m_123343_());
		entry.m_128359_("jujutsucraft_aurelionite:managed_barrier_placed_block", blockName);
		entry.m_128359_("jujutsucraft_aurelionite:managed_barrier_old_block", oldBlock);
		entry.m_128359_("jujutsucraft_aurelionite:managed_barrier_layer", layer.name());
		placedBlocks.add(entry);
		trackedEntries.put(posKey, entry);
	}

	private static boolean matchesManagedBlock(ServerLevel level, BlockPos pos, String placedBlock) {
		return stateToBlockString(level.m_8055_(pos)).equals(placedBlock);
	}

	private static boolean hasPendingManagedLayoutRepairs(ServerLevel level, LivingEntity caster, CompoundTag barrier,
			Vec3 center, ListTag shapeLayout) {
		if (shapeLayout != null && !shapeLayout.isEmpty()) {
			BlockPos origin = getManagedBarrierGridOrigin(center);
			for (int index = 0; index < shapeLayout.size(); index++) {
				CompoundTag entry = shapeLayout.m_128728_(index);
				// The layer is looked up by ordinal, which ties saved layouts to the enum's
				// declaration order.
				ManagedBlockLayer layer = ManagedBlockLayer.values()[entry.m_128451_("layer")];
				String expectedBlock = getManagedLayoutExpectedBlock(caster, layer, entry.m_128461_("state"));
				if (!expectedBlock.isBlank()) {
					BlockPos pos = origin.m_7918_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
					if (!isManagedLayoutPositionSatisfied(level, pos, layer, expectedBlock)) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	private static String getManagedLayoutExpectedBlock(LivingEntity caster, ManagedBlockLayer layer,
			String explicitBlockState) {
		return explicitBlockState != null && !explicitBlockState.isBlank() ? explicitBlockState
				: resolveManagedLayerBlock(caster, layer);
	}

	private static boolean isManagedLayoutPositionSatisfied(ServerLevel level, BlockPos pos, ManagedBlockLayer layer,
			String expectedBlock) {
		if (matchesManagedBlock(level, pos, expectedBlock)) {
			return true;
		}
		// A curtain cell blocked by solid terrain counts as satisfied, so it does not keep
		// reporting a pending repair.
		if (layer == ManagedBlockLayer.OUTSIDE && "jujutsucraft_aurelionite:curtain_barrier".equals(expectedBlock)
				&& isCurtainShellBlockedByTerrain(level, pos, level.m_8055_(pos))) {
			return true;
		}
		if (layer != ManagedBlockLayer.UNDERFLOOR_FILL) {
			return false;
		}
		BlockState currentState = level.m_8055_(pos);
		if (canPlaceManagedUnderfloorFill(currentState)) {
			return false;
		}
		// Underfloor fill is satisfied when something other than air, in_barrier, a barrier or a
		// domain hole fills the spot.
		return !DomainBarrierUtil.isBarrier(level, pos)
				&& !DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(currentState.m_60734_()));
	}

	private static boolean canPlaceManagedUnderfloorFill(BlockState currentState) {
		return currentState != null
				&& (currentState.m_60795_() || "jujutsucraft:in_barrier".equals(stateToBlockString(currentState)));
	}

	// Solid terrain that is neither a barrier nor a domain hole keeps the curtain shell from being placed.
	private static boolean isCurtainShellBlockedByTerrain(ServerLevel level, BlockPos pos, BlockState currentState) {
		if (level != null && pos != null && currentState != null) {
			if (!currentState.m_60795_() && !"jujutsucraft:in_barrier".equals(stateToBlockString(currentState))) {
				if (DomainBarrierUtil.isBarrier(level, pos)) {
					return false;
				}
				if (DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(currentState.m_60734_()))) {
					return false;
				}
				// Non-air blocks with an empty collision shape do not block the curtain.
				return !currentState.m_60812_(level, pos).m_83281_();
			}
			return false;
		}
		return false;
	}

	private static void repairManagedBlock(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId,
			CompoundTag trackedEntry) {
		String placedBlock = trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
		if (isManagedShellBlockString(placedBlock)) {
			if ("jujutsucraft_aurelionite:curtain_barrier".equals(placedBlock)) {
				if (isCurtainShellBlockedByTerrain(level, pos, level.m_8055_(pos))) {
					return;
				}
				placeSimpleManagedBlock(level, pos, placedBlock);
			} else {
				// The recorded old block is passed on, so the original terrain stays the restore
				// target after repeated repairs.
				placeManagedBarrierBlock(level, pos, caster, barrierId,
						trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block"));
			}
			return;
		}
		if (DomainBarrierUtil.isBarrier(level, pos)) {
			BlockEntity existingEntity = level.m_7702_(pos);
			if (!isReplaceableManagedBarrierPlaceholder(existingEntity, caster, barrierId)
					&& !isAdoptableNativeBarrierBlock(existingEntity)
					&& !clearBlockingOrphanBarrierArtifact(level, pos, existingEntity)) {
				return;
			}
		}
		if (placeSimpleManagedBlock(level, pos, placedBlock)) {
			// The layer is taken from the world here, not from the tracked entry's stored layer
			// name.
			tagManagedBlockEntity(level, pos, caster, barrierId, inferManagedLayer(level, pos, caster));
		}
	}

	// Removes a barrier block that no caster or managed barrier claims; returns whether the position was cleared.
	private static boolean clearBlockingOrphanBarrierArtifact(ServerLevel level, BlockPos pos,
			BlockEntity existingEntity) {
		if (level != null && pos != null && DomainBarrierUtil.isBarrier(level, pos)) {
			// A barrier with no block entity carries no claim and is removed outright.
			if (existingEntity == null) {
				level.m_7471_(pos, false);
				return true;
			}
			if (restoreStaleTaggedBarrierArtifact(level, pos, existingEntity)) {
				return true;
			}
			if (isAdoptableNativeBarrierBlock(existingEntity)) {
				return false;
			}
			// Any managed flag, block id, caster name or old_block string (type 8 is string)
			// counts as a claim and leaves the block in place.
			CompoundTag data = existingEntity.getPersistentData();
			if (data.m_128471_("jujutsucraft_aurelionite:managed_barrier")) {
				return false;
			}
			if (data.m_128425_("jujutsucraft_aurelionite:managed_barrier_block_id", 8)
					&& !data.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id").isBlank()) {
				return false;
			}
			if (!data.m_128461_("caster").isBlank()) {
				return false;
			}
			if (data.m_128425_("old_block", 8) && !data.m_128461_("old_block").isBlank()) {
				return false;
			}
			level.m_7471_(pos, false);
			return true;
		}
		return false;
	}

	private static boolean restoreStaleTaggedBarrierArtifact(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
		if (level != null && pos != null && blockEntity != null) {
			CompoundTag data = blockEntity.getPersistentData();
			if (!looksLikeTaggedBarrierArtifact(data)) {
				return false;
			}
			LivingEntity taggedCaster = resolveTaggedBarrierCaster(level, data.m_128461_("caster"));
			// Only a tagged block whose caster no longer resolves as live is restored to its old
			// block.
			if (isLiveTaggedBarrierCaster(taggedCaster, data)) {
				return false;
			}
			restoreTrackedBlock(level, pos, data.m_128461_("old_block"));
			return true;
		}
		return false;
	}
}

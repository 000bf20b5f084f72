package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
	private static final ResourceLocation DOMAIN_HOLE_ID = ResourceLocation.parse("jujutsucraft:domain_hole");

	private enum BarrierMode {
		NORMAL,
		EMPTY,
		CURTAIN
	}

	private record ManagedLayoutEntry(ManagedBlockLayer layer, String blockState) {
	}

	private record ManagedLayoutRecord(int offsetX, int offsetY, int offsetZ, ManagedBlockLayer layer, String blockState) {
	}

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
	 * Any one marker is enough. The mod's own keys, a bare "caster" id, or a non-blank string
	 * "old_block" (tag type 8) all count, so blocks tagged by other barrier code also match.
	 */
	private static boolean looksLikeTaggedBarrierArtifact(CompoundTag blockData) {
		if (blockData == null) {
			return false;
		}
		if (blockData.m_128471_("jujutsucraft_aurelionite:managed_barrier")) {
			return true;
		}
		if (!blockData.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id").isBlank()) {
			return true;
		}
		if (!blockData.m_128461_("jujutsucraft_aurelionite:managed_barrier_owner").isBlank()) {
			return true;
		}
		if (!blockData.m_128461_("caster").isBlank()) {
			return true;
		}
		return blockData.m_128425_("old_block", 8) && !blockData.m_128461_("old_block").isBlank();
	}

	/**
	 * Returns null for a null or blank id, a string that is not a UUID, or an entity that is not
	 * living.
	 */
	private static LivingEntity resolveTaggedBarrierCaster(ServerLevel level, String casterId) {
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
	 * Caster kinds are checked in order: managed, then generic, then the domain-expansion effect.
	 * A managed caster needs a built volume, and its barrier id must match the block's id. A block
	 * with no stored id accepts any managed barrier of that caster.
	 */
	private static boolean isLiveTaggedBarrierCaster(LivingEntity taggedCaster, CompoundTag blockData) {
		if (taggedCaster == null || !taggedCaster.m_6084_()) {
			return false;
		}
		if (isManagedBarrierCaster(taggedCaster)) {
			if (!hasConstructedBarrierVolume(taggedCaster)) {
				return false;
			}
			String expectedBarrierId = blockData == null ? "" : blockData.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id");
			return expectedBarrierId.isBlank() || expectedBarrierId.equals(taggedCaster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id"));
		}
		if (GenericBarrierService.isGenericBarrierCaster(taggedCaster)) {
			return GenericBarrierService.hasConstructedBarrierVolume(taggedCaster);
		}
		return taggedCaster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
	}

	/**
	 * UNDERFLOOR_FILL deliberately reads the floor key. CUSTOM and NONE return "", so callers must
	 * treat an empty string as "no block to place".
	 */
	private static String resolveManagedLayerBlock(LivingEntity caster, ManagedBlockLayer layer) {
		CompoundTag data = caster.getPersistentData();
		return switch (layer) {
			case OUTSIDE -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_outside"),
					"jujutsucraft:jujutsu_barrier"
			);
			case INSIDE -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_inside"),
					"jujutsucraft:domain_white"
			);
			case FLOOR -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_floor"),
					"jujutsucraft:domain_white"
			);
			case UNDERFLOOR_FILL -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_floor"),
					"jujutsucraft:domain_white"
			);
			case CLEAR -> "jujutsucraft:in_barrier";
			case CUSTOM, NONE -> "";
		};
	}

	private static String valueOrDefault(String value, String fallback) {
		return value != null && !value.isBlank() ? value : fallback;
	}

	private static boolean placeSimpleManagedBlock(ServerLevel level, BlockPos pos, String blockString) {
		return BarrierBlockStateService.applyBlockString(level, pos, blockString);
	}

	private static void tagManagedBlockEntity(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId) {
		tagManagedBlockEntity(level, pos, caster, barrierId, inferManagedLayer(level, pos, caster));
	}

	private static void tagManagedBlockEntity(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId, ManagedBlockLayer layer) {
		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity == null) {
			return;
		}
		applyManagedBlockEntityData(blockEntity, caster, barrierId, layer);
	}

	/**
	 * The caster UUID and access settings are rewritten on every call. The owner is only written
	 * when the caster has one, so an owner already on the block survives.
	 */
	private static void applyManagedBlockEntityData(BlockEntity blockEntity, LivingEntity caster, String barrierId, ManagedBlockLayer layer) {
		if (blockEntity == null || caster == null) {
			return;
		}
		CompoundTag data = blockEntity.getPersistentData();
		data.m_128379_("jujutsucraft_aurelionite:managed_barrier", true);
		data.m_128359_("jujutsucraft_aurelionite:managed_barrier_block_id", barrierId);
		data.m_128359_("caster", caster.m_20148_().toString());
		String ownerId = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner");
		if (!ownerId.isBlank()) {
			data.m_128359_("jujutsucraft_aurelionite:managed_barrier_owner", ownerId);
		}
		data.m_128379_("DefaultPassthrough", caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_access_default"));
		data.m_128379_("ExceptionBlacklist", caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_access_blacklist"));
		data.m_128365_("Exceptions", caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_access_exceptions", 8).m_6426_());
		data.m_128359_("jujutsucraft_aurelionite:managed_barrier_layer", layer.name());
		blockEntity.m_6596_();
	}

	/**
	 * Order matters: a stored layer name wins and an unknown name falls through. A jujutsu_barrier
	 * block is OUTSIDE even with no caster. Everything else is classified from the caster's
	 * geometry.
	 */
	private static ManagedBlockLayer inferManagedLayer(ServerLevel level, BlockPos pos, LivingEntity caster) {
		if (level == null || pos == null) {
			return ManagedBlockLayer.NONE;
		}
		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity != null) {
			String storedLayer = blockEntity.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_layer");
			if (!storedLayer.isBlank()) {
				try {
					return ManagedBlockLayer.valueOf(storedLayer);
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		String blockString = stateToBlockString(level.m_8055_(pos));
		if ("jujutsucraft:jujutsu_barrier".equals(blockString)) {
			return ManagedBlockLayer.OUTSIDE;
		}
		if (caster == null) {
			return ManagedBlockLayer.NONE;
		}
		return classifyManagedBlockForCaster(caster, pos);
	}

	private static ManagedBlockLayer classifyManagedBlockForCaster(LivingEntity caster, BlockPos pos) {
		if (caster == null || pos == null) {
			return ManagedBlockLayer.NONE;
		}
		Vec3 center = getBarrierCenter(caster);
		// Radii are floored at 0.75, so a zero or tiny barrier still classifies positions instead
		// of treating everything as outside.
		double radius = Math.max(getManagedBarrierRadius(caster), 0.75);
		double heightRadius = Math.max(getManagedBarrierHeightRadius(caster), 0.75);
		if (isCurtainManagedBarrier(caster)) {
			// Curtains are a shell with no floor: one block of outer layer and no inner layer.
			BlockPos origin = getManagedBarrierGridOrigin(center);
			// Offsets are origin minus position, the reverse sign of a position-relative offset.
			return classifyManagedSample(
					origin.m_123341_() - pos.m_123341_(),
					origin.m_123342_() - pos.m_123342_(),
					origin.m_123343_() - pos.m_123343_(),
					radius,
					heightRadius,
					0,
					true,
					1.0D,
					0.0D
			);
		}
		return classifyManagedBlock(
				pos,
				center,
				radius,
				heightRadius,
				caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only")
		);
	}

	/**
	 * A layer stored in the tracked entry is preferred. Without one, inference needs the caster to
	 * be in a ServerLevel, or it yields NONE.
	 */
	private static ManagedBlockLayer resolveTrackedManagedLayer(LivingEntity caster, BlockPos pos, CompoundTag trackedEntry) {
		if (trackedEntry != null) {
			String storedLayer = trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_layer");
			if (!storedLayer.isBlank()) {
				try {
					return ManagedBlockLayer.valueOf(storedLayer);
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		return inferManagedLayer(caster.m_9236_() instanceof ServerLevel level ? level : null, pos, caster);
	}

	/**
	 * Only restores over what the barrier could have left: the block it placed, air, in_barrier, a
	 * barrier block or a domain hole. Anything else is left as is.
	 */
	private static boolean shouldRestoreManagedBlock(ServerLevel level, BlockPos pos, String placedBlock) {
		String currentBlock = stateToBlockString(level.m_8055_(pos));
		if (currentBlock.equals(placedBlock)) {
			return true;
		}
		if ("minecraft:air".equals(currentBlock) || "jujutsucraft:in_barrier".equals(currentBlock)) {
			return true;
		}
		return DomainBarrierUtil.isBarrier(level, pos)
				|| DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
	}

	private static void restoreTrackedBlock(ServerLevel level, BlockPos pos, String oldBlock) {
		// A missing original block restores to air.
		String restore = oldBlock == null || oldBlock.isBlank() ? "minecraft:air" : oldBlock;
		applyBlockString(level, pos, restore);
	}

	private static void applyBlockString(ServerLevel level, BlockPos pos, String blockString) {
		BarrierBlockStateService.applyBlockString(level, pos, blockString == null || blockString.isBlank() ? "minecraft:air" : blockString);
	}

	public static String toBlockStateString(BlockState state) {
		return stateToBlockString(state);
	}

	// Turns "Block{namespace:id}[props]" into "namespace:id[props]".
	private static String stateToBlockString(BlockState state) {
		return String.valueOf(state).replace("}", "").replace("Block{", "");
	}

	private static boolean isInsideActiveDomain(ServerPlayer player) {
		return GenericBarrierService.isInsideActiveDomain(player);
	}

	private static boolean overlapsActiveDomain(LivingEntity caster) {
		return GenericBarrierService.overlapsActiveDomain(caster, getManagedBarrierRadius(caster));
	}

	/**
	 * Picks the nearest live entity within 24 blocks whose centre lies within about 20 degrees of
	 * the look direction (dot product at least 0.94). Returns "player:<uuid>", "type:<entity id>",
	 * or null when nothing qualifies.
	 */
	private static String resolveTargetExceptionEntry(ServerPlayer player) {
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_().m_82541_();
		// The hitbox is stretched 24 blocks along the look vector and grown by 2, so candidates
		// off the exact ray still enter the fine check.
		AABB searchBox = player.m_20191_().m_82369_(look.m_82490_(24.0D)).m_82400_(2.0D);
		Entity targetEntity = null;
		double bestDistance = Double.MAX_VALUE;
		for (Entity candidate : player.m_9236_().m_6443_(
				Entity.class,
				searchBox,
				entity -> entity != player && entity.m_6084_()
		)) {
			Vec3 toTarget = candidate.m_20191_().m_82399_().m_82546_(eye);
			double distance = toTarget.m_82553_();
			// Near-zero distances are skipped because normalising a zero vector gives no
			// direction.
			if (distance > 24.0D || distance < 0.001D) {
				continue;
			}
			double alignment = toTarget.m_82541_().m_82526_(look);
			if (alignment < 0.94D || !(distance < bestDistance)) {
				continue;
			}
			bestDistance = distance;
			targetEntity = candidate;
		}
		if (targetEntity == null) {
			return null;
		}
		if (targetEntity instanceof Player targetPlayer) {
			return "player:" + targetPlayer.m_20148_();
		}
		ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(targetEntity.m_6095_());
		return typeId == null ? null : "type:" + typeId;
	}

	/**
	 * The box query is padded by one block and refined with the volume test. Targets are collected
	 * first and moved afterwards, so teleporting never runs inside the level query.
	 */
	private static void moveContainedEntities(ServerLevel level, LivingEntity caster, Vec3 oldCenter, CompoundTag barrier, Vec3 delta) {
		double radius = getBarrierRadius(barrier);
		double heightRadius = getBarrierHeightRadius(barrier);
		AABB bounds = new AABB(
				oldCenter.f_82479_ - radius - 1.0D,
				oldCenter.f_82480_ - heightRadius - 1.0D,
				oldCenter.f_82481_ - radius - 1.0D,
				oldCenter.f_82479_ + radius + 1.0D,
				oldCenter.f_82480_ + heightRadius + 1.0D,
				oldCenter.f_82481_ + radius + 1.0D
		);
		List<Entity> targetsToMove = new ArrayList<>();
		for (Entity target : level.m_6443_(
				Entity.class,
				bounds,
				entity -> entity != caster && entity.m_6084_()
		)) {
			if (!intersectsBarrierVolume(oldCenter, radius, heightRadius, target.m_20191_())
					&& !isInsideVolume(oldCenter, radius, heightRadius, target.m_20182_())) {
				continue;
			}
			targetsToMove.add(target);
		}

		for (Entity target : targetsToMove) {
			Vec3 destination = target.m_20182_().m_82549_(delta);
			if (!isShellOnly(barrier)) {
				// The floor clamp uses the moved centre. Shell-only barriers have no floor, so
				// they are not clamped.
				double minY = getBarrierFloorSurfaceY(oldCenter.m_82549_(delta), barrier);
				if (destination.f_82480_ < minY) {
					destination = new Vec3(destination.f_82479_, minY, destination.f_82481_);
				}
			}
			teleportContainedEntity(target, destination);
		}
	}

	/**
	 * Occupants are gathered from the caster's current volume. Only those that end up colliding
	 * are moved, by rescueCollapsedOccupants.
	 */
	private static void evacuateContainedEntitiesForCollapse(ServerLevel level, LivingEntity caster) {
		rescueCollapsedOccupants(
				level,
				getContainedEntities(
						level,
						caster,
						getBarrierCenter(caster),
						getManagedBarrierRadius(caster),
						getManagedBarrierHeightRadius(caster)
				)
		);
	}

	private static void liftContainedEntitiesAboveFloor(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center) {
		if (isShellOnly(barrier)) {
			return;
		}
		double radius = getBarrierRadius(barrier);
		double heightRadius = getBarrierHeightRadius(barrier);
		double floorSurfaceY = getBarrierFloorSurfaceY(center, barrier);
		// The box top is floor surface + 2, so only entities near the floor are candidates. The
		// filter's conditions are re-checked in the loop.
		AABB bounds = new AABB(
				center.f_82479_ - radius - 1.0D,
				center.f_82480_ - heightRadius - 1.0D,
				center.f_82481_ - radius - 1.0D,
				center.f_82479_ + radius + 1.0D,
				floorSurfaceY + 2.0D,
				center.f_82481_ + radius + 1.0D
		);
		for (LivingEntity target : level.m_6443_(
				LivingEntity.class,
				bounds,
				entity -> entity != caster && entity.m_6084_()
						&& (entity.m_20191_().f_82289_ + 0.001D < floorSurfaceY
								|| !level.m_45756_(entity, entity.m_20191_()))
		)) {
			if (!intersectsBarrierVolume(center, radius, heightRadius, target.m_20191_())
					&& !isInsideVolume(center, radius, heightRadius, target.m_20182_())) {
				continue;
			}
			boolean belowFloor = target.m_20191_().f_82289_ + 0.001D < floorSurfaceY;
			boolean colliding = !level.m_45756_(target, target.m_20191_());
			if (!belowFloor && !colliding) {
				continue;
			}
			// Feet snap to the floor surface. If that spot collides, up to 24 blocks above are
			// tried. If none is free, the entity still goes to the snapped spot.
			Vec3 snappedPosition = new Vec3(target.m_20185_(), floorSurfaceY, target.m_20189_());
			AABB snappedBounds = target.m_20191_().m_82383_(snappedPosition.m_82546_(target.m_20182_()));
			Vec3 safePosition = snappedPosition;
			if (!level.m_45756_(target, snappedBounds)) {
				Vec3 rescuedPosition = findFirstFreePositionAbove(level, target, snappedPosition, 24);
				if (rescuedPosition != null) {
					safePosition = rescuedPosition;
				}
			}
			teleportContainedEntity(target, safePosition);
		}
	}

	/**
	 * The surface is the top of the floor block. Origin y 64 with floor level 1 gives 64.0, and
	 * floor level 0 gives 65.0.
	 */
	private static double getBarrierFloorSurfaceY(Vec3 center, CompoundTag barrier) {
		BlockPos origin = getManagedBarrierGridOrigin(center);
		return origin.m_123342_() - getFloorLevel(barrier) + 1.0D;
	}

	private static List<Entity> getContainedEntities(ServerLevel level, LivingEntity caster, Vec3 center, double radius, double heightRadius) {
		AABB bounds = new AABB(
				center.f_82479_ - radius - 1.0D,
				center.f_82480_ - heightRadius - 1.0D,
				center.f_82481_ - radius - 1.0D,
				center.f_82479_ + radius + 1.0D,
				center.f_82480_ + heightRadius + 1.0D,
				center.f_82481_ + radius + 1.0D
		);
		List<Entity> occupants = new ArrayList<>();
		for (Entity target : level.m_6443_(
				Entity.class,
				bounds,
				entity -> entity != caster && entity.m_6084_()
		)) {
			if (!intersectsBarrierVolume(center, radius, heightRadius, target.m_20191_())
					&& !isInsideVolume(center, radius, heightRadius, target.m_20182_())) {
				continue;
			}
			occupants.add(target);
		}
		return occupants;
	}

	/**
	 * Occupants already free of collisions stay put. Ones with no free spot within 24 blocks are
	 * also left where they are.
	 */
	private static void rescueCollapsedOccupants(ServerLevel level, List<Entity> occupants) {
		for (Entity occupant : occupants) {
			if (occupant == null || !occupant.m_6084_() || level.m_45756_(occupant, occupant.m_20191_())) {
				continue;
			}
			Vec3 safePosition = findFirstFreePositionAbove(
					level,
					occupant,
					new Vec3(occupant.m_20185_(), occupant.m_20186_(), occupant.m_20189_()),
					24
			);
			if (safePosition != null) {
				teleportContainedEntity(occupant, safePosition);
			}
		}
	}

	/**
	 * Tries offsets 0 through maxOffset inclusive, so 24 gives 25 candidates. A negative maxOffset
	 * tries only offset 0. Y is floored first: base y 70.6 tries 70, 71, and so on. The box is
	 * shifted from the entity's current position, so base x and z are applied as well.
	 */
	private static Vec3 findFirstFreePositionAbove(ServerLevel level, Entity target, Vec3 base, int maxOffset) {
		if (target == null || base == null) {
			return null;
		}
		Vec3 current = target.m_20182_();
		for (int offset = 0; offset <= Math.max(maxOffset, 0); offset++) {
			Vec3 candidate = new Vec3(base.f_82479_, Math.floor(base.f_82480_) + offset, base.f_82481_);
			AABB movedBox = target.m_20191_().m_82383_(candidate.m_82546_(current));
			if (level.m_45756_(target, movedBox)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * The box point nearest the centre decides overlap. The box's centre is a second test.
	 */
	private static boolean intersectsBarrierVolume(Vec3 center, double radius, double heightRadius, AABB bounds) {
		if (center == null || bounds == null) {
			return false;
		}
		Vec3 closestPoint = new Vec3(
				Mth.m_14008_(center.f_82479_, bounds.f_82288_, bounds.f_82291_),
				Mth.m_14008_(center.f_82480_, bounds.f_82289_, bounds.f_82292_),
				Mth.m_14008_(center.f_82481_, bounds.f_82290_, bounds.f_82293_)
		);
		if (isInsideVolume(center, radius, heightRadius, closestPoint)) {
			return true;
		}
		return isInsideVolume(center, radius, heightRadius, bounds.m_82399_());
	}

	/**
	 * Players are moved through their connection so the client follows. Velocity is kept across
	 * the move in both branches.
	 */
	private static void teleportContainedEntity(Entity target, Vec3 destination) {
		Vec3 velocity = target.m_20184_();
		if (target instanceof ServerPlayer serverPlayer) {
			serverPlayer.f_8906_.m_9774_(
					destination.f_82479_,
					destination.f_82480_,
					destination.f_82481_,
					target.m_146908_(),
					target.m_146909_()
			);
			serverPlayer.m_20256_(velocity);
			serverPlayer.f_19812_ = true;
			serverPlayer.f_19864_ = true;
			return;
		}
		target.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
		target.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, target.m_146908_(), target.m_146909_());
		target.m_20256_(velocity);
		target.f_19812_ = true;
		target.f_19864_ = true;
		// Mobs drop their current path, which was planned from the old position.
		if (target instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}
	}
}

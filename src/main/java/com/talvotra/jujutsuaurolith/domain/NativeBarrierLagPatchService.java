/*
 * Does two things that both move entities out of places they should not be during domain building
 * and barrier removal. While a native domain is still being built, the caster's build step lifts
 * other living entities inside the domain sphere up to the domain floor. Separately, barrier cells
 * that were turned back into air are queued by level as packed longs in a shared static map. At
 * the end of each server tick, each level's set is taken out of the map, and any entity that
 * overlaps a queued cell and is not in free space is moved up to the first free spot. Both paths
 * share teleportEntity, which keeps the entity's velocity.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NativeBarrierLagPatchService {
	/**
	 * Entity types in this tag are left out of the push-out after a barrier is restored.
	 */
	private static final TagKey<EntityType<?>> NOT_LIVING_TAG = TagKey.m_203882_(Registries.f_256939_,
			ResourceLocation.parse("forge:not_living"));
	// Packed block positions per level that were restored to air and still need an entity push-out check
	private static final Map<ServerLevel, Set<Long>> PENDING_BARRIER_RESTORE_AIR = new HashMap<>();

	private NativeBarrierLagPatchService() {
	}

	/**
	 * Does nothing unless it is called on a ServerLevel with a living caster that passes its
	 * m_6084_ check and the lift condition.
	 */
	public static void handleNativeDomainBuildStep(LevelAccessor world, Entity entity) {
		if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity living) || !entity.m_6084_()) {
			return;
		}
		if (!shouldApplyNativeEntityLift(living, world)) {
			return;
		}
		double radius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
		if (radius <= 0) {
			return;
		}
		// The centre and the floor both come from the caster's stored domain coordinates, so the
		// floor is the centre's Y.
		Vec3 center = new Vec3(entity.getPersistentData().m_128459_("x_pos_doma"),
				entity.getPersistentData().m_128459_("y_pos_doma"), entity.getPersistentData().m_128459_("z_pos_doma"));
		double floorSurfaceY = entity.getPersistentData().m_128459_("y_pos_doma");
		// The box reaches radius+1 around the centre but only 2 blocks above the floor, which fits
		// the below-floor filter. For example, centre Y 64 and radius 10 give a Y span of 53 to
		// 66.
		AABB bounds = new AABB(center.f_82479_ - radius - 1, center.f_82480_ - radius - 1, center.f_82481_ - radius - 1,
				center.f_82479_ + radius + 1, floorSurfaceY + 2, center.f_82481_ + radius + 1);
		// Lift every entity inside the domain sphere that sits below the domain floor
		for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
				candidate -> candidate != living && candidate.m_6084_() && !candidate.m_20159_()
						&& candidate.m_20191_().f_82289_ + 0.001 < floorSurfaceY)) {
			// A target is lifted if either its box touches the sphere or its position lies inside
			// it.
			if (!intersectsSphere(center, radius, target.m_20191_()) && !isInsideSphere(center, radius, target.m_20182_())) {
				continue;
			}
			// Only Y changes, so the target lands on the floor at its own X and Z.
			teleportEntity(target, new Vec3(target.m_20185_(), floorSurfaceY, target.m_20189_()));
		}
	}

	/**
	 * Returns true only while the domain is not closed, has not failed without Cover, and its
	 * layered build has not passed the last layer.
	 */
	private static boolean shouldApplyNativeEntityLift(LivingEntity living, LevelAccessor world) {
		double closeType = resolveCloseType(living);
		if (closeType > 0) {
			return false;
		}
		if (living.getPersistentData().m_128471_("Failed") && !living.getPersistentData().m_128471_("Cover")) {
			return false;
		}
		double radius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
		if (radius <= 0) {
			return false;
		}
		double domainNum = living.getPersistentData().m_128459_("skill_domain") > 0
				? living.getPersistentData().m_128459_("skill_domain") : living.getPersistentData().m_128459_("select");
		// Domain 29 builds at 10 layers per counter step, the ZONE effect gives 3, and anything
		// else gives 1.
		double speed = domainNum == 29 ? 10 : living.m_21023_(JujutsucraftModMobEffects.ZONE.get()) ? 3 : 1;
		double loopNum = Math.round((radius * 2) + 1);
		String counterKey = living.getPersistentData().m_128471_("Cover") ? "cnt_cover" : "cnt1";
		// Only while the domain is still being built layer by layer
		double buildDistance = (living.getPersistentData().m_128459_(counterKey) * speed);
		// For example, radius 16 gives loopNum 33. At speed 1 the lift stays on while the counter
		// is 33 or less. At speed 10 it needs counter*10-9 <= 33, so the counter can be at most 4.
		return (buildDistance - speed + 1) <= loopNum;
	}

	/**
	 * Uses the m_19564_ value of an active DOMAIN_EXPANSION effect, or falls back to the cnt2
	 * persistent double.
	 */
	private static double resolveCloseType(LivingEntity living) {
		if (living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			return living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_();
		}
		return living.getPersistentData().m_128459_("cnt2");
	}

	public static void queueBarrierRestoreAir(LevelAccessor world, BlockPos pos) {
		if (!(world instanceof ServerLevel level) || pos == null) {
			return;
		}
		// Because it is a set, a cell queued more than once in the same tick is checked once.
		// Calls that are not on a server level are dropped.
		PENDING_BARRIER_RESTORE_AIR.computeIfAbsent(level, ignored -> new HashSet<>()).add(pos.m_121878_());
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || PENDING_BARRIER_RESTORE_AIR.isEmpty()) {
			return;
		}
		// Copies the keys first so that entries can be removed inside the loop. Each level's set
		// is taken out before it is processed, so cells queued during processing wait for the next
		// tick.
		List<ServerLevel> processedLevels = new ArrayList<>(PENDING_BARRIER_RESTORE_AIR.keySet());
		for (ServerLevel level : processedLevels) {
			Set<Long> positions = PENDING_BARRIER_RESTORE_AIR.remove(level);
			if (positions == null || positions.isEmpty()) {
				continue;
			}
			processBarrierRestoreAir(level, positions);
		}
	}

	private static void processBarrierRestoreAir(ServerLevel level, Set<Long> positions) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (long key : positions) {
			BlockPos pos = BlockPos.m_122022_(key);
			minX = Math.min(minX, pos.m_123341_());
			minY = Math.min(minY, pos.m_123342_());
			minZ = Math.min(minZ, pos.m_123343_());
			maxX = Math.max(maxX, pos.m_123341_());
			maxY = Math.max(maxY, pos.m_123342_());
			maxZ = Math.max(maxZ, pos.m_123343_());
		}
		// Makes one box around all queued cells, including their far faces, and grows it by 1
		// block. For example, cells (0,64,0) and (2,65,0) give 0..3, 64..66, 0..1, which becomes
		// -1..4, 63..67, -1..2.
		AABB bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1).m_82400_(1);
		for (Entity entity : level.m_6443_(Entity.class, bounds,
				candidate -> candidate.m_6084_() && !candidate.m_20159_() && !candidate.m_6095_().m_204039_(NOT_LIVING_TAG))) {
			// The combined box can cover many cells that were never queued, so each entity must
			// overlap a queued cell.
			if (!touchesQueuedCell(entity.m_20191_(), positions)) {
				continue;
			}
			// An entity whose current box the level already reports as free stays where it is.
			if (level.m_45756_(entity, entity.m_20191_())) {
				continue;
			}
			// If no free spot is found within 24 blocks above, the entity is not moved.
			Vec3 freePosition = findFirstFreePositionAbove(level, entity, entity.m_20182_(), 24);
			if (freePosition != null) {
				teleportEntity(entity, freePosition);
			}
		}
	}

	/**
	 * Turns each box edge into a block coordinate with Mth.m_14107_ and checks every cell in the
	 * inclusive range. A box from x 0.3 to 0.9 checks only column 0, while one ending exactly at
	 * 1.0 also checks column 1.
	 */
	private static boolean touchesQueuedCell(AABB bounds, Set<Long> positions) {
		int minX = Mth.m_14107_(bounds.f_82288_);
		int minY = Mth.m_14107_(bounds.f_82289_);
		int minZ = Mth.m_14107_(bounds.f_82290_);
		int maxX = Mth.m_14107_(bounds.f_82291_);
		int maxY = Mth.m_14107_(bounds.f_82292_);
		int maxZ = Mth.m_14107_(bounds.f_82293_);
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					if (positions.contains(BlockPos.m_121882_(x, y, z))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static Vec3 findFirstFreePositionAbove(ServerLevel level, Entity entity, Vec3 base, int maxOffset) {
		Vec3 current = entity.m_20182_();
		// Tries offsets 0 through maxOffset inclusive, which is 25 tries for 24. A negative limit
		// is treated as 0.
		for (int offset = 0; offset <= Math.max(maxOffset, 0); offset++) {
			Vec3 candidate = new Vec3(base.f_82479_, Math.floor(base.f_82480_) + offset, base.f_82481_);
			// The current box is shifted by the difference to the candidate, so the entity's real
			// size is tested at the new spot. The Y is snapped down to a whole block before the
			// offset is added.
			AABB movedBox = entity.m_20191_().m_82383_(candidate.m_82546_(current));
			if (level.m_45756_(entity, movedBox)) {
				return candidate;
			}
		}
		return null;
	}

	private static boolean isInsideSphere(Vec3 center, double radius, Vec3 position) {
		// Compares squared distances, so no square root is needed.
		return center.m_82557_(position) <= radius * radius;
	}

	private static boolean intersectsSphere(Vec3 center, double radius, AABB bounds) {
		// Closest point of the box to the sphere center
		Vec3 closest = new Vec3(Mth.m_14008_(center.f_82479_, bounds.f_82288_, bounds.f_82291_),
				Mth.m_14008_(center.f_82480_, bounds.f_82289_, bounds.f_82292_),
				Mth.m_14008_(center.f_82481_, bounds.f_82290_, bounds.f_82293_));
		return isInsideSphere(center, radius, closest);
	}

	/**
	 * Reads the velocity before the move and sets it back afterwards. Players are moved through
	 * their f_8906_ connection using their current rotation, and other entities through m_6021_
	 * and m_7678_.
	 */
	private static void teleportEntity(Entity entity, Vec3 destination) {
		Vec3 velocity = entity.m_20184_();
		if (entity instanceof ServerPlayer player) {
			player.f_8906_.m_9774_(destination.f_82479_, destination.f_82480_, destination.f_82481_, entity.m_146908_(),
					entity.m_146909_());
			player.m_20256_(velocity);
			player.f_19812_ = true;
			player.f_19864_ = true;
			return;
		}
		entity.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
		entity.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, entity.m_146908_(),
				entity.m_146909_());
		entity.m_20256_(velocity);
		entity.f_19812_ = true;
		entity.f_19864_ = true;
		if (entity instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}
	}
}

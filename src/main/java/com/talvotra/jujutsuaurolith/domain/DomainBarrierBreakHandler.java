/*
 * Keeps two per-dimension registries on the server: casters that carry tracked barrier damage, and
 * block positions whose break visuals must be cleared at a set game tick. At the end of each
 * server tick it heals barrier damage on each tracked caster that still qualifies, clears visuals
 * whose tick has arrived, and prunes entries whose level, entity or damage is gone. Casters are
 * added by entities joining a level or by outside calls to the track method. Visual clears are
 * added through the schedule method.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Domain barrier break helper that tracks casters with barrier damage and schedules visual clears.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainBarrierBreakHandler {
	public static long LAST_BARRIER_BREAK = 0L;

	/**
	 * Maps a dimension key to the UUIDs of casters being healed; a dimension's entry is removed as
	 * soon as its set becomes empty.
	 */
	private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED_BARRIER_DAMAGE_CASTERS = new HashMap<>();
	/**
	 * Maps a dimension key to a packed BlockPos long and the game tick at which to clear that
	 * position's visual; scheduling the same position again overwrites the earlier tick.
	 */
	private static final Map<ResourceKey<Level>, Map<Long, Long>> PENDING_VISUAL_CLEAR = new HashMap<>();

	private DomainBarrierBreakHandler() {
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Acting only in the END phase makes the work run once per server tick rather than twice.
		if (event.phase != TickEvent.Phase.END)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;

		// The loop walks a copy because it removes keys from the live map, which would otherwise
		// throw ConcurrentModificationException.
		for (Map.Entry<ResourceKey<Level>, Set<UUID>> levelEntry : new HashMap<>(TRACKED_BARRIER_DAMAGE_CASTERS)
				.entrySet()) {
			ServerLevel level = server.m_129880_(levelEntry.getKey());
			// If the dimension can't be resolved to a level, every caster tracked in it is dropped
			// at once.
			if (level == null) {
				TRACKED_BARRIER_DAMAGE_CASTERS.remove(levelEntry.getKey());
				continue;
			}
			for (UUID casterId : new HashSet<>(levelEntry.getValue())) {
				Entity entity = level.m_8791_(casterId);
				// Untracks a caster when the UUID no longer resolves to a LivingEntity, when the
				// entity fails the boolean check, or when it no longer has tracked barrier damage.
				if (!(entity instanceof LivingEntity livingEntity) || !livingEntity.m_6084_()
						|| !DomainBarrierUtil.hasTrackedBarrierDamage(livingEntity)) {
					// The live set is fetched again because the loop is iterating a copy, and
					// removals must reach the real map.
					Set<UUID> liveSet = TRACKED_BARRIER_DAMAGE_CASTERS.get(levelEntry.getKey());
					if (liveSet != null) {
						liveSet.remove(casterId);
						if (liveSet.isEmpty()) {
							TRACKED_BARRIER_DAMAGE_CASTERS.remove(levelEntry.getKey());
						}
					}
					continue;
				}
				DomainBarrierUtil.tickBarrierDamageHealing(livingEntity);
			}
		}

		for (Map.Entry<ResourceKey<Level>, Map<Long, Long>> levelEntry : new HashMap<>(PENDING_VISUAL_CLEAR)
				.entrySet()) {
			ServerLevel level = server.m_129880_(levelEntry.getKey());
			if (level == null) {
				PENDING_VISUAL_CLEAR.remove(levelEntry.getKey());
				continue;
			}

			for (Map.Entry<Long, Long> entry : new HashMap<>(levelEntry.getValue()).entrySet()) {
				// A clear fires once game time reaches the scheduled tick; for example, a clear
				// scheduled for 1200 is skipped at 1199 and runs at 1200 or later.
				if (level.m_46467_() < entry.getValue()) {
					continue;
				}

				DomainBarrierBreakProgressData.clearVisualProgress(level,
						BlockPos.m_122022_(entry.getKey()));
				Map<Long, Long> liveClears = PENDING_VISUAL_CLEAR.get(levelEntry.getKey());
				if (liveClears != null) {
					liveClears.remove(entry.getKey());
					if (liveClears.isEmpty()) {
						PENDING_VISUAL_CLEAR.remove(levelEntry.getKey());
					}
				}
			}
		}
	}

	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		Entity entity = event.getEntity();
		// Joins on the client side are ignored, so the registries are filled only on the server.
		if (event.getLevel().m_5776_())
			return;
		// Tracking lives only in these static maps, so an entity that loads back in with barrier
		// damage is tracked again here, and its progress is resent to the players tracking it.
		if (entity instanceof LivingEntity livingEntity && DomainBarrierUtil.hasTrackedBarrierDamage(livingEntity)) {
			trackBarrierDamageCaster(livingEntity);
			DomainBarrierBreakProgressData.sendProgressToTracking(livingEntity);
		}
	}

	public static void trackBarrierDamageCaster(LivingEntity livingEntity) {
		// Null entities and client-side levels are ignored, so the client never populates the
		// registry.
		if (livingEntity == null || livingEntity.m_9236_().m_5776_())
			return;
		TRACKED_BARRIER_DAMAGE_CASTERS
				.computeIfAbsent(livingEntity.m_9236_().m_46472_(), ignored -> new HashSet<>())
				.add(livingEntity.m_20148_());
	}

	/**
	 * Removes the caster and deletes the dimension's entry when it becomes empty, matching the
	 * pruning done in the tick loop.
	 */
	public static void untrackBarrierDamageCaster(LivingEntity livingEntity) {
		if (livingEntity == null)
			return;
		Set<UUID> tracked = TRACKED_BARRIER_DAMAGE_CASTERS.get(livingEntity.m_9236_().m_46472_());
		if (tracked == null)
			return;
		tracked.remove(livingEntity.m_20148_());
		if (tracked.isEmpty()) {
			TRACKED_BARRIER_DAMAGE_CASTERS.remove(livingEntity.m_9236_().m_46472_());
		}
	}

	public static void scheduleBarrierBreakVisualClear(ServerLevel level, BlockPos pos, long clearAtTick) {
		if (level == null || pos == null)
			return;
		PENDING_VISUAL_CLEAR.computeIfAbsent(level.m_46472_(), ignored -> new HashMap<>())
				.put(pos.m_121878_(), clearAtTick);
	}

	public static boolean domainBlockBreak(LivingEntity attacker, BlockPos toBreak) {
		return DomainBarrierUtil.domainBlockBreak(attacker, toBreak);
	}

	public static boolean domainBlockBreak(Entity attacker, BlockPos toBreak) {
		return DomainBarrierUtil.domainBlockBreak(attacker, toBreak);
	}
}

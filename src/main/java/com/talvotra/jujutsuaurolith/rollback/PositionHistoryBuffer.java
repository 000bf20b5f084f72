package com.talvotra.jujutsuaurolith.rollback;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Polled position history used by rollback-based retroactivity.
 *
 * <p>Every server tick we sample each living {@link LivingEntity}'s position and store it in a
 * per-entity deque. {@link #intersectsHistoricalAabb} rebuilds the entity's historical AABB at past
 * wall-clock times and checks it against a given box, so a hit can count against where the target
 * <em>was</em>.
 *
 * <p>Buffers are bounded by wall-clock eviction (samples older than {@link #BUFFER_HORIZON_MS} are
 * dropped on each insert), and empty buffers are removed by {@link #pruneStale()}.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PositionHistoryBuffer {

    /** One historical position sample. */
    public record PositionSample(long wallMs, double x, double y, double z) {}

    /** Sample retention horizon. The buffer holds at most one sample per tick within this window. */
    private static final long BUFFER_HORIZON_MS = 2000L;

    /** Per-dimension, per-entity history, bounded by wall-clock eviction (see {@link #recordLevel}). */
    private static final Map<ResourceKey<Level>, Map<UUID, ArrayDeque<PositionSample>>> HISTORY = new HashMap<>();

    private PositionHistoryBuffer() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so without this check every tick
        // would record two samples. END samples positions after the tick's movement.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // One timestamp is shared by all levels, so every sample taken in the same tick has the
        // same wallMs.
        long now = System.currentTimeMillis();
        for (ServerLevel level : server.m_129785_()) {
            recordLevel(level, now);
        }
    }

    private static void recordLevel(ServerLevel level, long now) {
        // The dimension map is created even when the level has no living entities. Empty maps stay
        // until pruneStale removes them.
        Map<UUID, ArrayDeque<PositionSample>> dimension =
                HISTORY.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        for (Entity entity : level.m_142646_().m_142273_()) {
            // Skipped entities keep any existing buffer untouched. It only shrinks through
            // pruneStale or the cleanup in augmentWithHistorical.
            if (!(entity instanceof LivingEntity) || !entity.m_6084_()) continue;
            ArrayDeque<PositionSample> buf = dimension.computeIfAbsent(entity.m_20148_(), k -> new ArrayDeque<>());
            Vec3 p = entity.m_20182_();
            buf.addLast(new PositionSample(now, p.f_82479_, p.f_82480_, p.f_82481_));
            // The sample just added has wallMs == now and is never below the cutoff, so this trim
            // never empties the buffer. At 50 ms per tick, about 41 samples are kept.
            trim(buf, now);
        }
    }

    /** Drop samples older than {@link #BUFFER_HORIZON_MS} from the head of the deque. */
    private static void trim(ArrayDeque<PositionSample> buf, long now) {
        // Example: now = 10000 gives cutoff 8000. A sample at 7999 is dropped; one at exactly 8000
        // is kept.
        long cutoff = now - BUFFER_HORIZON_MS;
        // Trimming stops at the first recent sample, which relies on samples being appended in
        // non-decreasing wallMs order.
        while (!buf.isEmpty() && buf.peekFirst().wallMs < cutoff) {
            buf.removeFirst();
        }
    }

    /**
     * Rollback-aware overlap check. True iff this entity is still the one the level resolves for its
     * UUID AND one of its samples within {@code depthMs} of {@code System.currentTimeMillis()}, rebuilt
     * with the entity's current half-width and height, overlaps {@code aabb}. Returns false when the
     * level has no history for this entity or no sample lies within the requested depth.
     *
     * <p>The entity is re-resolved through the level and must be identical to the given one before
     * the buffer is trusted.
     */
    public static boolean intersectsHistoricalAabb(ServerLevel level, Entity entity, AABB aabb, int depthMs) {
        if (entity == null || level == null || depthMs <= 0) return false;
        // Rejects a stale reference whose UUID no longer resolves to this exact instance,
        // including when it resolves to nothing.
        if (level.m_8791_(entity.m_20148_()) != entity) return false;
        Map<UUID, ArrayDeque<PositionSample>> dimension = HISTORY.get(level.m_46472_());
        if (dimension == null) return false;
        ArrayDeque<PositionSample> buf = dimension.get(entity.m_20148_());
        if (buf == null || buf.isEmpty()) return false;
        long now = System.currentTimeMillis();
        // The box uses the entity's current width and height, not its size at the time of each
        // sample.
        return intersectsHistoricalSamples(buf, now, depthMs, aabb,
                entity.m_20205_() / 2.0D, entity.m_20206_());
    }

    /**
     * Augments {@code result} with every live entity in {@code level} whose buffered positions within
     * {@code depthMs} overlap {@code aabb} and which is not already in {@code result}. The
     * {@code attacker} itself is never added.
     *
     * <p>Buffers of entities that are gone, dead, or the attacker are removed while iterating.
     */
    public static void augmentWithHistorical(ServerLevel level, Entity attacker, AABB aabb, int depthMs,
                                             List<Entity> result) {
        if (level == null || aabb == null || depthMs <= 0) return;
        Map<UUID, ArrayDeque<PositionSample>> dimension = HISTORY.get(level.m_46472_());
        if (dimension == null || dimension.isEmpty()) return;
        // Duplicates are matched by UUID, not instance, and null entries in result are ignored.
        Set<UUID> already = new HashSet<>();
        for (Entity e : result) {
            if (e != null) already.add(e.m_20148_());
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, ArrayDeque<PositionSample>>> it = dimension.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<PositionSample>> entry = it.next();
            UUID uuid = entry.getKey();
            // Listed entities are skipped before the liveness check, so their buffers are never
            // cleaned up here.
            if (already.contains(uuid)) continue;
            Entity victim = level.m_8791_(uuid);
            // Removing the attacker's buffer is not permanent: recordLevel recreates it on the
            // next tick if the attacker is still living.
            if (victim == null || !victim.m_6084_() || victim == attacker) {
                // Cleanup as we go.
                it.remove();
                continue;
            }
            if (!intersectsHistoricalSamples(entry.getValue(), now, depthMs, aabb,
                    victim.m_20205_() / 2.0D, victim.m_20206_())) {
                continue;
            }
            // Only result is modified here, not the map being iterated, so the iterator stays
            // valid.
            result.add(victim);
        }
    }

    /**
     * Entity-free variant of {@link #intersectsHistoricalAabb} working on explicit samples and
     * dimensions.
     */
    public static boolean intersectsHistoricalSamples(Iterable<PositionSample> samples, long now, int depthMs,
            AABB aabb, double halfWidth, double height) {
        if (samples == null || aabb == null || depthMs <= 0) return false;
        // A depthMs above BUFFER_HORIZON_MS reaches no further back, because older samples are
        // already trimmed. A sample at exactly the cutoff still counts.
        long cutoff = now - depthMs;
        for (PositionSample s : samples) {
            if (s.wallMs < cutoff) continue;
            // The box sits on the sample position, spanning y to y + height and centered
            // horizontally. Example: x = 10 with halfWidth 0.3 spans 9.7 to 10.3.
            AABB historical = new AABB(
                    s.x - halfWidth, s.y, s.z - halfWidth,
                    s.x + halfWidth, s.y + height, s.z + halfWidth);
            if (historical.m_82381_(aabb)) return true;
        }
        return false;
    }

    /**
     * Trims every per-entity buffer to the retention horizon and drops buffers and dimensions that
     * end up empty.
     */
    public static void pruneStale() {
        long now = System.currentTimeMillis();
        Iterator<Map<UUID, ArrayDeque<PositionSample>>> dim = HISTORY.values().iterator();
        while (dim.hasNext()) {
            Map<UUID, ArrayDeque<PositionSample>> dimension = dim.next();
            Iterator<Map.Entry<UUID, ArrayDeque<PositionSample>>> it = dimension.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, ArrayDeque<PositionSample>> e = it.next();
                ArrayDeque<PositionSample> buf = e.getValue();
                trim(buf, now);
                // A buffer only empties here once its entity has gone a full horizon without being
                // sampled.
                if (buf.isEmpty()) it.remove();
            }
            // A dimension is dropped only after all its buffers are removed; recordLevel recreates
            // it on the next tick.
            if (dimension.isEmpty()) dim.remove();
        }
    }
}

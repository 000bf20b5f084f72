/*
 * Defers block placements on server levels into a queue for each level and applies them in bounded
 * batches at the end of each server tick. queueBlockString applies the string at once when the
 * world is not a ServerLevel, the position is null or m_5776_() is true. Otherwise it stores the
 * trimmed state under the packed position, so a later string for the same position replaces the
 * earlier one. onServerTick drains every level's queue through processPendingUpdates, which
 * applies each entry with BarrierBlockStateService.applyBlockString, and drops levels whose queue
 * has emptied.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierPlacementQueueService {
    /**
     * Shared static state, keyed by level; each inner map keeps positions in first-queued order
     * and is removed once it runs empty.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, String>> PENDING_BLOCK_UPDATES = new HashMap<>();
    private static final int MIN_BLOCK_UPDATES_PER_TICK = 96;
    private static final int MAX_BLOCK_UPDATES_PER_TICK = 640;
    /**
     * Two milliseconds; the clock is only checked after the minimum batch has been applied.
     */
    private static final long BLOCK_UPDATE_TIME_BUDGET_NS = 2_000_000L;

    private BarrierPlacementQueueService() {
    }

    public static boolean queueBlockString(LevelAccessor world, BlockPos pos, String rawState) {
        if (!(world instanceof ServerLevel level) || pos == null || world.m_5776_()) {
            return BarrierBlockStateService.applyBlockString(world, pos, rawState);
        }

        String state = rawState == null ? "" : rawState.trim();
        if (state.isEmpty()) {
            // A null or blank state is rejected without queuing, unlike the immediate path, which
            // passes rawState through unchanged.
            return false;
        }

        // LinkedHashMap.put on an existing key overwrites the state but keeps the position's
        // original place in the queue.
        PENDING_BLOCK_UPDATES.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(pos.m_121878_(), state);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so each tick drains at most once.
        if (event.phase != TickEvent.Phase.END || PENDING_BLOCK_UPDATES.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<ServerLevel, LinkedHashMap<Long, String>>> levelIterator = PENDING_BLOCK_UPDATES.entrySet().iterator();
        while (levelIterator.hasNext()) {
            Map.Entry<ServerLevel, LinkedHashMap<Long, String>> levelEntry = levelIterator.next();
            ServerLevel level = levelEntry.getKey();
            LinkedHashMap<Long, String> pendingUpdates = levelEntry.getValue();
            processPendingUpdates(level, pendingUpdates);
            if (pendingUpdates.isEmpty()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the outer map.
                levelIterator.remove();
            }
        }
    }

    private static void processPendingUpdates(ServerLevel level, LinkedHashMap<Long, String> pendingUpdates) {
        if (level == null || pendingUpdates == null || pendingUpdates.isEmpty()) {
            return;
        }
        long deadline = System.nanoTime() + BLOCK_UPDATE_TIME_BUDGET_NS;
        Iterator<Map.Entry<Long, String>> iterator = pendingUpdates.entrySet().iterator();
        int processed = 0;
        // At least 96 and at most 640 updates per tick, fewer if the queue is shorter. With 1000
        // queued and the budget spent after 200 updates, 200 are applied and 800 wait for the next
        // tick.
        while (iterator.hasNext() && processed < MAX_BLOCK_UPDATES_PER_TICK) {
            if (processed >= MIN_BLOCK_UPDATES_PER_TICK && System.nanoTime() >= deadline) {
                break;
            }
            Map.Entry<Long, String> update = iterator.next();
            // The entry leaves the queue before it is applied, so it is not retried if the call
            // throws.
            iterator.remove();
            BarrierBlockStateService.applyBlockString(level, BlockPos.m_122022_(update.getKey()), update.getValue());
            processed++;
        }
    }

}

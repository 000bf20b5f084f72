package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side cache of living managed-barrier casters and their tracked barrier blocks.
 *
 * <p>Entries are rebuilt per dimension at most once every
 * {@link #REFRESH_INTERVAL_TICKS} ticks, and can be dropped per caster or
 * invalidated as a whole.</p>
 */
final class ManagedBarrierCasterIndex {

    /** Number of ticks a built cache entry stays fresh. */
    static final int REFRESH_INTERVAL_TICKS = 5;

    /** Resource id of the {@code in_barrier} phase block. */
    private static final String PHASE_BLOCK_ID = "jujutsucraft:in_barrier";

    /**
     * Caster reference plus its tracked barrier blocks keyed by packed block position.
     */
    private record Entry(LivingEntity caster, Map<Long, CompoundTag> tracked) {}

    /**
     * builtAtTick is the level time when the entries were built. Freshness is measured from it.
     */
    private record Cached(long builtAtTick, List<Entry> entries) {}

    /** Cache entries keyed by dimension id. */
    private static final Map<ResourceLocation, Cached> CACHE = new HashMap<>();

    private ManagedBarrierCasterIndex() {}

    // ─── Public API ─────────────────────────────────────────────────────────

    /**
     * Returns entries for the managed-barrier casters of this level, rebuilt at most
     * once per {@link #REFRESH_INTERVAL_TICKS} ticks.
     */
    static List<Entry> entriesFor(ServerLevel level) {
        long now = level.m_46467_();
        Cached cached = CACHE.get(level.m_46472_().m_135782_());
        // A fresh entry returns the same list instance to every caller, so callers must not modify
        // it. It may be the immutable empty list.
        if (cached != null && isFresh(cached.builtAtTick(), now)) {
            return cached.entries();
        }

        List<Entry> built = build(level);
        CACHE.put(level.m_46472_().m_135782_(), new Cached(now, built));
        return built;
    }

    /** Returns whether a tracked managed block at {@code pos} matches {@code state}. */
    static boolean containsTrackedBlock(ServerLevel level, BlockState state, BlockPos pos) {
        // An absent block and the temporary `in_barrier` phase block
        // are not managed content.
        if (state.m_60795_()) {
            return false;
        }
        Block block = state.m_60734_();
        // If the phase block is not registered, this check is skipped and only the tracked-map
        // lookup decides.
        Block phaseBlock = phaseBlock();
        if (phaseBlock != null && block == phaseBlock) {
            return false;
        }

        List<Entry> entries = entriesFor(level);
        if (entries.isEmpty()) {
            return false;
        }
        // The packed position must use the same encoding as the keys of the tracked maps built
        // below.
        long key = pos.m_121878_();
        for (Entry entry : entries) {
            CompoundTag tracked = entry.tracked().get(key);
            if (tracked == null) {
                continue;
            }
            String placedBlock = tracked.m_128461_(
                    "jujutsucraft_aurelionite:managed_barrier_placed_block");
            // One caster's matching entry is enough. A blank stored block string never matches,
            // and the stored string must equal the current state's string exactly.
            if (!placedBlock.isBlank()
                    && BarrierControlService.toBlockStateString(state).equals(placedBlock)) {
                return true;
            }
        }
        return false;
    }

    // ─── Freshness policy ───────────────────────────────────────────────────

    /**
     * Returns true for a TTL that has not expired; a world time earlier than the
     * build tick counts as stale.
     */
    static boolean isFresh(long builtAtTick, long now) {
        // Built at 100, the entry is fresh for now = 100 to 104 and stale at 105. If level time
        // moves back to 99, it is stale and rebuilt.
        return now >= builtAtTick && now - builtAtTick < REFRESH_INTERVAL_TICKS;
    }

    /** Rebuilds caster references and their tracked maps. */
    private static List<Entry> build(ServerLevel level) {
        List<Entry> entries = new ArrayList<>(2);
        // Only casters that are alive, managed-barrier casters, have a constructed volume and
        // track at least one block get an entry.
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof LivingEntity caster)) {
                continue;
            }
            if (!caster.m_6084_()
                    || caster.m_213877_()
                    || !BarrierControlService.isManagedBarrierCaster(caster)
                    || !BarrierControlService.hasConstructedBarrierVolume(caster)) {
                continue;
            }

            // 10 = compound tag type
            ListTag placedBlocks = caster.getPersistentData().m_128437_(
                    "jujutsucraft_aurelionite:managed_barrier_blocks", 10);
            if (placedBlocks.isEmpty()) {
                continue;
            }
            entries.add(new Entry(caster,
                    BarrierControlService.getTrackedManagedBlockMap(caster, placedBlocks)));
        }
        // An empty result is the shared immutable empty list, not a new list.
        return entries.isEmpty() ? Collections.emptyList() : entries;
    }

    // ─── Semantic invalidation ──────────────────────────────────────────────

    /**
     * Drops one caster from the cached entries of this level. Other entries are retained.
     */
    static void forgetCaster(ServerLevel level, UUID casterId) {
        Cached cached = CACHE.get(level.m_46472_().m_135782_());
        if (cached == null || cached.entries().isEmpty()) {
            return;
        }

        // The original build tick is kept, so forgetting a caster never extends freshness. If the
        // caster still qualifies, it reappears at the next rebuild.
        List<Entry> kept = new ArrayList<>(cached.entries().size());
        for (Entry entry : cached.entries()) {
            if (!entry.caster().m_20148_().equals(casterId)) {
                kept.add(entry);
            }
        }
        // Replace rather than remove the entry: an empty replacement represents a
        // known empty cache until the next rebuild.
        CACHE.put(level.m_46472_().m_135782_(), new Cached(cached.builtAtTick(), kept));
    }

    /** Forces the next lookup for this level to rebuild. */
    static void invalidate(ServerLevel level) {
        // With the entry gone, the next entriesFor call rebuilds regardless of age.
        CACHE.remove(level.m_46472_().m_135782_());
    }

    private static Block phaseBlock() {
        return ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(PHASE_BLOCK_ID));
    }
}

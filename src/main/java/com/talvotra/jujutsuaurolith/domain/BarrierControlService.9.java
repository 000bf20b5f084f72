package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
    /**
     * Cached tracked-block lookups are keyed by the entity's UUID. Every change to the tracked
     * list must go through the invalidate or clear methods below, or the cache keeps serving stale
     * positions.
     */
    private static final Map<UUID, ManagedTrackedBlockCache> MANAGED_TRACKED_BLOCK_CACHE = new HashMap<>();

    /**
     * Layer tag written into a managed barrier's block entity data. Every placement in this class
     * uses OUTSIDE.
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
     * Indexes entries by packed block position. If two entries share a position, the later one
     * wins.
     */
    private static Map<Long, CompoundTag> getTrackedManagedBlockMap(ListTag placedBlocks) {
        Map<Long, CompoundTag> tracked = new HashMap<>();
        for (int i = 0; i < placedBlocks.size(); i++) {
            CompoundTag entry = placedBlocks.m_128728_(i);
            tracked.put(BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")), entry);
        }
        return tracked;
    }

    /**
     * Bumps the stored revision and drops the cached map, so the next lookup rebuilds from the
     * current list. Use this when the list changed but still exists.
     */
    private static void invalidateTrackedManagedBlockCache(LivingEntity player) {
        if (player == null) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        persistentData.m_128405_("jujutsucraft_aurelionite:managed_barrier_blocks_revision",
                persistentData.m_128451_("jujutsucraft_aurelionite:managed_barrier_blocks_revision") + 1);
        MANAGED_TRACKED_BLOCK_CACHE.remove(player.m_20148_());
    }

    /**
     * Removes the revision key and the cache entry outright. Use this only once the tracked list
     * itself has been removed.
     */
    private static void clearTrackedManagedBlockCache(LivingEntity player) {
        if (player == null) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        persistentData.m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks_revision");
        MANAGED_TRACKED_BLOCK_CACHE.remove(player.m_20148_());
    }

    /**
     * Rewrites the stored list in collapse order and leaves the entry contents unchanged. Does
     * nothing for a null player or an empty list.
     */
    private static void prepareManagedCollapseOrder(LivingEntity player) {
        if (player == null) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        ListTag placedBlocks = persistentData.m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
        if (placedBlocks.isEmpty()) {
            return;
        }

        // Entries are sorted by y, highest first. Ties go to the smaller sqrt(x*x + z*z) of the
        // stored coordinates, then x, then z, so equal inputs always give the same order. For
        // example, at the same y, (3, 4) at distance 5 comes before (6, 0) at distance 6.
        List<CompoundTag> orderedBlocks = new ArrayList<>(placedBlocks.size());
        for (int i = 0; i < placedBlocks.size(); i++) {
            orderedBlocks.add(placedBlocks.m_128728_(i).m_6426_());
        }

        // Topmost blocks collapse first.
        orderedBlocks.sort(Comparator
                .comparingInt((CompoundTag entry) -> entry.m_128451_("y"))
                .reversed()
                .thenComparingDouble(entry -> {
                    int dx = entry.m_128451_("x");
                    int dz = entry.m_128451_("z");
                    return Math.sqrt((dx * dx) + (dz * dz));
                })
                .thenComparingInt(entry -> entry.m_128451_("x"))
                .thenComparingInt(entry -> entry.m_128451_("z")));

        ListTag reordered = new ListTag();
        for (CompoundTag entry : orderedBlocks) {
            reordered.add(entry);
        }

        // The stored list was replaced, so cached lookups built from the old order must be
        // dropped.
        persistentData.m_128365_("jujutsucraft_aurelionite:managed_barrier_blocks", reordered);
        invalidateTrackedManagedBlockCache(player);
    }

    /**
     * Removes up to maxRemovals non-shell entries per call, walking from the end of the list.
     * Going backwards keeps the indices not yet visited valid while entries are removed. With the
     * collapse order above, the end of the list holds the lowest blocks.
     */
    private static void clearNonShellManagedBlocksWhileBreaking(ServerLevel world, LivingEntity player, int maxRemovals) {
        CompoundTag persistentData = player.getPersistentData();
        ListTag placedBlocks = persistentData.m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
        if (placedBlocks.isEmpty()) {
            persistentData.m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
            clearTrackedManagedBlockCache(player);
            return;
        }

        int removed = 0;
        // A zero or negative limit still removes one entry per call, so repeated calls always make
        // progress.
        int budget = Math.max(maxRemovals, 1);
        for (int i = placedBlocks.size() - 1; i >= 0 && removed < budget; i--) {
            CompoundTag entry = placedBlocks.m_128728_(i);
            String currentState = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
            if (isManagedShellBlockString(currentState)) {
                continue;
            }

            BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            // An entry is dropped from tracking even when its block is not restored.
            if (shouldRestoreManagedBlock(world, pos, currentState)) {
                String currentBlock = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block");
                restoreTrackedBlock(world, pos, currentBlock);
            }
            placedBlocks.remove(i);
            removed++;
        }

        // Once nothing is left, the key and the revision are removed entirely rather than left as
        // an empty list.
        if (placedBlocks.isEmpty()) {
            persistentData.m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
            clearTrackedManagedBlockCache(player);
            return;
        }

        if (removed > 0) {
            invalidateTrackedManagedBlockCache(player);
        }
    }

    /**
     * Restores every tracked block and then forgets the tracked list. Phased blocks are put back
     * first so they are not left in a passed-through state.
     */
    private static void clearShell(ServerLevel world, LivingEntity player) {
        restorePhasedManagedBlocks(world, player);
        ListTag placedBlocks = player.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
        List<CompoundTag> stableEntries = new ArrayList<>();
        List<CompoundTag> fragileEntries = new ArrayList<>();
        for (int i = 0; i < placedBlocks.size(); i++) {
            CompoundTag entry = placedBlocks.m_128728_(i);
            String oldBlock = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block");
            if (BarrierTerrainRestoreService.isFragileRestoreState(oldBlock)) {
                fragileEntries.add(entry);
            } else {
                stableEntries.add(entry);
            }
        }

        // Both groups are restored bottom-up, so lower blocks are back before the ones resting on
        // them.
        stableEntries.sort(Comparator.comparingInt(entry -> entry.m_128451_("y")));
        fragileEntries.sort(Comparator.comparingInt(entry -> entry.m_128451_("y")));

        for (CompoundTag entry : stableEntries) {
            BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            String currentState = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
            if (!shouldRestoreManagedBlock(world, pos, currentState)) {
                continue;
            }

            String oldBlock = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block");
            restoreTrackedBlock(world, pos, oldBlock);
        }

        // Fragile blocks may need support restored first; retry them for a few passes.
        for (int pass = 0; pass < 4 && !fragileEntries.isEmpty(); pass++) {
            List<CompoundTag> remainingFragile = new ArrayList<>();
            for (CompoundTag entry : fragileEntries) {
                BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
                String currentState = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
                if (!shouldRestoreManagedBlock(world, pos, currentState)) {
                    continue;
                }

                String oldBlock = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block");
                if (BarrierTerrainRestoreService.shouldDelayFragileRestore(world, pos, oldBlock)) {
                    remainingFragile.add(entry);
                    continue;
                }

                restoreTrackedBlock(world, pos, oldBlock);
            }
            fragileEntries = remainingFragile;
        }

        // Fragile entries still delayed after four passes are restored anyway, so no tracked block
        // is left behind.
        for (CompoundTag entry : fragileEntries) {
            BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            String currentState = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
            if (!shouldRestoreManagedBlock(world, pos, currentState)) {
                continue;
            }

            String oldBlock = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block");
            restoreTrackedBlock(world, pos, oldBlock);
        }
        player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
        clearTrackedManagedBlockCache(player);
    }

    /**
     * Sweeps a cube around the barrier for barrier blocks tagged with this player's barrier id or
     * UUID. For example, radius 10 and height radius 6 become 12 and 8, so 25 x 17 x 25 = 10,625
     * positions are checked.
     */
    private static void cleanupOrphanedManagedBarrierBlocks(ServerLevel world, LivingEntity player) {
        if (world == null || player == null) {
            return;
        }

        Vec3 center = getBarrierCenter(player);
        BlockPos origin = getManagedBarrierGridOrigin(center);
        int horizontalRadius = Mth.m_14165_(getManagedBarrierRadius(player) + 2.0);
        int heightRadius = Mth.m_14165_(getManagedBarrierHeightRadius(player) + 2.0);
        String ownerKey = player.m_20148_().toString();
        String persistentId = player.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id");

        for (int xOffset = -horizontalRadius; xOffset <= horizontalRadius; xOffset++) {
            for (int yOffset = -heightRadius; yOffset <= heightRadius; yOffset++) {
                for (int zOffset = -horizontalRadius; zOffset <= horizontalRadius; zOffset++) {
                    BlockPos pos = origin.m_7918_(xOffset, yOffset, zOffset);
                    if (!DomainBarrierUtil.isBarrier(world, pos)) {
                        continue;
                    }

                    BlockEntity blockEntity = world.m_7702_(pos);
                    // Stale and blocking artifacts are handled first. Only barriers left standing
                    // with a block entity are then checked for ownership.
                    if (restoreStaleTaggedBarrierArtifact(world, pos, blockEntity)) {
                        continue;
                    }
                    if (clearBlockingOrphanBarrierArtifact(world, pos, blockEntity)) {
                        continue;
                    }

                    if (blockEntity == null) {
                        continue;
                    }

                    CompoundTag persistentData = blockEntity.getPersistentData();
                    String blockId = persistentData.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id");
                    String caster = persistentData.m_128461_("caster");
                    // A block matches if either the barrier id or the caster UUID matches.
                    if (!persistentId.equals(blockId) && !ownerKey.equals(caster)) {
                        continue;
                    }

                    String oldBlock = persistentData.m_128461_("old_block");
                    restoreTrackedBlock(world, pos, oldBlock);
                }
            }
        }
    }

    /**
     * Returns true when pos ends up as a barrier carrying this player's metadata. Returns false
     * when a foreign barrier occupies it, the barrier block is not registered, or no block entity
     * appears after placement.
     */
    private static boolean placeManagedBarrierBlock(ServerLevel world, BlockPos pos, LivingEntity player,
            String barrierId, String oldBlock) {
        BlockEntity existingEntity = world.m_7702_(pos);
        if (DomainBarrierUtil.isBarrier(world, pos)) {
            // Clearing may replace the block entity, so it is fetched again before the checks
            // below.
            if (clearBlockingOrphanBarrierArtifact(world, pos, existingEntity)) {
                existingEntity = world.m_7702_(pos);
            }

            if (DomainBarrierUtil.isBarrier(world, pos)) {
                // A barrier that already carries this barrier id is kept, and its caster and old
                // block are refreshed.
                if (existingEntity != null && barrierId
                        .equals(existingEntity.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id"))) {
                    existingEntity.getPersistentData().m_128359_("caster", player.m_20148_().toString());
                    existingEntity.getPersistentData().m_128359_("old_block", oldBlock);
                    applyManagedBlockEntityData(existingEntity, player, barrierId, ManagedBlockLayer.OUTSIDE);
                    return true;
                }
                // A barrier with an old block but no managed metadata is taken over and tagged as
                // this barrier.
                if (isAdoptableNativeBarrierBlock(existingEntity)) {
                    existingEntity.getPersistentData().m_128359_("old_block", oldBlock);
                    existingEntity.getPersistentData().m_128359_("caster", player.m_20148_().toString());
                    existingEntity.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_block_id",
                            barrierId);
                    applyManagedBlockEntityData(existingEntity, player, barrierId, ManagedBlockLayer.OUTSIDE);
                    return true;
                }
                if (!isReplaceableManagedBarrierPlaceholder(existingEntity, player, barrierId)) {
                    return false;
                }
            }
        }

        Block barrierBlock = (Block) ForgeRegistries.BLOCKS
                .getValue(ResourceLocation.parse("jujutsucraft:jujutsu_barrier"));
        if (barrierBlock == null) {
            return false;
        }

        world.m_7731_(pos, barrierBlock.m_49966_(), 2);
        BlockEntity barrierEntity = world.m_7702_(pos);
        if (barrierEntity == null) {
            return false;
        }

        barrierEntity.getPersistentData().m_128359_("old_block", oldBlock);
        barrierEntity.getPersistentData().m_128359_("caster", player.m_20148_().toString());
        barrierEntity.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_block_id", barrierId);
        applyManagedBlockEntityData(barrierEntity, player, barrierId, ManagedBlockLayer.OUTSIDE);
        return true;
    }

    /**
     * True if the barrier id, the caster UUID or the owner key matches. Blank stored values never
     * match, except that the barrier id is compared only when the argument is non-blank.
     */
    private static boolean isReplaceableManagedBarrierPlaceholder(BlockEntity blockEntity, LivingEntity player,
            String barrierId) {
        if (blockEntity == null || player == null) {
            return false;
        }

        CompoundTag tag = blockEntity.getPersistentData();
        if (barrierId != null && !barrierId.isBlank()
                && barrierId.equals(tag.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id"))) {
            return true;
        }

        String caster = tag.m_128461_("caster");
        if (!caster.isBlank() && caster.equals(player.m_20148_().toString())) {
            return true;
        }

        String barrierOwner = tag.m_128461_("jujutsucraft_aurelionite:managed_barrier_owner");
        return !barrierOwner.isBlank() && barrierOwner.equals(player.getPersistentData()
                .m_128461_("jujutsucraft_aurelionite:managed_barrier_owner"));
    }

    /**
     * Adoptable means the block has an old_block string but neither the managed flag nor a managed
     * block id.
     */
    private static boolean isAdoptableNativeBarrierBlock(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return false;
        }

        CompoundTag tag = blockEntity.getPersistentData();
        boolean hasCommandMetadata = tag.m_128471_("jujutsucraft_aurelionite:managed_barrier")
                || tag.m_128425_("jujutsucraft_aurelionite:managed_barrier_block_id", 8);
        return !hasCommandMetadata && tag.m_128425_("old_block", 8);
    }

    /**
     * Prefers the old block already recorded on the block entity. When re-wrapping an existing
     * barrier, this keeps the terrain underneath instead of recording the barrier itself.
     */
    private static String resolveManagedOldBlock(BlockState currentState, BlockEntity blockEntity) {
        if (blockEntity != null) {
            String existingOldBlock = blockEntity.getPersistentData().m_128461_("old_block");
            if (!existingOldBlock.isBlank()) {
                return existingOldBlock;
            }
        }

        return stateToBlockString(currentState);
    }

    /**
     * Decides which tracked blocks entities are passing through. With no tracked blocks, any
     * phased blocks are simply put back.
     */
    private static void applyPassthroughPlaceholder(ServerLevel world, LivingEntity player, CompoundTag event) {
        if (world == null || player == null || event == null) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        ListTag placedBlocks = persistentData.m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
        if (placedBlocks.isEmpty()) {
            restorePhasedManagedBlocks(world, player);
            return;
        }

        Map<Long, CompoundTag> trackedByKey = getTrackedManagedBlockMap(player, placedBlocks);

        if (trackedByKey.isEmpty()) {
            restorePhasedManagedBlocks(world, player);
            return;
        }

        Vec3 center = getBarrierCenter(player);
        double horizontalRadius = getManagedBarrierRadius(player);
        double heightRadius = getManagedBarrierHeightRadius(player);
        // The search box reaches 1.25 blocks past the barrier so entities touching the shell edge
        // are found. The owner is always excluded.
        double searchRadius = horizontalRadius + 1.25;
        double searchHeight = heightRadius + 1.25;
        AABB bounds = new AABB(
                center.f_82479_ - searchRadius,
                center.f_82480_ - searchHeight,
                center.f_82481_ - searchRadius,
                center.f_82479_ + searchRadius,
                center.f_82480_ + searchHeight,
                center.f_82481_ + searchRadius);
        Set<Long> occluded = new HashSet<>();
        List<Entity> entities = world.m_6443_(
                Entity.class,
                bounds,
                candidate -> candidate != player
                        && candidate.m_6084_()
                        && shouldPhaseManagedBarrierForEntity(player, event, candidate, center, horizontalRadius,
                                heightRadius));
        for (Entity candidate : entities) {
            collectPhasedManagedBlocks(candidate, center, horizontalRadius, heightRadius, trackedByKey, occluded);
        }

        // The event's "Id" is used only when it is stored as a string. Otherwise the player's
        // stored barrier id is used.
        String barrierId = event.m_128425_("Id", 8) ? event.m_128461_("Id")
                : event.m_128461_("jujutsucraft_aurelionite:managed_barrier_id");
        updatePhasedManagedBlocks(world, player, occluded, placedBlocks, barrierId);
    }

    private static void applyEffectsPlaceholder(ServerLevel world, LivingEntity player, CompoundTag event) {
        ListTag effects = getEffects(event);
        if (!effects.isEmpty()) {
        }
    }

    /**
     * First restores phased blocks that are no longer occluded, then phases newly occluded ones.
     * phasedKeys is read before any removal, so a block already phased is never phased twice.
     */
    private static void updatePhasedManagedBlocks(ServerLevel world, LivingEntity player, Set<Long> occludedKeys,
            ListTag placedBlocks, String barrierId) {
        ListTag phasedBlocks = getOrCreatePhasedBlocks(player);
        Map<Long, CompoundTag> trackedByKey = getTrackedManagedBlockMap(player, placedBlocks);
        Set<Long> phasedKeys = getTrackedManagedBlockSet(phasedBlocks);
        for (int i = phasedBlocks.size() - 1; i >= 0; i--) {
            CompoundTag phasedEntry = phasedBlocks.m_128728_(i);
            long key = BlockPos.m_121882_(phasedEntry.m_128451_("x"), phasedEntry.m_128451_("y"),
                    phasedEntry.m_128451_("z"));
            if (!occludedKeys.contains(key)) {
                restorePhasedManagedBlock(world, player,
                        new BlockPos(phasedEntry.m_128451_("x"), phasedEntry.m_128451_("y"),
                                phasedEntry.m_128451_("z")),
                        trackedByKey, barrierId);
                phasedBlocks.remove(i);
            }
        }

        for (Long occludedKey : occludedKeys) {
            long key = occludedKey;
            if (phasedKeys.contains(key)) {
                continue;
            }

            BlockPos pos = BlockPos.m_122022_(key);
            // A position is recorded only if phasing it succeeded, so the list holds only blocks
            // that were actually changed.
            if (phaseManagedBlock(world, pos)) {
                CompoundTag phasedEntry = new CompoundTag();
                phasedEntry.m_128405_("x", pos.m_123341_());
                phasedEntry.m_128405_("y", pos.m_123342_());
                phasedEntry.m_128405_("z", pos.m_123343_());
                phasedBlocks.add(phasedEntry);
            }
        }

        // An empty phased list is removed from persistent data rather than kept.
        if (phasedBlocks.isEmpty()) {
            player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_phased_blocks");
        }
    }

    /**
     * Puts every phased block back, then drops the phased list whatever each restore did.
     */
    private static void restorePhasedManagedBlocks(ServerLevel world, LivingEntity player) {
        ListTag phasedBlocks = player.getPersistentData()
                .m_128437_("jujutsucraft_aurelionite:managed_barrier_phased_blocks", 10);
        if (phasedBlocks.isEmpty()) {
            player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_phased_blocks");
            return;
        }

        ListTag placedBlocks = player.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
        Map<Long, CompoundTag> trackedByKey = getTrackedManagedBlockMap(player, placedBlocks);
        String barrierId = player.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id");
        for (int i = phasedBlocks.size() - 1; i >= 0; i--) {
            CompoundTag phasedEntry = phasedBlocks.m_128728_(i);
            restorePhasedManagedBlock(world, player,
                    new BlockPos(phasedEntry.m_128451_("x"), phasedEntry.m_128451_("y"), phasedEntry.m_128451_("z")),
                    trackedByKey, barrierId);
        }

        player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_phased_blocks");
    }

    /**
     * Records every tracked and phased position for later cleanup. An existing non-empty snapshot
     * is kept, so the first snapshot taken wins.
     */
    private static void snapshotManagedCleanupBlocks(LivingEntity player) {
        if (player == null) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        if (persistentData.m_128425_("jujutsucraft_aurelionite:managed_barrier_cleanup_blocks", 9)) {
            ListTag existingCleanupBlocks = persistentData
                    .m_128437_("jujutsucraft_aurelionite:managed_barrier_cleanup_blocks", 10);
            if (!existingCleanupBlocks.isEmpty()) {
                return;
            }
        }

        ListTag cleanupBlocks = new ListTag();
        Set<Long> seenCleanupBlocks = new HashSet<>();
        appendManagedCleanupSnapshotEntries(cleanupBlocks, seenCleanupBlocks,
                persistentData.m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10));
        appendManagedCleanupSnapshotEntries(cleanupBlocks, seenCleanupBlocks,
                persistentData.m_128437_("jujutsucraft_aurelionite:managed_barrier_phased_blocks", 10));
        if (!cleanupBlocks.isEmpty()) {
            persistentData.m_128365_("jujutsucraft_aurelionite:managed_barrier_cleanup_blocks", cleanupBlocks);
        }
    }

    private static void appendManagedCleanupSnapshotEntries(ListTag target, Set<Long> seenBlocks, ListTag source) {
        if (target == null || seenBlocks == null || source == null || source.isEmpty()) {
            return;
        }

        for (int i = 0; i < source.size(); i++) {
            CompoundTag entry = source.m_128728_(i);
            long key = BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            // Positions present in both lists are stored once. Only x, y and z are copied into the
            // snapshot.
            if (!seenBlocks.add(key)) {
                continue;
            }

            CompoundTag cleanupEntry = new CompoundTag();
            cleanupEntry.m_128405_("x", entry.m_128451_("x"));
            cleanupEntry.m_128405_("y", entry.m_128451_("y"));
            cleanupEntry.m_128405_("z", entry.m_128451_("z"));
            target.add(cleanupEntry);
        }
    }

    /**
     * Returns false when there is no snapshot, so callers can tell whether any cleanup was
     * scheduled.
     */
    private static boolean scheduleManagedBarrierCleanup(ServerLevel world, LivingEntity player) {
        if (world == null || player == null) {
            return false;
        }

        ListTag cleanupBlocks = player.getPersistentData()
                .m_128437_("jujutsucraft_aurelionite:managed_barrier_cleanup_blocks", 10);
        if (cleanupBlocks.isEmpty()) {
            return false;
        }

        BarrierArtifactCleanupService.scheduleTrackedCleanup(
                world,
                cleanupBlocks.m_6426_(),
                1,
                10);
        return true;
    }

}

/*
 * Removes leftover barrier blocks (anything DomainBarrierUtil counts as a barrier, plus the
 * jujutsucraft domain_hole and in_barrier blocks) and writes back the block that stood there.
 * Volume cleanup scans a box around a center on work queued through
 * JujutsucraftMod.queueServerWork. Tracked cleanup instead takes a ListTag of x/y/z entries,
 * merges entries for the same position, and queues jobs that onServerTick drains at the end of
 * each server tick under one shared per-tick budget. Each position goes through cleanupArtifact,
 * which takes the domain-instance path when an instance id is given, checks whether a live caster
 * still owns the block, then restores the stored old_block string or air. The returned
 * CleanupResult decides whether a tracked entry is dropped or put back for a later tick.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered on the Forge event bus so onServerTick receives server ticks; every member is static
 * and the private constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierArtifactCleanupService {
    /**
     * Delays in ticks used when a caller passes none, giving two passes: one a tick later and a
     * second 20 ticks later.
     */
    private static final int[] CLEANUP_DELAYS = new int[]{1, 20};
    private static final String OLD_BLOCK_KEY = "old_block";
    private static final String CASTER_KEY = "caster";
    private static final String MANAGED_BARRIER_FLAG_KEY = "jujutsucraft_aurelionite:managed_barrier";
    private static final String MANAGED_BARRIER_ID_KEY = "jujutsucraft_aurelionite:managed_barrier_block_id";
    private static final String MANAGED_BARRIER_OWNER_UUID_KEY = "jujutsucraft_aurelionite:managed_barrier_owner";
    private static final String NATIVE_DOMAIN_BLOCK_INSTANCE_ID_KEY = "aurolith:native_domain_instance_id";
    private static final String DOMAIN_HOLE_ID = "jujutsucraft:domain_hole";
    private static final String IN_BARRIER_ID = "jujutsucraft:in_barrier";
    /**
     * Extra blocks added on every side of the volume box beyond the given radii.
     */
    private static final int CLEANUP_MARGIN = 2;
    /**
     * A job with at most this many entries is cleared in one batch; a larger job is worked through
     * TRACKED_CLEANUP_BATCH_SIZE entries per tick.
     */
    private static final int TRACKED_CLEANUP_SINGLE_PASS_LIMIT = 256;
    private static final int TRACKED_CLEANUP_BATCH_SIZE = 256;
    /**
     * Upper bound on entries tried per tick across all jobs together, including entries that end
     * up kept for a later tick.
     */
    private static final int TRACKED_CLEANUP_GLOBAL_BUDGET = 1024;
    // NBT tag type id for string tags
    private static final int STRING_TAG_TYPE = 8;
    /**
     * Shared queue of pending tracked jobs, filled by the schedule methods and drained in
     * insertion order by onServerTick; a job leaves it when its list empties or its origin check
     * fails.
     */
    private static final List<TrackedCleanupJob> TRACKED_CLEANUP_JOBS = new ArrayList<>();

    private BarrierArtifactCleanupService() {
    }

    /**
     * Uses CLEANUP_DELAYS, so the box is scanned twice, at 1 and 20 ticks.
     */
    public static void scheduleCleanup(ServerLevel level, Vec3 center, double radius, double heightRadius) {
        scheduleCleanup(level, center, radius, heightRadius, CLEANUP_DELAYS);
    }

    /**
     * Blank instance and caster ids send every entry down the non-domain path in cleanupArtifact.
     */
    public static void scheduleTrackedCleanup(ServerLevel level, ListTag trackedBlocks, int... delays) {
        scheduleTrackedCleanup(level, trackedBlocks, "", "", delays);
    }

    /**
     * Delay 0 sets runAtTick to the current level tick, so the job is due on the next end-of-tick
     * pass, still limited by the global budget.
     */
    public static void queueDomainTrackedCleanupNow(ServerLevel level, ListTag trackedBlocks, String domainInstanceId) {
        scheduleTrackedCleanup(level, trackedBlocks, domainInstanceId, "", 0);
    }

    public static void collapseDomainTrackedNow(ServerLevel level, ListTag trackedBlocks, String domainInstanceId) {
        collapseDomainTrackedNow(level, trackedBlocks, domainInstanceId, "");
    }

    /**
     * Runs synchronously with a limit equal to the entry count, so each merged position is tried
     * once; entries that come back skipped or deferred are appended to the local list, which is
     * then discarded, so they are not retried. Null ids become blank, and a blank instance id
     * means the non-domain path.
     */
    public static void collapseDomainTrackedNow(ServerLevel level, ListTag trackedBlocks, String domainInstanceId, String collapsingCasterId) {
        if (level == null || trackedBlocks == null || trackedBlocks.isEmpty()) {
            return;
        }
        List<CompoundTag> trackedEntries = collectTrackedEntries(trackedBlocks);
        if (trackedEntries.isEmpty()) {
            return;
        }
        cleanupTrackedPositions(level, trackedEntries, domainInstanceId == null ? "" : domainInstanceId,
                collapsingCasterId == null ? "" : collapsingCasterId, trackedEntries.size());
    }

    /**
     * Entries are merged once, then each non-negative delay queues its own job with its own list,
     * so two delays mean every position is tried twice. Null or empty delays fall back to
     * CLEANUP_DELAYS.
     */
    private static void scheduleTrackedCleanup(ServerLevel level, ListTag trackedBlocks, String domainInstanceId, String collapsingCasterId, int... delays) {
        if (level == null || trackedBlocks == null || trackedBlocks.isEmpty()) {
            return;
        }
        List<CompoundTag> trackedEntries = collectTrackedEntries(trackedBlocks);
        if (trackedEntries.isEmpty()) {
            return;
        }
        int[] cleanupDelays = delays == null || delays.length == 0 ? CLEANUP_DELAYS : delays;
        for (int delay : cleanupDelays) {
            if (delay < 0) {
                continue;
            }
            queueTrackedCleanup(level, trackedEntries, domainInstanceId, collapsingCasterId, delay);
        }
    }

    /**
     * Merges entries by position, keeping the order of first appearance. Example: entries at
     * (1,2,3) without old_block, then (4,5,6), then (1,2,3) with old_block "minecraft:stone" give
     * two entries, the first now holding the stone state.
     */
    private static List<CompoundTag> collectTrackedEntries(ListTag trackedBlocks) {
        List<CompoundTag> trackedEntries = new java.util.ArrayList<>(trackedBlocks.size());
        Map<Long, CompoundTag> seen = new HashMap<>();
        for (int index = 0; index < trackedBlocks.size(); index++) {
            CompoundTag entry = trackedBlocks.m_128728_(index);
            // Positions are compared by the long built from the entry's x, y and z integers.
            long posKey = BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            CompoundTag existing = seen.get(posKey);
            if (existing == null) {
                CompoundTag copy = entry.m_6426_();
                seen.put(posKey, copy);
                trackedEntries.add(copy);
                continue;
            }
            // A later duplicate only fills fields that are blank on the first entry; it never
            // overwrites them.
            mergeTrackedEntry(existing, entry);
        }
        return trackedEntries;
    }

    public static void queueTrackedCleanupNow(ServerLevel level, ListTag trackedBlocks) {
        scheduleTrackedCleanup(level, trackedBlocks, "", "", 0);
    }

    public static void queueTrackedCleanupNow(ServerLevel level, ListTag trackedBlocks, String domainInstanceId, String collapsingCasterId) {
        scheduleTrackedCleanup(level, trackedBlocks, domainInstanceId, collapsingCasterId, 0);
    }

    /**
     * Delay 0 hands the scan to queueServerWork rather than running it inline.
     */
    public static void queueVolumeCleanupNow(ServerLevel level, Vec3 center, double radius, double heightRadius) {
        scheduleCleanup(level, center, radius, heightRadius, 0);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase works, so each server tick drains the queue at most once.
        if (event.phase != TickEvent.Phase.END || TRACKED_CLEANUP_JOBS.isEmpty()) {
            return;
        }
        // The budget is shared by all jobs in this tick, so early jobs can use it up and later
        // jobs wait for the next tick.
        int remainingBudget = TRACKED_CLEANUP_GLOBAL_BUDGET;
        Iterator<TrackedCleanupJob> iterator = TRACKED_CLEANUP_JOBS.iterator();
        while (iterator.hasNext() && remainingBudget > 0) {
            TrackedCleanupJob job = iterator.next();
            // The check uses the position of the first entry; when it fails, the whole job and all
            // its remaining entries are dropped rather than retried.
            if (!job.level.m_46749_(job.originHint)) {
                iterator.remove();
                continue;
            }
            // A job that is not yet due is passed over without using any budget, and jobs behind
            // it can still run.
            if (job.level.m_46467_() < job.runAtTick) {
                continue;
            }
            // The count includes entries that were kept. Kept entries move to the end of the
            // list, so entries not yet tried come first on a later tick.
            int processed = cleanupTrackedPositions(
                    job.level,
                    job.trackedEntries,
                    job.domainInstanceId,
                    job.collapsingCasterId,
                    Math.min(job.batchSize, remainingBudget)
            );
            // Example: with four due jobs of 256-entry batches, the first three use 768 and the
            // fourth gets min(256, 256); a fifth job waits for the next tick.
            remainingBudget -= processed;
            // A job whose entries keep coming back as skipped or deferred stays queued and is
            // tried again every tick.
            if (job.trackedEntries.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Public entry for volume cleanup; negative delays are ignored and null or empty delays mean
     * CLEANUP_DELAYS.
     */
    public static void scheduleCleanup(ServerLevel level, Vec3 center, double radius, double heightRadius, int... delays) {
        if (level == null || center == null) {
            return;
        }
        // The queued lambdas use this Vec3 built from the coordinates, not the caller's object.
        Vec3 frozenCenter = new Vec3(center.f_82479_, center.f_82480_, center.f_82481_);
        // Radii below 0.75 are raised to 0.75, so even a zero radius scans the center plus the
        // margin.
        double safeRadius = Math.max(radius, 0.75D);
        double safeHeightRadius = Math.max(heightRadius, 0.75D);
        int[] cleanupDelays = delays == null || delays.length == 0 ? CLEANUP_DELAYS : delays;
        for (int delay : cleanupDelays) {
            if (delay < 0) {
                continue;
            }
            // Each delayed pass scans the whole box again at the moment it runs, not the state
            // from when it was scheduled.
            JujutsucraftMod.queueServerWork(delay, () -> cleanupVolume(level, frozenCenter, safeRadius, safeHeightRadius));
        }
    }

    /**
     * Visits every position in an axis-aligned box around the center; the radii plus
     * CLEANUP_MARGIN on each side set its size, so the work grows with the cube of the radius.
     */
    private static void cleanupVolume(ServerLevel level, Vec3 center, double radius, double heightRadius) {
        if (level == null || center == null) {
            return;
        }
        int minX = Mth.m_14107_(center.f_82479_ - radius - CLEANUP_MARGIN);
        int maxX = Mth.m_14107_(center.f_82479_ + radius + CLEANUP_MARGIN);
        int minY = Mth.m_14107_(center.f_82480_ - heightRadius - CLEANUP_MARGIN);
        int maxY = Mth.m_14107_(center.f_82480_ + heightRadius + CLEANUP_MARGIN);
        int minZ = Mth.m_14107_(center.f_82481_ - radius - CLEANUP_MARGIN);
        int maxZ = Mth.m_14107_(center.f_82481_ + radius + CLEANUP_MARGIN);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.m_122178_(x, y, z);
                    if (!isBarrierArtifact(level, cursor)) {
                        continue;
                    }
                    // With blank ids and no tracked entry, the block entity's own old_block or air
                    // is restored, unless a live owner is found.
                    cleanupArtifact(level, cursor.m_7949_(), "", "", null);
                }
            }
        }
    }

    /**
     * Builds one job from an already merged entry list; the job gets its own list built here, so
     * removals during ticks do not touch the caller's list.
     */
    private static void queueTrackedCleanup(ServerLevel level, List<CompoundTag> trackedEntries, String domainInstanceId, String collapsingCasterId, int delay) {
        if (level == null || trackedEntries == null || trackedEntries.isEmpty()) {
            return;
        }
        // The first entry's position becomes the origin hint that onServerTick checks before each
        // run.
        CompoundTag firstEntry = trackedEntries.get(0);
        BlockPos originHint = new BlockPos(firstEntry.m_128451_("x"), firstEntry.m_128451_("y"), firstEntry.m_128451_("z"));
        List<CompoundTag> copiedEntries = new java.util.ArrayList<>(trackedEntries.size());
        for (CompoundTag entry : trackedEntries) {
            copiedEntries.add(entry.m_6426_());
        }
        // Batch size works out to min(size, 256): 200 entries run in one batch, while 1000 entries
        // need at least four ticks.
        TRACKED_CLEANUP_JOBS.add(new TrackedCleanupJob(
                level,
                copiedEntries,
                domainInstanceId == null ? "" : domainInstanceId,
                collapsingCasterId == null ? "" : collapsingCasterId,
                level.m_46467_() + Math.max(delay, 0),
                copiedEntries.size() <= TRACKED_CLEANUP_SINGLE_PASS_LIMIT ? copiedEntries.size() : TRACKED_CLEANUP_BATCH_SIZE,
                originHint
        ));
    }

    /**
     * Removes up to limit entries from the front of the list and returns how many were tried.
     */
    private static int cleanupTrackedPositions(ServerLevel level, List<CompoundTag> trackedEntries, String domainInstanceId, String collapsingCasterId, int limit) {
        if (level == null || trackedEntries == null || trackedEntries.isEmpty() || limit <= 0) {
            return 0;
        }
        int processed = 0;
        List<CompoundTag> keptEntries = new ArrayList<>();
        Iterator<CompoundTag> iterator = trackedEntries.iterator();
        // Example: entries [A,B,C,D,E] with limit 3, where B is skipped for a live owner, leave
        // the list as [D,E,B] and return 3.
        while (iterator.hasNext() && processed < limit) {
            CompoundTag trackedEntry = iterator.next();
            BlockPos pos = new BlockPos(trackedEntry.m_128451_("x"), trackedEntry.m_128451_("y"), trackedEntry.m_128451_("z"));
            processed++;
            CleanupResult result = cleanupArtifact(level, pos, domainInstanceId, collapsingCasterId, trackedEntry);
            // Entries skipped for a live owner or deferred move to the end of the list for a later
            // tick. CLEANED and NO_ACTION both remove the entry.
            iterator.remove();
            if (result == CleanupResult.SKIPPED_LIVE_OWNER || result == CleanupResult.DEFERRED_RESTORE) {
                keptEntries.add(trackedEntry);
            }
        }
        // Kept entries go behind the untried ones, so a stuck entry cannot block positions that
        // were never tried.
        trackedEntries.addAll(keptEntries);
        return processed;
    }

    /**
     * Counts a position when DomainBarrierUtil reports a barrier or the registry id of its block
     * is one of the two jujutsucraft artifact ids.
     */
    private static boolean isBarrierArtifact(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        if (DomainBarrierUtil.isBarrier(level, pos)) {
            return true;
        }
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
        if (blockId == null) {
            return false;
        }
        String blockIdString = blockId.toString();
        return DOMAIN_HOLE_ID.equals(blockIdString) || IN_BARRIER_ID.equals(blockIdString);
    }

    /**
     * Requires a non-null domainInstanceId; every caller normalizes it to blank first. A non-blank
     * id hands the whole decision to cleanupDomainInstanceArtifact.
     */
    private static CleanupResult cleanupArtifact(ServerLevel level, BlockPos pos, String domainInstanceId, String collapsingCasterId, CompoundTag trackedEntry) {
        if (level == null || pos == null) {
            return CleanupResult.NO_ACTION;
        }
        if (!domainInstanceId.isBlank()) {
            return cleanupDomainInstanceArtifact(level, pos, domainInstanceId, collapsingCasterId, trackedEntry);
        }
        // A position that is no longer an artifact may still need its tracked old block written
        // back.
        if (!isBarrierArtifact(level, pos)) {
            return restoreFromTrackedEntryIfNeeded(level, pos, domainInstanceId, trackedEntry);
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        // Without a block entity there is no owner data to check, so the block is restored
        // straight away from the tracked old_block or air.
        if (blockEntity == null) {
            return restoreTrackedBlockNow(level, pos, resolveRestoreState(trackedEntry, ""));
        }
        CompoundTag data = blockEntity.getPersistentData();
        // A block whose tagged caster or domain caster is still live stays, and the tracked entry
        // is kept for a later tick.
        if (domainInstanceId.isBlank() && hasLiveArtifactOwner(level, pos, blockEntity, data)) {
            return CleanupResult.SKIPPED_LIVE_OWNER;
        }
        // Restore order is the tracked old_block, then the block entity's old_block, then air.
        if (looksLikeTaggedBarrierArtifact(data)) {
            return restoreTrackedBlockNow(level, pos, resolveRestoreState(trackedEntry, data.m_128461_(OLD_BLOCK_KEY)));
        }
        if (isAnonymousBarrierArtifact(data)) {
            return restoreTrackedBlockNow(level, pos, resolveRestoreState(trackedEntry, ""));
        }
        return CleanupResult.NO_ACTION;
    }

    /**
     * Removes blocks for one domain instance; blocks tagged with another instance id are only
     * skipped or left alone, never restored here.
     */
    private static CleanupResult cleanupDomainInstanceArtifact(ServerLevel level, BlockPos pos, String domainInstanceId, String collapsingCasterId, CompoundTag trackedEntry) {
        if (level == null || pos == null) {
            return CleanupResult.NO_ACTION;
        }
        boolean barrierArtifact = isBarrierArtifact(level, pos);
        // The entry's own caster takes priority over the collapsing caster when deciding which
        // owner does not count as a conflict.
        String preferredCasterId = trackedEntry == null ? "" : trackedEntry.m_128461_(CASTER_KEY);
        if (preferredCasterId.isBlank()) {
            preferredCasterId = collapsingCasterId == null ? "" : collapsingCasterId;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            // Without a block entity, only a live domain owner other than the preferred caster
            // blocks the restore.
            if (barrierArtifact && hasConflictingLiveDomainOwnerAt(level, pos, preferredCasterId)) {
                return CleanupResult.SKIPPED_LIVE_OWNER;
            }
            return restoreFromTrackedEntryIfNeeded(level, pos, domainInstanceId, trackedEntry);
        }
        CompoundTag data = blockEntity.getPersistentData();
        String currentInstanceId = data.m_128461_(NATIVE_DOMAIN_BLOCK_INSTANCE_ID_KEY);
        // The block is tagged for another instance; if its owner is not live, NO_ACTION drops the
        // entry and leaves the block untouched.
        if (!currentInstanceId.isBlank() && !domainInstanceId.equals(currentInstanceId)) {
            return hasConflictingLiveArtifactOwner(level, pos, blockEntity, data, preferredCasterId)
                    ? CleanupResult.SKIPPED_LIVE_OWNER
                    : CleanupResult.NO_ACTION;
        }
        // A block tagged with this exact instance id is restored without any owner check.
        if (!currentInstanceId.isBlank() && domainInstanceId.equals(currentInstanceId)) {
            return restoreTrackedBlockNow(level, pos, resolveRestoreState(trackedEntry, data.m_128461_(OLD_BLOCK_KEY)));
        }
        // An untagged artifact is restored only when neither its block entity owner nor a domain
        // owner at the position is a live caster other than the preferred one.
        if (barrierArtifact) {
            return hasConflictingLiveArtifactOwner(level, pos, blockEntity, data, preferredCasterId)
                    || hasConflictingLiveDomainOwnerAt(level, pos, preferredCasterId)
                    ? CleanupResult.SKIPPED_LIVE_OWNER
                    : restoreFromTrackedEntryIfNeeded(level, pos, domainInstanceId, trackedEntry);
        }
        return restoreFromTrackedEntryIfNeeded(level, pos, domainInstanceId, trackedEntry);
    }

    /**
     * Writes the tracked old block back when it differs from what is there. Returns NO_ACTION when
     * there is no entry, so volume scans never restore through it.
     */
    private static CleanupResult restoreFromTrackedEntryIfNeeded(ServerLevel level, BlockPos pos, String domainInstanceId, CompoundTag trackedEntry) {
        if (level == null || pos == null || trackedEntry == null) {
            return CleanupResult.NO_ACTION;
        }
        // resolveRestoreState falls back to "minecraft:air", so this value is not blank.
        String restoreState = resolveRestoreState(trackedEntry, "");
        if (restoreState.isBlank()) {
            return CleanupResult.NO_ACTION;
        }
        // Outside a domain instance, a position is only rewritten when its current state passes
        // the m_60795_ check; otherwise the entry is dropped.
        if (domainInstanceId.isBlank() && !level.m_8055_(pos).m_60795_()) {
            return CleanupResult.NO_ACTION;
        }
        String currentState = BarrierControlService.toBlockStateString(level.m_8055_(pos));
        // Equal strings need no write and count as cleaned; this relies on old_block using the
        // format of BarrierControlService.toBlockStateString.
        if (restoreState.equals(currentState)) {
            return CleanupResult.CLEANED;
        }
        // The domain path writes at once; only the non-domain path may defer fragile terrain.
        if (!domainInstanceId.isBlank()) {
            return restoreTrackedBlockNow(level, pos, restoreState);
        }
        return restoreTrackedBlockOrDefer(level, pos, restoreState);
    }

    /**
     * True only when the id is non-blank and equals the instance tag in the block entity's
     * persistent data.
     */
    private static boolean belongsToDomainInstance(BlockEntity blockEntity, String domainInstanceId) {
        if (blockEntity == null || domainInstanceId == null || domainInstanceId.isBlank()) {
            return false;
        }
        return domainInstanceId.equals(blockEntity.getPersistentData().m_128461_(NATIVE_DOMAIN_BLOCK_INSTANCE_ID_KEY));
    }

    /**
     * Any single marker is enough: the managed flag, a managed id or owner, a caster, or a
     * non-blank string old_block.
     */
    private static boolean looksLikeTaggedBarrierArtifact(CompoundTag data) {
        if (data == null) {
            return false;
        }
        return data.m_128471_(MANAGED_BARRIER_FLAG_KEY)
                || !data.m_128461_(MANAGED_BARRIER_ID_KEY).isBlank()
                || !data.m_128461_(MANAGED_BARRIER_OWNER_UUID_KEY).isBlank()
                || !data.m_128461_(CASTER_KEY).isBlank()
                || (data.m_128425_(OLD_BLOCK_KEY, STRING_TAG_TYPE) && !data.m_128461_(OLD_BLOCK_KEY).isBlank());
    }

    /**
     * For non-null data this is exactly the negation of looksLikeTaggedBarrierArtifact; null data
     * counts as anonymous.
     */
    private static boolean isAnonymousBarrierArtifact(CompoundTag data) {
        if (data == null) {
            return true;
        }
        return !data.m_128471_(MANAGED_BARRIER_FLAG_KEY)
                && data.m_128461_(MANAGED_BARRIER_ID_KEY).isBlank()
                && data.m_128461_(MANAGED_BARRIER_OWNER_UUID_KEY).isBlank()
                && data.m_128461_(CASTER_KEY).isBlank()
                && (!data.m_128425_(OLD_BLOCK_KEY, STRING_TAG_TYPE) || data.m_128461_(OLD_BLOCK_KEY).isBlank());
    }

    /**
     * Checks the caster tagged in the block entity data first, then the caster DomainBarrierUtil
     * resolves for the block entity; either one being live is enough.
     */
    private static boolean hasLiveArtifactOwner(ServerLevel level, BlockPos pos, BlockEntity blockEntity, CompoundTag data) {
        if (level == null || pos == null) {
            return false;
        }
        LivingEntity taggedCaster = resolveTaggedCaster(level, data == null ? "" : data.m_128461_(CASTER_KEY));
        if (isLiveArtifactOwner(taggedCaster)) {
            return true;
        }
        if (blockEntity == null) {
            return false;
        }
        LivingEntity domainCaster = DomainBarrierUtil.resolveDomainCaster(level, blockEntity, pos);
        return isLiveArtifactOwner(domainCaster);
    }

    /**
     * Like hasLiveArtifactOwner, but a live owner matching collapsingCasterId does not count, so a
     * caster collapsing its own domain is not blocked by itself.
     */
    private static boolean hasConflictingLiveArtifactOwner(ServerLevel level, BlockPos pos, BlockEntity blockEntity, CompoundTag data, String collapsingCasterId) {
        if (level == null || pos == null) {
            return false;
        }
        LivingEntity taggedCaster = resolveTaggedCaster(level, data == null ? "" : data.m_128461_(CASTER_KEY));
        if (isLiveArtifactOwner(taggedCaster) && !isSameCaster(taggedCaster, collapsingCasterId)) {
            return true;
        }
        if (blockEntity == null) {
            return false;
        }
        LivingEntity domainCaster = DomainBarrierUtil.resolveDomainCaster(level, blockEntity, pos);
        return isLiveArtifactOwner(domainCaster) && !isSameCaster(domainCaster, collapsingCasterId);
    }

    private static boolean hasConflictingLiveDomainOwnerAt(ServerLevel level, BlockPos pos, String collapsingCasterId) {
        if (level == null || pos == null) {
            return false;
        }
        return DomainBarrierUtil.hasOtherLiveDomainOwnerAt(level, pos, collapsingCasterId);
    }

    /**
     * A blank or null id matches no one, so with no collapsing caster every live owner counts as
     * conflicting.
     */
    private static boolean isSameCaster(LivingEntity livingEntity, String casterId) {
        return livingEntity != null
                && casterId != null
                && !casterId.isBlank()
                && casterId.equals(livingEntity.m_20149_());
    }

    /**
     * Managed and generic barrier casters count as live only while their barrier volume is built,
     * and that test comes before the domain-expansion effect check; other entities count as live
     * while they have that effect.
     */
    private static boolean isLiveArtifactOwner(LivingEntity taggedCaster) {
        if (taggedCaster == null || !taggedCaster.m_6084_()) {
            return false;
        }
        if (BarrierControlService.isManagedBarrierCaster(taggedCaster)) {
            return BarrierControlService.hasConstructedBarrierVolume(taggedCaster);
        }
        if (GenericBarrierService.isGenericBarrierCaster(taggedCaster)) {
            return GenericBarrierService.hasConstructedBarrierVolume(taggedCaster);
        }
        return taggedCaster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
    }

    /**
     * A malformed UUID string or an entity that is not a LivingEntity both resolve to null.
     */
    private static LivingEntity resolveTaggedCaster(ServerLevel level, String casterId) {
        if (level == null || casterId == null || casterId.isBlank()) {
            return null;
        }
        try {
            return level.m_8791_(UUID.fromString(casterId)) instanceof LivingEntity livingEntity ? livingEntity : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static void restoreTrackedBlock(ServerLevel level, BlockPos pos, String oldBlock) {
        // A blank or null old block restores air.
        String restore = oldBlock == null || oldBlock.isBlank() ? "minecraft:air" : oldBlock;
        BarrierBlockStateService.applyBlockString(level, pos, restore);
    }

    /**
     * A deferred result keeps the tracked entry so the write is tried again on a later tick.
     */
    private static CleanupResult restoreTrackedBlockOrDefer(ServerLevel level, BlockPos pos, String oldBlock) {
        if (level == null || pos == null) {
            return CleanupResult.NO_ACTION;
        }
        String restore = oldBlock == null || oldBlock.isBlank() ? "minecraft:air" : oldBlock;
        if (BarrierTerrainRestoreService.shouldDelayFragileRestore(level, pos, restore)) {
            return CleanupResult.DEFERRED_RESTORE;
        }
        restoreTrackedBlock(level, pos, restore);
        return CleanupResult.CLEANED;
    }

    /**
     * Writes without the fragile-restore check and reports CLEANED whenever level and pos are
     * non-null.
     */
    private static CleanupResult restoreTrackedBlockNow(ServerLevel level, BlockPos pos, String oldBlock) {
        if (level == null || pos == null) {
            return CleanupResult.NO_ACTION;
        }
        restoreTrackedBlock(level, pos, oldBlock);
        return CleanupResult.CLEANED;
    }

    /**
     * Priority: a non-blank string old_block on the tracked entry, then the fallback, then
     * "minecraft:air"; the result is never blank. Example: no entry and fallback "" gives
     * "minecraft:air".
     */
    private static String resolveRestoreState(CompoundTag trackedEntry, String fallbackOldBlock) {
        if (trackedEntry != null && trackedEntry.m_128425_(OLD_BLOCK_KEY, STRING_TAG_TYPE)) {
            String trackedOldBlock = trackedEntry.m_128461_(OLD_BLOCK_KEY);
            if (!trackedOldBlock.isBlank()) {
                return trackedOldBlock;
            }
        }
        return fallbackOldBlock == null || fallbackOldBlock.isBlank() ? "minecraft:air" : fallbackOldBlock;
    }

    /**
     * Fills blank old_block, caster and instance_id fields on target from incoming, so the first
     * non-blank value seen for each field wins.
     */
    private static void mergeTrackedEntry(CompoundTag target, CompoundTag incoming) {
        if (target == null || incoming == null) {
            return;
        }
        if ((!target.m_128425_(OLD_BLOCK_KEY, STRING_TAG_TYPE) || target.m_128461_(OLD_BLOCK_KEY).isBlank())
                && incoming.m_128425_(OLD_BLOCK_KEY, STRING_TAG_TYPE)
                && !incoming.m_128461_(OLD_BLOCK_KEY).isBlank()) {
            target.m_128359_(OLD_BLOCK_KEY, incoming.m_128461_(OLD_BLOCK_KEY));
        }
        if (target.m_128461_(CASTER_KEY).isBlank() && !incoming.m_128461_(CASTER_KEY).isBlank()) {
            target.m_128359_(CASTER_KEY, incoming.m_128461_(CASTER_KEY));
        }
        if (target.m_128461_("instance_id").isBlank() && !incoming.m_128461_("instance_id").isBlank()) {
            target.m_128359_("instance_id", incoming.m_128461_("instance_id"));
        }
    }

    /**
     * One queued tracked cleanup: its own entry list, the ids passed to cleanupArtifact, the level
     * tick it becomes due, its batch size and the position checked before each run.
     */
    private static final class TrackedCleanupJob {
        private final ServerLevel level;
        private final List<CompoundTag> trackedEntries;
        private final String domainInstanceId;
        private final String collapsingCasterId;
        private final long runAtTick;
        private final int batchSize;
        private final BlockPos originHint;

        private TrackedCleanupJob(ServerLevel level, List<CompoundTag> trackedEntries, String domainInstanceId, String collapsingCasterId, long runAtTick, int batchSize, BlockPos originHint) {
            this.level = level;
            this.trackedEntries = trackedEntries;
            this.domainInstanceId = domainInstanceId;
            this.collapsingCasterId = collapsingCasterId;
            this.runAtTick = runAtTick;
            // Clamped to at least 1 so a due job always makes progress when budget remains.
            this.batchSize = Math.max(batchSize, 1);
            this.originHint = originHint;
        }
    }

    /**
     * CLEANED and NO_ACTION drop a tracked entry; SKIPPED_LIVE_OWNER and DEFERRED_RESTORE put it
     * back at the end of the job's list.
     */
    private enum CleanupResult {
        CLEANED,
        SKIPPED_LIVE_OWNER,
        DEFERRED_RESTORE,
        NO_ACTION
    }
}

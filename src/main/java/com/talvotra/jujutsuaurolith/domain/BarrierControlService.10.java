package com.talvotra.jujutsuaurolith.domain;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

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

    /**
     * Creates and stores an empty list when the key is absent.
     */
    private static ListTag getOrCreatePhasedBlocks(LivingEntity caster) {
        CompoundTag data = caster.getPersistentData();
        // 9 = list tag, 10 = compound tag
        if (!data.m_128425_("jujutsucraft_aurelionite:managed_barrier_phased_blocks", 9)) {
            ListTag phased = new ListTag();
            data.m_128365_("jujutsucraft_aurelionite:managed_barrier_phased_blocks", phased);
            return phased;
        }
        return data.m_128437_("jujutsucraft_aurelionite:managed_barrier_phased_blocks", 10);
    }

    /**
     * Reversed by restorePhasedManagedBlock.
     */
    private static boolean phaseManagedBlock(ServerLevel level, BlockPos pos) {
        return placeSimpleManagedBlock(level, pos, "jujutsucraft:in_barrier");
    }

    /**
     * An untracked position is left unchanged. The curtain block is re-placed as a plain block.
     * Other shell blocks are rebuilt with the block they originally replaced.
     */
    private static void restorePhasedManagedBlock(ServerLevel level, LivingEntity caster, BlockPos pos,
            Map<Long, CompoundTag> trackedEntries, String barrierId) {
        CompoundTag trackedEntry = trackedEntries.get(pos.m_121878_());
        if (trackedEntry == null) return;
        String placedBlock = trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
        if (isManagedShellBlockString(placedBlock)) {
            if ("jujutsucraft_aurelionite:curtain_barrier".equals(placedBlock)) {
                placeSimpleManagedBlock(level, pos, placedBlock);
                return;
            }
            placeManagedBarrierBlock(level, pos, caster, barrierId, trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block"));
            return;
        }
        placeSimpleManagedBlock(level, pos, placedBlock);
    }

    private static boolean allowsPassthrough(CompoundTag barrier, Entity entity) {
        return barrier != null && entity != null && allowsManagedBarrierPassthrough(barrier, entity);
    }

    /**
     * Only entities spawned by the barrier's technique or allowed to pass can phase it. The box is
     * pushed 0.75 of the current motion ahead and padded by 0.35. A motion of 2 blocks per tick
     * reaches 1.85 blocks forward.
     */
    private static boolean shouldPhaseManagedBarrierForEntity(LivingEntity caster, CompoundTag barrier, Entity entity,
            Vec3 center, double radius, double heightRadius) {
        if (caster == null || barrier == null || entity == null || center == null) return false;
        if (!isTechniqueSpawnOwnedByBarrier(caster, entity) && !allowsPassthrough(barrier, entity)) return false;
        // Bounding box stretched along the current motion so fast entities phase the shell ahead of contact
        AABB expandedBox = entity.m_20191_()
                .m_82369_(entity.m_20184_().m_82490_(0.75D))
                .m_82400_(0.35D);
        return intersectsBarrierVolume(center, radius + 1.25D, heightRadius + 1.25D, expandedBox)
                || isInsideVolume(center, radius + 1.25D, heightRadius + 1.25D, entity.m_20182_());
    }

    /**
     * Missing flags read as false, meaning whitelist mode with no default passthrough.
     */
    private static boolean isExceptionListed(CompoundTag barrier, Entity entity) {
        if (barrier == null) return false;
        return isExceptionListed(getExceptions(barrier), entity,
                barrier.m_128471_("ExceptionBlacklist"), barrier.m_128471_("DefaultPassthrough"));
    }

    /**
     * A match lets the entity through in whitelist mode and blocks it in blacklist mode. No match,
     * including an empty list, falls back to defaultPassthrough. A null entity never passes.
     */
    private static boolean isExceptionListed(ListTag exceptions, Entity entity, boolean blacklistMode, boolean defaultPassthrough) {
        if (entity == null) return false;
        boolean matched = false;
        for (int i = 0; i < exceptions.size(); i++) {
            String value = exceptions.m_128778_(i);
            if (matchesExceptionEntry(value, entity)) {
                matched = true;
                break;
            }
        }
        return matched ? !blacklistMode : defaultPassthrough;
    }

    /**
     * Same rule as the ListTag overload; keep both in step.
     */
    private static boolean isExceptionListed(List<String> exceptions, Entity entity, boolean blacklistMode, boolean defaultPassthrough) {
        if (entity == null) return false;
        boolean matched = false;
        for (String value : exceptions) {
            if (matchesExceptionEntry(value, entity)) {
                matched = true;
                break;
            }
        }
        return matched ? !blacklistMode : defaultPassthrough;
    }

    /**
     * The group entries are checked first. A "player:" entry on a non-player falls through to the
     * type check, which it cannot match. "group:mob" excludes players.
     */
    private static boolean matchesExceptionEntry(String value, Entity entity) {
        if (value == null || value.isBlank() || entity == null) return false;
        if ("group:entity".equals(value)) return true;
        if ("group:player".equals(value)) return entity instanceof Player;
        if ("group:mob".equals(value)) return entity instanceof Mob && !(entity instanceof Player);
        if (value.startsWith("player:") && entity instanceof Player player) {
            return value.equals("player:" + player.m_20148_());
        }
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return typeId != null && value.equals("type:" + typeId);
    }

    /**
     * Uses the same expanded box and the same 1.25 margin as shouldPhaseManagedBarrierForEntity,
     * so keep the two in step. Only tracked shell positions count. Scanning stops once the shared
     * set holds 96 positions, which bounds phasing work per tick across all entities.
     */
    private static void collectPhasedManagedBlocks(Entity entity, Vec3 center, double radius, double heightRadius,
            Map<Long, CompoundTag> trackedEntries, Set<Long> desiredPhased) {
        AABB phaseBox = entity.m_20191_()
                .m_82369_(entity.m_20184_().m_82490_(0.75D))
                .m_82400_(0.35D);
        if (!intersectsBarrierVolume(center, radius + 1.25D, heightRadius + 1.25D, phaseBox)
                && !isInsideVolume(center, radius + 1.25D, heightRadius + 1.25D, entity.m_20182_())) {
            return;
        }

        int minX = Mth.m_14107_(phaseBox.f_82288_);
        int minY = Mth.m_14107_(phaseBox.f_82289_);
        int minZ = Mth.m_14107_(phaseBox.f_82290_);
        int maxX = Mth.m_14107_(phaseBox.f_82291_);
        int maxY = Mth.m_14107_(phaseBox.f_82292_);
        int maxZ = Mth.m_14107_(phaseBox.f_82293_);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    CompoundTag entry = trackedEntries.get(pos.m_121878_());
                    if (entry == null) continue;
                    if (!isManagedShellBlockString(entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block"))) {
                        continue;
                    }
                    desiredPhased.add(pos.m_121878_());
                    if (desiredPhased.size() >= 96) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * When a hold is required and released, the barrier collapses before the timer advances.
     */
    private static void tickManagedCharging(ServerPlayer player, LivingEntity caster, CompoundTag barrier) {
        if (caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_charge_require_hold")
                && !caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_charge_held")) {
            collapseBarrierEntity(caster, barrier);
            barrier.m_128473_("ActiveCasterUuid");
            resetHotkeyCancelHold(player, null);
            return;
        }
        int timer = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer") + 1;
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", timer);
        holdPlayerStill(player);
        showChargeBar(player, timer);
        // The charge runs one call per tick until it reaches the hold ticks.
        if (timer < GenericBarrierService.getBarrierHoldTicks()) return;

        clearActionbar(player);
        // Charge complete: switch to the building phase
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", 2);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_build_index", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_seal_index", 0);
        caster.getPersistentData().m_128347_("cnt1", 0.0D);
        caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_charge_require_hold");
        caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_charge_held");
        // Cleared so the layout is rebuilt from the center as it is now.
        clearManagedBuildLayout(caster);
        if (caster.m_9236_() instanceof ServerLevel level) {
            GenericBarrierService.ensureBarrierDomainEntity(level, caster);
            GenericBarrierService.sustainBarrierDomainEntity(level, caster);
        }
    }

    /**
     * A failed upkeep drain collapses the barrier before anything is placed this tick.
     */
    private static void tickManagedBuilding(ServerPlayer player, LivingEntity caster, CompoundTag barrier) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        if (!GenericBarrierService.tickBarrierDrain(caster, player, "jujutsucraft_aurelionite:managed_barrier_drain_timer",
                GenericBarrierService.getBarrierDrainIntervalTicks(), GenericBarrierService.getBarrierUpkeepAmount(player.m_9236_(), getBarrierUpkeepMultiplier(player, barrier)))) {
            collapseBarrier(player, barrier.m_128461_("Id"));
            return;
        }

        Vec3 center = getBarrierCenter(caster);
        Vec3 source = getBarrierBuildSource(caster);
        ListTag buildLayout = getOrCreateManagedBuildLayout(caster, barrier, center, source);
        ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
        Map<Long, CompoundTag> trackedEntries = getTrackedManagedBlockMap(caster, placedBlocks);
        GenericBarrierService.ensureBarrierDomainEntity(level, caster);
        GenericBarrierService.sustainBarrierDomainEntity(level, caster);
        int currentIndex = Math.max(caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_build_index"), 0);
        // Shell-only barriers skip lifting the entities they contain.
        if (!isShellOnly(barrier)) {
            liftContainedEntitiesAboveFloor(level, caster, barrier, center);
        }

        // Empty barriers grow outward by distance. Other barriers fill in proportion to elapsed
        // ticks.
        if (isEmptyBarrier(barrier)) {
            if (currentIndex >= buildLayout.size()) {
                beginManagedBarrierSealing(caster);
                return;
            }

            // Grow the barrier outward from the build source (clamped onto the shell), one block of radius per tick
            double rad = Math.max(getBarrierRadius(barrier), 0.75D);
            double hRad = Math.max(getBarrierHeightRadius(barrier), 0.75D);
            BlockPos gridOrigin = getManagedBarrierGridOrigin(center);
            Vec3 effSource = (source == null) ? center : source;
            Vec3 rel = effSource.m_82546_(center);
            // Vertical offset is scaled by rad/hRad so the ellipsoid can be tested as a sphere.
            // With rad 10, hRad 5 and a y offset of 3, sDy is 6.
            double sDy = rel.f_82480_ * (rad / Math.max(hRad, 0.0001D));
            double sDistSq = rel.f_82479_ * rel.f_82479_ + rel.f_82481_ * rel.f_82481_ + sDy * sDy;
            double bx, by, bz;
            // A source inside the shell grows from where it is. One outside is pulled onto the
            // shell toward the center. With an offset of (20,0,0) and rad 10, t is 0.5 and growth
            // starts 10 blocks from the center.
            if (sDistSq < rad * rad) {
                bx = effSource.f_82479_;
                by = effSource.f_82480_;
                bz = effSource.f_82481_;
            } else {
                double t = rad / Math.sqrt(sDistSq);
                bx = center.f_82479_ + rel.f_82479_ * t;
                by = center.f_82480_ + rel.f_82480_ * t;
                bz = center.f_82481_ + rel.f_82481_ * t;
            }
            int boX = Math.round((float) bx) - gridOrigin.m_123341_();
            int boY = Math.round((float) by) - gridOrigin.m_123342_();
            int boZ = Math.round((float) bz) - gridOrigin.m_123343_();
            // Phase 2 starts with this timer at 0, so here it is the shell radius in blocks and
            // grows by one per tick.
            int buildStep = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer");
            double shellSq = (double) buildStep * buildStep;
            int targetIdx = currentIndex;
            // The loop stops at the first entry beyond the current shell, so growth is even only
            // if the layout is ordered by distance from this origin.
            while (targetIdx < buildLayout.size()) {
                CompoundTag entry = buildLayout.m_128728_(targetIdx);
                double dSq = layoutEntrySourceDistanceSq(entry, boX, boY, boZ);
                if (dSq > shellSq) break;
                targetIdx++;
            }
            int placed = targetIdx - currentIndex;
            int nextIdx = (placed > 0)
                    ? placeManagedLayoutBatch(level, caster, barrier, center, buildLayout, placedBlocks, trackedEntries, currentIndex, placed, true)
                    : targetIdx;
            // A negative result from placeManagedLayoutBatch means the layout is exhausted, so it
            // is stored as the layout size.
            caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_build_index", nextIdx < 0 ? buildLayout.size() : nextIdx);
            buildStep++;
            caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", buildStep);
            caster.getPersistentData().m_128347_("cnt1", (double) buildStep);
            // Sealing starts when the batch reports the end or the index was already past the
            // layout.
            if (nextIdx < 0 || currentIndex >= buildLayout.size()) {
                beginManagedBarrierSealing(caster);
            }
            return;
        }

        // The build takes at least ceil(size/320) ticks, so a batch of at most 320 per tick can
        // keep pace. For example, 1000 entries need at least 4 ticks.
        int targetTicks = Math.max(getManagedBuildTicks(level, caster, barrier), Mth.m_14165_((double) buildLayout.size() / Math.max(320, 1)));
        int buildStep = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer");
        if (buildStep < targetTicks) {
            buildStep++;
            caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", buildStep);
            caster.getPersistentData().m_128347_("cnt1", (double) buildStep);
        }

        // The target index is proportional to elapsed ticks, rounded up and clamped. With 1000
        // entries, 20 ticks and step 5, the target is 250.
        int targetIndex = Mth.m_14045_(Mth.m_14165_((double) buildLayout.size() * Math.max(buildStep, 0) / Math.max(targetTicks, 1)), 0, buildLayout.size());
        int pendingPlacements = Math.max(targetIndex - currentIndex, 0);
        // Each tick places at most the per-tick batch size, even when more is due.
        int nextIndex = pendingPlacements <= 0
                ? currentIndex
                : placeManagedLayoutBatch(level, caster, barrier, center, buildLayout, placedBlocks, trackedEntries, currentIndex, Math.min(pendingPlacements, getManagedBuildBatchSize(buildLayout, targetTicks)), true);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_build_index", nextIndex < 0 ? buildLayout.size() : nextIndex);
        // Both the timer and the layout must be finished, so a short layout still waits out the
        // build time.
        if (buildStep >= targetTicks && nextIndex < 0) {
            beginManagedBarrierSealing(caster);
        }
    }

    /**
     * Repairs the shell in batches from the stored seal index. The barrier activates once a batch
     * reports the end.
     */
    private static void tickManagedSealing(ServerPlayer player, LivingEntity caster, CompoundTag barrier) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        if (!GenericBarrierService.tickBarrierDrain(caster, player, "jujutsucraft_aurelionite:managed_barrier_drain_timer",
                GenericBarrierService.getBarrierDrainIntervalTicks(), GenericBarrierService.getBarrierUpkeepAmount(player.m_9236_(), getBarrierUpkeepMultiplier(player, barrier)))) {
            collapseBarrier(player, barrier.m_128461_("Id"));
            return;
        }

        Vec3 center = getBarrierCenter(caster);
        ListTag buildLayout = getOrCreateManagedBuildLayout(caster, barrier, center, getBarrierBuildSource(caster));
        ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
        Map<Long, CompoundTag> trackedEntries = getTrackedManagedBlockMap(caster, placedBlocks);
        GenericBarrierService.ensureBarrierDomainEntity(level, caster);
        GenericBarrierService.sustainBarrierDomainEntity(level, caster);
        if (!isShellOnly(barrier)) {
            liftContainedEntitiesAboveFloor(level, caster, barrier, center);
        }

        int startIndex = Math.max(caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_seal_index"), 0);
        int nextIndex = repairShellBatch(level, caster, barrier, buildLayout, placedBlocks, trackedEntries, startIndex, getManagedSealBatchSize(buildLayout));
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_seal_index", nextIndex < 0 ? buildLayout.size() : nextIndex);
        if (nextIndex >= 0) {
            return;
        }

        activateManagedBarrier(caster);
    }

    /**
     * Phase 3 is sealing.
     */
    private static void beginManagedBarrierSealing(LivingEntity caster) {
        if (caster == null) return;
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", 3);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_seal_index", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_seal_pass", 0);
    }

    /**
     * Phase 4 is active. Build and seal state is removed because it is no longer read.
     */
    private static void activateManagedBarrier(LivingEntity caster) {
        if (caster == null) return;
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", 4);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
        caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_build_index");
        caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_seal_index");
        caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_seal_pass");
        clearManagedBuildLayout(caster);
    }

    private static void holdPlayerStill(ServerPlayer player) {
        GenericBarrierService.holdBarrierCasterStill(player);
    }

    private static void showChargeBar(ServerPlayer player, int timer) {
        GenericBarrierService.showBarrierChargeBar(player, timer);
    }

    private static void clearActionbar(ServerPlayer player) {
        GenericBarrierService.clearBarrierActionbar(player);
    }

    /**
     * The center comes from the override first, then the caster, then the barrier resolved for the
     * player.
     */
    private static BarrierZoneSavedData.Zone getBlockingZone(ServerPlayer player, CompoundTag barrier, LivingEntity caster, Vec3 overrideCenter) {
        if (player == null || barrier == null || !(player.m_9236_() instanceof ServerLevel level)) return null;
        Vec3 center = overrideCenter;
        if (center == null && caster != null) {
            center = getBarrierCenter(caster);
        }
        if (center == null) {
            center = resolveBarrierCenter(player, barrier);
        }
        return BarrierZoneSavedData.getBlockingZone(level, center, Math.max(getBarrierRadius(barrier), 0.75D), Math.max(getBarrierHeightRadius(barrier), 0.75D));
    }

    /**
     * Uses the placement target unless an override is given. Both extents are floored at 0.75.
     */
    private static BarrierTeleportZoneSavedData.Zone getTeleportBlockingZone(ServerPlayer player, CompoundTag barrier, Vec3 overrideCenter) {
        if (player == null || barrier == null || !(player.m_9236_() instanceof ServerLevel level)) return null;
        Vec3 center = overrideCenter == null ? resolveBarrierPlacementTarget(player, barrier) : overrideCenter;
        return BarrierTeleportZoneSavedData.getBlockingZone(level, center, Math.max(getBarrierRadius(barrier), 0.75D), Math.max(getBarrierHeightRadius(barrier), 0.75D));
    }

    private static void initializeManagedHookState(LivingEntity caster, Vec3 source) {
        GenericBarrierService.initializeBarrierHookState(caster, getBarrierCenter(caster), source, 44.0D);
    }

    /**
     * Ticks cover the distance from the rounded source to the far corner of the barrier's box,
     * plus 2 per axis, then +1. With the source at the center, radius 10 and height 5:
     * sqrt(12²+7²+12²) ≈ 18.4, giving 19+1 = 20. The result is never below the generic build
     * ticks.
     */
    private static int getManagedBuildTicks(ServerLevel level, LivingEntity caster, CompoundTag barrier) {
        Vec3 center = getBarrierCenter(caster);
        Vec3 source = getBarrierBuildSource(caster);
        double radius = Math.max(getBarrierRadius(barrier), 0.75D);
        double heightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75D);
        double maxDx = Math.abs(Math.round(center.f_82479_) - Math.round(source.f_82479_)) + radius + 2.0D;
        double maxDy = Math.abs(Math.round(center.f_82480_) - Math.round(source.f_82480_)) + heightRadius + 2.0D;
        double maxDz = Math.abs(Math.round(center.f_82481_) - Math.round(source.f_82481_)) + radius + 2.0D;
        int managedTicks = Mth.m_14165_(Math.sqrt(maxDx * maxDx + maxDy * maxDy + maxDz * maxDz)) + 1;
        return Math.max(GenericBarrierService.getBuildTicks(level), managedTicks);
    }

    /**
     * One sixteenth of the layout, clamped to 96..192. For example, 2400 entries give 150. An
     * empty or null layout gives 96.
     */
    private static int getManagedSealBatchSize(ListTag buildLayout) {
        int layoutSize = buildLayout == null ? 0 : buildLayout.size();
        if (layoutSize <= 0) return 96;
        return Mth.m_14045_(layoutSize / 16, 96, 192);
    }

    /**
     * Spreads the layout evenly over the build time, clamped to 96..320. With 1000 entries over 20
     * ticks, 50 is raised to 96. A non-positive tick count gives 320.
     */
    private static int getManagedBuildBatchSize(ListTag buildLayout, int targetTicks) {
        int layoutSize = buildLayout == null ? 0 : buildLayout.size();
        if (layoutSize <= 0) return 96;
        if (targetTicks <= 0) return 320;
        return Mth.m_14045_(Mth.m_14165_((double) layoutSize / (double) targetTicks), 96, 320);
    }

    private static ManagedBlockLayer classifyManagedBlock(BlockPos pos, Vec3 center, double radius, double heightRadius) {
        return classifyManagedBlock(pos, center, radius, heightRadius, false);
    }

}

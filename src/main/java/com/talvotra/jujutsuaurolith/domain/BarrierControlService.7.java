package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.init.AurolithBlocks;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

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

    private static void buildPreviewShell(
            final ServerLevel level,
            final ServerPlayer player,
            final CompoundTag barrier,
            final Vec3 center,
            final ListTag previewBlocks
    ) {
        // The 0.75 floor keeps the shell test away from near-zero radii and still gives a tiny
        // barrier some cells. For example, radius 0 becomes 0.75, and with 2 added the scan covers
        // 3 cells each side of the center.
        final double radius = Math.max(getBarrierRadius(barrier), 0.75D);
        final double heightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75D);
        // The scan box is two blocks wider than each radius, so every cell the shell test can
        // accept lies inside the loops below.
        final int ceilRadius = Mth.m_14165_(radius + 2.0D);
        final int ceilHeight = Mth.m_14165_(heightRadius + 2.0D);
        // Holds the packed positions of every existing entry, shell or interior. A rebuild
        // therefore never adds a second entry for a cell, and a shell never takes over a cell
        // already previewed as interior.
        final Set<Long> tracked = getTrackedPreviewBlockSet(previewBlocks);
        final String barrierId = barrier.m_128461_("Id");
        // The loops are centered on the rounded center. The shell test itself still uses the exact
        // center.
        final int centerX = (int) Math.round(center.f_82479_);
        final int centerY = (int) Math.round(center.f_82480_);
        final int centerZ = (int) Math.round(center.f_82481_);

        for (int x = centerX - ceilRadius; x <= centerX + ceilRadius; x++) {
            for (int y = centerY - ceilHeight; y <= centerY + ceilHeight; y++) {
                for (int z = centerZ - ceilRadius; z <= centerZ + ceilRadius; z++) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    if (isManagedBarrierPreviewShellBlock(center, radius, heightRadius, pos)) {
                        placePreviewShellBlock(level, player, pos, barrierId, previewBlocks, tracked);
                    }
                }
            }
        }
    }

    private static void buildPreviewEmptyInterior(
            final ServerLevel level,
            final ServerPlayer player,
            final CompoundTag barrier,
            final Vec3 center,
            final ListTag previewBlocks
    ) {
        final double radius = Math.max(getBarrierRadius(barrier), 0.75D);
        final double heightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75D);
        final int ceilRadius = Mth.m_14165_(radius + 2.0D);
        final int ceilHeight = Mth.m_14165_(heightRadius + 2.0D);
        // Cells named by the blueprint are left out here because buildPreviewInterior previews
        // them. A clear marker must not cover a planned block.
        final Set<Long> blueprintPositions = new HashSet<>();
        final BlockPos origin = getManagedBarrierGridOrigin(center);
        for (final BarrierInteriorBlockData interiorBlock : getInteriorBlueprintData(barrier)) {
            blueprintPositions.add(origin.m_7918_(interiorBlock.offsetX(), interiorBlock.offsetY(), interiorBlock.offsetZ())
                    .m_121878_());
        }
        final int centerX = (int) Math.round(center.f_82479_);
        final int centerY = (int) Math.round(center.f_82480_);
        final int centerZ = (int) Math.round(center.f_82481_);

        for (int x = centerX - ceilRadius; x <= centerX + ceilRadius; x++) {
            for (int y = centerY - ceilHeight; y <= centerY + ceilHeight; y++) {
                for (int z = centerZ - ceilRadius; z <= centerZ + ceilRadius; z++) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    if (!blueprintPositions.contains(pos.m_121878_())
                            && isManagedInteriorVolumeBlock(center, radius, heightRadius, pos)) {
                        placeOrUpdatePreviewInteriorClear(level, player, barrier, pos);
                    }
                }
            }
        }
    }

    private static void buildPreviewInterior(
            final ServerLevel level,
            final ServerPlayer player,
            final CompoundTag barrier,
            final Vec3 center,
            final ListTag previewBlocks
    ) {
        for (final BarrierInteriorBlockData interiorBlock : getInteriorBlueprintData(barrier)) {
            final BlockPos worldPos = getManagedBarrierGridOrigin(center).m_7918_(
                    interiorBlock.offsetX(),
                    interiorBlock.offsetY(),
                    interiorBlock.offsetZ()
            );
            // Skips blueprint offsets that fall outside the current build volume, such as after
            // the barrier shrank. The blueprint entries themselves are kept.
            if (!isValidBuildInteriorPosition(center, barrier, worldPos)) {
                continue;
            }
            placeOrUpdatePreviewInteriorPhantomBlock(level, player, barrier, worldPos, interiorBlock.blockState());
        }
    }

    private static void placePreviewShellBlock(
            final ServerLevel level,
            final ServerPlayer player,
            final BlockPos pos,
            final String barrierId,
            final ListTag previewBlocks,
            final Set<Long> tracked
    ) {
        // Cells already in the list are left alone, which makes repeated shell builds idempotent.
        final long key = pos.m_121878_();
        if (tracked.contains(key)) {
            return;
        }

        // The old block is read before the carrier is placed, so the entry records what stood
        // there before the preview.
        final String oldBlock = stateToBlockString(level.m_8055_(pos));
        // If no carrier could be placed or reused, nothing is recorded, and restoring never
        // touches this cell.
        if (!placeBuildPreviewCarrierBlock(level, pos, player, barrierId, oldBlock)) {
            return;
        }

        final CompoundTag entry = new CompoundTag();
        entry.m_128405_("x", pos.m_123341_());
        entry.m_128405_("y", pos.m_123342_());
        entry.m_128405_("z", pos.m_123343_());
        entry.m_128359_("jujutsucraft_aurelionite:build_preview_placed_block", stateToBlockString(AurolithBlocks.BARRIER_BUILD_PREVIEW.get().m_49966_()));
        entry.m_128359_("jujutsucraft_aurelionite:build_preview_old_block", oldBlock);
        entry.m_128379_("jujutsucraft_aurelionite:build_preview_shell", true);
        entry.m_128359_("jujutsucraft_aurelionite:build_preview_kind", "shell");
        // The list and the tracked set are updated together so later calls in the same build see
        // this cell.
        previewBlocks.add(entry);
        tracked.add(key);
    }

    // Places the preview carrier block, or reuses one already owned by this player and barrier.
    private static boolean placeBuildPreviewCarrierBlock(
            final ServerLevel level,
            final BlockPos pos,
            final ServerPlayer player,
            final String barrierId,
            final String oldBlock
    ) {
        // An existing carrier is reused only if its block entity carries the preview flag, the
        // same owner UUID and the same barrier id. Otherwise the cell belongs to someone else's
        // preview and is refused.
        final BlockEntity existingEntity = level.m_7702_(pos);
        if (level.m_8055_(pos).m_60713_(AurolithBlocks.BARRIER_BUILD_PREVIEW.get())) {
            if (existingEntity == null) {
                return false;
            }

            final CompoundTag data = existingEntity.getPersistentData();
            if (!data.m_128471_("jujutsucraft_aurelionite:build_preview")
                    || !player.m_20148_().toString().equals(data.m_128461_("jujutsucraft_aurelionite:build_preview_owner"))
                    || !barrierId.equals(data.m_128461_("jujutsucraft_aurelionite:build_preview_barrier_id"))) {
                return false;
            }

            // The block entity keeps its own old block under the plain "old_block" key, separate
            // from the list entry.
            data.m_128359_("old_block", oldBlock);
            existingEntity.m_6596_();
            return true;
        }

        // The carrier must be in place before its block entity can be tagged. Without a block
        // entity the placement is reported as failed.
        level.m_7731_(pos, AurolithBlocks.BARRIER_BUILD_PREVIEW.get().m_49966_(), 2);
        final BlockEntity barrierEntity = level.m_7702_(pos);
        if (barrierEntity == null) {
            return false;
        }

        final CompoundTag data = barrierEntity.getPersistentData();
        data.m_128379_("jujutsucraft_aurelionite:build_preview", true);
        data.m_128359_("jujutsucraft_aurelionite:build_preview_owner", player.m_20148_().toString());
        data.m_128359_("jujutsucraft_aurelionite:build_preview_barrier_id", barrierId);
        data.m_128359_("old_block", oldBlock);
        barrierEntity.m_6596_();

        // The state is re-read and an update is sent once the ownership tags are written.
        final BlockState state = level.m_8055_(pos);
        level.m_7260_(pos, state, state, 3);
        return true;
    }

    private static void placeOrUpdatePreviewInteriorClear(
            final ServerLevel level,
            final ServerPlayer player,
            final CompoundTag barrier,
            final BlockPos pos
    ) {
        final ListTag previewBlocks = getBuildPreviewBlocks(player);
        CompoundTag existing = findPreviewBlockEntry(previewBlocks, pos);
        // Shell cells take priority, so an interior clear never replaces a shell entry.
        if (existing != null && existing.m_128471_("jujutsucraft_aurelionite:build_preview_shell")) {
            return;
        }

        // An existing entry keeps the old block recorded when it was first created. A rebuild
        // therefore does not record the carrier itself as the original block.
        final String oldBlock = existing != null
                ? existing.m_128461_("jujutsucraft_aurelionite:build_preview_old_block")
                : stateToBlockString(level.m_8055_(pos));
        if (existing == null) {
            existing = new CompoundTag();
            existing.m_128405_("x", pos.m_123341_());
            existing.m_128405_("y", pos.m_123342_());
            existing.m_128405_("z", pos.m_123343_());
            existing.m_128359_("jujutsucraft_aurelionite:build_preview_old_block", oldBlock);
            existing.m_128379_("jujutsucraft_aurelionite:build_preview_shell", false);
            previewBlocks.add(existing);
        }

        if (!placeBuildPreviewCarrierBlock(level, pos, player, barrier.m_128461_("Id"), existing.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"))) {
            return;
        }

        // Kind and placed block are set only after a successful placement.
        existing.m_128359_("jujutsucraft_aurelionite:build_preview_kind", "clear");
        existing.m_128359_("jujutsucraft_aurelionite:build_preview_placed_block", stateToBlockString(AurolithBlocks.BARRIER_BUILD_PREVIEW.get().m_49966_()));
    }

    private static void placeOrUpdatePreviewInteriorPhantomBlock(
            final ServerLevel level,
            final ServerPlayer player,
            final CompoundTag barrier,
            final BlockPos pos,
            final String blockState
    ) {
        final ListTag previewBlocks = getBuildPreviewBlocks(player);
        CompoundTag existing = findPreviewBlockEntry(previewBlocks, pos);
        // As with clear markers, a shell entry is never turned into a phantom.
        if (existing != null && existing.m_128471_("jujutsucraft_aurelionite:build_preview_shell")) {
            return;
        }

        if (existing == null) {
            existing = new CompoundTag();
            existing.m_128405_("x", pos.m_123341_());
            existing.m_128405_("y", pos.m_123342_());
            existing.m_128405_("z", pos.m_123343_());
            // The old block is captured only when the entry is first created, for the same reason
            // as the clear marker.
            existing.m_128359_("jujutsucraft_aurelionite:build_preview_old_block", stateToBlockString(level.m_8055_(pos)));
            existing.m_128379_("jujutsucraft_aurelionite:build_preview_shell", false);
            previewBlocks.add(existing);
        }

        if (!placeBuildPreviewCarrierBlock(level, pos, player, barrier.m_128461_("Id"), existing.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"))) {
            return;
        }

        existing.m_128359_("jujutsucraft_aurelionite:build_preview_kind", "phantom");
        existing.m_128359_("jujutsucraft_aurelionite:build_preview_placed_block", stateToBlockString(AurolithBlocks.BARRIER_BUILD_PREVIEW.get().m_49966_()));
    }

    /**
     * This is a linear scan that returns the first entry at the position, or null when there is
     * none.
     */
    private static CompoundTag findPreviewBlockEntry(final ListTag previewBlocks, final BlockPos pos) {
        for (int index = 0; index < previewBlocks.size(); index++) {
            final CompoundTag entry = previewBlocks.m_128728_(index);
            if (entry.m_128451_("x") == pos.m_123341_()
                    && entry.m_128451_("y") == pos.m_123342_()
                    && entry.m_128451_("z") == pos.m_123343_()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Positions are packed into longs. Duplicate entries collapse to one key.
     */
    private static Set<Long> getTrackedPreviewBlockSet(final ListTag previewBlocks) {
        final Set<Long> tracked = new HashSet<>();
        for (int index = 0; index < previewBlocks.size(); index++) {
            final CompoundTag entry = previewBlocks.m_128728_(index);
            tracked.add(BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")));
        }
        return tracked;
    }

    private static void restorePreviewInteriorBlock(final ServerPlayer player, final BlockPos pos) {
        final ServerLevel level = resolveBuildPreviewLevel(player);
        if (level == null) {
            return;
        }

        final ListTag previewBlocks = getBuildPreviewBlocks(player);
        for (int index = 0; index < previewBlocks.size(); index++) {
            final CompoundTag entry = previewBlocks.m_128728_(index);
            if (entry.m_128451_("x") != pos.m_123341_()
                    || entry.m_128451_("y") != pos.m_123342_()
                    || entry.m_128451_("z") != pos.m_123343_()
                    || entry.m_128471_("jujutsucraft_aurelionite:build_preview_shell")) {
                continue;
            }

            final String oldBlock = entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block");
            // When air or a blank value was recorded, there is nothing to bring back, so the entry
            // is dropped. Otherwise the entry stays as a "clear" with air placed, which keeps the
            // original block on record.
            if ("minecraft:air".equals(oldBlock) || oldBlock.isBlank()) {
                if (!level.m_8055_(pos).m_60795_()) {
                    level.m_7471_(pos, false);
                }
                previewBlocks.remove(index);
            } else {
                entry.m_128359_("jujutsucraft_aurelionite:build_preview_kind", "clear");
                entry.m_128359_("jujutsucraft_aurelionite:build_preview_placed_block", "minecraft:air");
                if (!level.m_8055_(pos).m_60795_()) {
                    level.m_7471_(pos, false);
                }
            }
            // Returning after the first match means the removal above cannot shift entries the
            // loop would still visit.
            return;
        }
    }

    private static void upsertInteriorBlueprintEntry(
            final CompoundTag barrier,
            final Vec3 center,
            final BlockPos pos,
            final String blockState
    ) {
        // Offsets are stored relative to the grid origin, so the blueprint follows the barrier
        // when its center moves.
        final BlockPos origin = getManagedBarrierGridOrigin(center);
        final int dx = pos.m_123341_() - origin.m_123341_();
        final int dy = pos.m_123342_() - origin.m_123342_();
        final int dz = pos.m_123343_() - origin.m_123343_();
        final ListTag blueprint = getInteriorBlueprint(barrier);
        for (int index = 0; index < blueprint.size(); index++) {
            final CompoundTag entry = blueprint.m_128728_(index);
            if (entry.m_128451_("x") == dx && entry.m_128451_("y") == dy && entry.m_128451_("z") == dz) {
                // An existing offset is updated in place, so this method never adds a second entry
                // for the same offset.
                entry.m_128359_("state", blockState);
                // The shape layout is cleared on both the update path and the append path, so no
                // blueprint change leaves the previous layout in place.
                clearBarrierShapeLayout(barrier);
                return;
            }
        }

        final CompoundTag entry = new CompoundTag();
        entry.m_128405_("x", dx);
        entry.m_128405_("y", dy);
        entry.m_128405_("z", dz);
        entry.m_128359_("state", blockState);
        blueprint.add(entry);
        clearBarrierShapeLayout(barrier);
    }

    private static boolean removeInteriorBlueprintEntry(
            final CompoundTag barrier,
            final Vec3 center,
            final BlockPos pos
    ) {
        final BlockPos origin = getManagedBarrierGridOrigin(center);
        final int dx = pos.m_123341_() - origin.m_123341_();
        final int dy = pos.m_123342_() - origin.m_123342_();
        final int dz = pos.m_123343_() - origin.m_123343_();
        final ListTag blueprint = getInteriorBlueprint(barrier);
        for (int index = 0; index < blueprint.size(); index++) {
            final CompoundTag entry = blueprint.m_128728_(index);
            if (entry.m_128451_("x") == dx && entry.m_128451_("y") == dy && entry.m_128451_("z") == dz) {
                blueprint.remove(index);
                clearBarrierShapeLayout(barrier);
                return true;
            }
        }
        // Returns false and leaves the blueprint and layout untouched when no entry has this
        // offset.
        return false;
    }

    public static boolean isInsideManagedBarrier(final LivingEntity caster, final Vec3 position) {
        if (caster == null || position == null) {
            return false;
        }

        // The diameter is clamped to at least 12, so a missing value acts as 12. Height scale is
        // clamped to 0.6–2.4. For example, diameter 20 with scale 1.5 gives radius 10 and height
        // radius 15. A missing scale gives 0.6, so height radius 6.
        final double diameter = clamp(
                caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_diameter"),
                12.0D,
                getMaxManagedDiameter(caster)
        );
        final double radius = diameter * 0.5D;
        final double heightRadius = radius * clamp(
                caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_height_scale"),
                0.6D,
                2.4D
        );
        return isInsideVolume(getBarrierCenter(caster), radius, heightRadius, position);
    }

    private static boolean isInsideVolume(final Vec3 center, final double radius, final double heightRadius, final Vec3 position) {
        final double relativeY = position.f_82480_ - center.f_82480_;
        // This cheap vertical rejection runs before the ellipsoid test.
        if (relativeY < -heightRadius || relativeY > heightRadius) {
            return false;
        }

        // This is an ellipsoid test with the boundary included. For example, with radius 10 and
        // height radius 5, a point 6 out and 3 up gives 0.36 + 0.36 = 0.72, which is inside.
        return shellDistance(
                position.f_82479_ - center.f_82479_,
                relativeY,
                position.f_82481_ - center.f_82481_,
                radius,
                heightRadius
        ) <= 1.0D;
    }

    private static boolean isManagedBarrierNestedBlockedPosition(
            final Vec3 center,
            final double radius,
            final double heightRadius,
            final boolean shellOnly,
            final BlockPos pos
    ) {
        final ManagedBlockLayer layer = classifyManagedBlock(pos, center, radius, heightRadius, shellOnly);
        if (layer == ManagedBlockLayer.OUTSIDE) {
            return true;
        }

        // OUTSIDE cells are always blocked. INSIDE and FLOOR cells are blocked only when the check
        // is not limited to the shell.
        return !shellOnly
                && (layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR);
    }

    private static double shellDistance(
            final double dx,
            final double dy,
            final double dz,
            final double radius,
            final double heightRadius
    ) {
        // The 1.0E-4 floor on the squared radii prevents division by zero.
        final double horizontal = (dx * dx + dz * dz) / Math.max(radius * radius, 1.0E-4D);
        final double vertical = (dy * dy) / Math.max(heightRadius * heightRadius, 1.0E-4D);
        return horizontal + vertical;
    }

    private static double scaledEllipsoidDistanceSq(
            final double dx,
            final double dy,
            final double dz,
            final double radius,
            final double heightRadius
    ) {
        // Stretches dy so the ellipsoid can be compared with a sphere of the horizontal radius.
        // For example, with radius 8 and height radius 4, dy 2 counts as 4.
        final double scaledDy = dy * (radius / Math.max(heightRadius, 1.0E-4D));
        return dx * dx + dz * dz + scaledDy * scaledDy;
    }

    private static boolean isManagedOutsideRelative(
            final double dx,
            final double dy,
            final double dz,
            final double radius,
            final double heightRadius
    ) {
        final double distanceSq = scaledEllipsoidDistanceSq(dx, dy, dz, radius, heightRadius);
        final double outerRadiusSq = radius * radius;
        // The outside layer is the one-block band from radius − 1 up to, but not including,
        // radius. For radius 5 that is a squared distance from 16 up to 25.
        if (distanceSq >= outerRadiusSq) {
            return false;
        }

        final double outsideInnerRadius = Math.max(radius - 1.0D, 0.0D);
        return distanceSq >= outsideInnerRadius * outsideInnerRadius;
    }

    private static boolean isManagedInteriorVolumeRelative(
            final double dx,
            final double dy,
            final double dz,
            final double radius,
            final double heightRadius
    ) {
        final double distanceSq = scaledEllipsoidDistanceSq(dx, dy, dz, radius, heightRadius);
        final double outerRadiusSq = radius * radius;
        if (distanceSq >= outerRadiusSq) {
            return false;
        }

        // This is the complement of the outside layer within the same ellipsoid, so each cell
        // falls into at most one of the two. A radius of 1 or less gives an empty interior.
        final double outsideInnerRadius = Math.max(radius - 1.0D, 0.0D);
        return distanceSq < outsideInnerRadius * outsideInnerRadius;
    }

    private static boolean isManagedInteriorVolumeBlock(
            final Vec3 center,
            final double radius,
            final double heightRadius,
            final BlockPos pos
    ) {
        if (center == null || pos == null) {
            return false;
        }

        final BlockPos origin = getManagedBarrierGridOrigin(center);
        // The sign of the offset does not matter here because every component is squared.
        return isManagedInteriorVolumeRelative(
                origin.m_123341_() - pos.m_123341_(),
                origin.m_123342_() - pos.m_123342_(),
                origin.m_123343_() - pos.m_123343_(),
                radius,
                heightRadius
        );
    }

    /**
     * All refusals happen before curse energy is charged. The caster is fully tagged before it is
     * spawned, and its UUID is stored on the barrier only after spawning.
     */
    private static void createBarrier(final ServerPlayer player, final String barrierId, final boolean requireHeldCharge) {
        final CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null || !hasBarrierUnlock(player) || findActiveBarrierEntity(player, barrier) != null) {
            return;
        }

        // Clears this player's preview before the live barrier is created.
        if (isBuildModeActive(player, barrier)) {
            clearBuildPreview(player);
        }

        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (isInsideActiveDomain(player)) {
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_domain_blocked"), true);
            return;
        }

        final Vec3 center = resolveBarrierCenter(player, barrier);
        final BarrierZoneSavedData.Zone blockedZone = getBlockingZone(player, barrier, null, center);
        if (blockedZone != null) {
            player.m_5661_(Component.m_237113_("Barrier blocked by restricted zone: " + blockedZone.name()), true);
            return;
        }

        if (!canCreateAnotherBarrier(player)) {
            return;
        }

        if (!consumeCurseEnergy(player, GenericBarrierService.getBarrierStartupCost(player.m_9236_(), getBarrierCostMultiplier(player.m_9236_(), barrier)))) {
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_no_ce"), true);
            return;
        }

        final ArmorStand caster = GenericBarrierService.createBarrierCaster(
                level,
                player,
                "aurolith_managed_barrier_caster",
                "jujutsucraft_aurelionite:managed_barrier_owner"
        );
        if (caster == null) {
            return;
        }

        if (!isInitialized(barrier)) {
            // The center is stored only on first creation. Later activations keep the saved
            // center.
            storeBarrierCenter(barrier, center);
        }

        caster.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier", true);
        caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_id", barrier.m_128461_("Id"));
        caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_owner", player.m_20148_().toString());
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", 1);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
        caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_charge_require_hold", requireHeldCharge);
        // When a held charge is required, the charge starts out counted as held.
        caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_charge_held", requireHeldCharge);
        refreshCasterValues(caster, barrier, center);
        initializeManagedHookState(caster, player.m_20182_());
        level.m_7967_(caster);
        BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
        barrier.m_128359_("ActiveCasterUuid", caster.m_20148_().toString());
    }

}

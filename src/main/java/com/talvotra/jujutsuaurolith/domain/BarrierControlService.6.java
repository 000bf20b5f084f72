package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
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

    private static void collapseBarrier(ServerPlayer player, String barrierId) {
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            return;
        }
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster == null) {
            // The caster cannot be found, so the stale link is dropped.
            barrier.m_128473_("ActiveCasterUuid");
            return;
        }
        // The link is cleared only when the collapse reports success, so a failed collapse keeps
        // the UUID for a later attempt.
        if (collapseBarrierEntity(activeCaster, barrier)) {
            barrier.m_128473_("ActiveCasterUuid");
        }
    }

    private static void teleportBarrier(ServerPlayer player, String barrierId) {
        teleportBarrierTo(player, barrierId, null);
    }

    /**
     * Teleports a barrier to the given target, or to its placement target when none is given.
     */
    public static void teleportBarrierTo(ServerPlayer player, String barrierId, Vec3 targetCenter) {
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            return;
        }
        if (!canTeleportBarrier(barrier)) {
            player.m_5661_(Component.m_237113_("Only Empty Barriers can be teleported right now."), true);
            return;
        }
        // Every check below runs before any state changes, so a rejected request leaves the
        // barrier and the player's curse energy untouched.
        Vec3 requestedCenter = targetCenter != null ? targetCenter : resolveBarrierPlacementTarget(player, barrier);
        if (!BarrierInputPolicy.isFinite(requestedCenter.f_82479_, requestedCenter.f_82480_, requestedCenter.f_82481_)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is invalid."), true);
            return;
        }
        ServerLevel serverLevel = player.m_284548_();
        double size = getBarrierRadius(barrier);
        double heightSize = getBarrierHeightRadius(barrier);
        if (!isWithinBarrierBuildHeight(serverLevel, requestedCenter.f_82480_, heightSize)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is outside build height."), true);
            return;
        }
        if (!isWithinBarrierWorldBorder(serverLevel, requestedCenter, size)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is outside the world border."), true);
            return;
        }
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        // Distance is measured from the live caster's center when one is found, and otherwise from
        // the stored anchor.
        Vec3 sourceCenter = activeCaster != null ? getBarrierCenter(activeCaster) : getStoredBarrierCenter(barrier);
        if (!BarrierInputPolicy.isWithinTeleportDistance(sourceCenter.f_82479_, sourceCenter.f_82480_, sourceCenter.f_82481_, requestedCenter.f_82479_, requestedCenter.f_82480_, requestedCenter.f_82481_)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is too far away."), true);
            return;
        }
        BarrierTeleportZoneSavedData.Zone blockingTeleportZone = getTeleportBlockingZone(player, barrier, requestedCenter);
        if (blockingTeleportZone != null) {
            player.m_5661_(Component.m_237113_("Barrier teleport blocked by restricted zone: " + blockingTeleportZone.name()), true);
            return;
        }
        BarrierZoneSavedData.Zone blockingZone = getBlockingZone(player, barrier, null, requestedCenter);
        if (blockingZone != null) {
            player.m_5661_(Component.m_237113_("Barrier blocked by restricted zone: " + blockingZone.name()), true);
            return;
        }
        // An uninitialized barrier, or one with no live caster, only has its anchor recorded.
        // Nothing in the world moves.
        if (!isInitialized(barrier)) {
            storeBarrierCenter(barrier, requestedCenter);
            return;
        }
        if (activeCaster == null) {
            storeBarrierCenter(barrier, requestedCenter);
            return;
        }
        // If the caster is not in a ServerLevel, nothing is moved and the anchor is not updated.
        if (activeCaster.m_9236_() instanceof ServerLevel casterLevel) {
            Vec3 oldCenter = getBarrierCenter(activeCaster);
            // Only phase 4 charges curse energy and moves occupants. In any other phase the caster
            // is simply relocated, its values refreshed and its chunk set re-synced, at no cost.
            if (activeCaster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase") != 4) {
                activeCaster.m_6021_(requestedCenter.f_82479_, requestedCenter.f_82480_, requestedCenter.f_82481_);
                refreshCasterValues(activeCaster, barrier, requestedCenter);
                storeBarrierCenter(barrier, requestedCenter);
                BarrierChunkLoadingService.syncBarrierChunks(activeCaster, getManagedBarrierRadius(activeCaster));
                return;
            }
            // The cost is measured from the caster's live center, not the stored anchor, so it
            // matches the distance the shell actually travels.
            double teleportCost = computeBarrierTeleportCost(oldCenter, requestedCenter);
            if (!player.m_7500_() && !GenericBarrierService.tryConsumeCurseEnergy(player, teleportCost)) {
                player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_no_ce"), true);
                return;
            }
            // Occupants are moved by the offset between the old and new centers before the shell
            // is rebuilt, so they are found relative to the old center while it still applies. The
            // anchor is stored last, and only after the charge has succeeded.
            Vec3 delta = requestedCenter.m_82546_(oldCenter);
            moveContainedEntities(casterLevel, activeCaster, oldCenter, barrier, delta);
            rebuildBarrierShell(casterLevel, activeCaster, barrier, oldCenter, requestedCenter);
            storeBarrierCenter(barrier, requestedCenter);
        }
    }

    /**
     * The lower bound is inclusive and the upper bound exclusive. With center y 64 and height
     * radius 10, the level's minimum must be at most 54 and its maximum above 74.
     */
    private static boolean isWithinBarrierBuildHeight(ServerLevel level, double centerY, double heightSize) {
        return centerY - heightSize >= (double)level.m_141937_() && centerY + heightSize < (double)level.m_151558_();
    }

    /**
     * The whole square footprint, center ± radius on both x and z, must lie inside the border. The
     * edges themselves are allowed.
     */
    private static boolean isWithinBarrierWorldBorder(ServerLevel level, Vec3 center, double size) {
        WorldBorder border = level.m_6857_();
        return center.f_82479_ - size >= border.m_61955_()
            && center.f_82479_ + size <= border.m_61957_()
            && center.f_82481_ - size >= border.m_61956_()
            && center.f_82481_ + size <= border.m_61958_();
    }

    /**
     * Shell-only barriers are refused, which is what the "Only Empty Barriers" message refers to.
     */
    private static boolean canTeleportBarrier(CompoundTag barrier) {
        return barrier != null && !isShellOnly(barrier);
    }

    /**
     * A null endpoint costs nothing. Moving 10 blocks costs 500.
     */
    public static double computeBarrierTeleportCost(Vec3 from, Vec3 to) {
        if (from == null || to == null) {
            return 0.0;
        }
        // Cost grows with the distance moved
        return from.m_82554_(to) * 50.0;
    }

    private static void destabilizeBarrier(ServerPlayer player, String barrierId) {
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            return;
        }
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster == null) {
            return;
        }
        // Without a live caster, the request is ignored.
        BarrierDestabilizeService.destabilizeBarrier(player, activeCaster);
    }

    private static void rebuildIfActive(ServerPlayer player, CompoundTag barrier) {
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster == null || !(activeCaster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = getBarrierCenter(activeCaster);
        if (activeCaster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase") != 4) {
            refreshCasterValues(activeCaster, barrier, center);
            return;
        }
        // The same center is passed as both old and new, so the shell is rebuilt in place.
        rebuildBarrierShell(level, activeCaster, barrier, center, center);
    }

    private static void syncAccessSettingsIfActive(ServerPlayer player, CompoundTag barrier) {
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster == null || !(activeCaster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Phased blocks are restored before every managed block is re-tagged with the barrier id,
        // so the tags reflect the freshly copied access state.
        copyBarrierAccessState(activeCaster, barrier);
        restorePhasedManagedBlocks(level, activeCaster);
        // Entries are read as compound tags, each holding integer x, y and z.
        ListTag blocks = activeCaster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
        String barrierId = barrier.m_128461_("Id");
        for (int index = 0; index < blocks.size(); ++index) {
            CompoundTag entry = blocks.m_128728_(index);
            BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            tagManagedBlockEntity(level, pos, activeCaster, barrierId);
        }
    }

    private static LivingEntity findActiveBarrierEntity(ServerPlayer player, CompoundTag barrier) {
        if (!barrier.m_128425_("ActiveCasterUuid", 8)) {
            return null;
        }
        // A malformed stored UUID throws IllegalArgumentException. It is swallowed so the lookup
        // falls through to the scan by definition.
        try {
            UUID casterId = UUID.fromString(barrier.m_128461_("ActiveCasterUuid"));
            Entity entity = findEntity(player, casterId);
            if (entity instanceof LivingEntity living && entity.m_19880_().contains("aurolith_managed_barrier_caster")) {
                barrier.m_128473_("ActiveCasterLookupMisses");
                return living;
            }
        } catch (IllegalArgumentException ignored) {
        }
        LivingEntity fallback = findManagedBarrierEntityByDefinition(player, barrier.m_128461_("Id"));
        if (fallback != null) {
            // The stored UUID is rewritten to the entity found by the scan, so the next lookup can
            // resolve it directly. Any successful lookup resets the miss counter. This method
            // never increments it.
            barrier.m_128359_("ActiveCasterUuid", fallback.m_20148_().toString());
            barrier.m_128473_("ActiveCasterLookupMisses");
            return fallback;
        }
        return null;
    }

    /**
     * Scans every loaded entity in every level, so the cost grows with the entity count. Both the
     * barrier id and the owner UUID must match. The first match wins.
     */
    private static LivingEntity findManagedBarrierEntityByDefinition(ServerPlayer player, String barrierId) {
        if (player == null || player.f_8924_ == null || barrierId == null || barrierId.isBlank()) {
            return null;
        }
        String ownerId = player.m_20148_().toString();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity living) || !entity.m_19880_().contains("aurolith_managed_barrier_caster")) {
                    continue;
                }
                CompoundTag data = living.getPersistentData();
                if (!barrierId.equals(data.m_128461_("jujutsucraft_aurelionite:managed_barrier_id"))) {
                    continue;
                }
                if (ownerId.equals(data.m_128461_("jujutsucraft_aurelionite:managed_barrier_owner"))) {
                    return living;
                }
            }
        }
        return null;
    }

    /**
     * The state counts as tracked only while a string UUID is stored and fewer than 40 lookups
     * have missed.
     */
    private static boolean hasTrackedActiveBarrierState(CompoundTag barrier) {
        return barrier != null && barrier.m_128425_("ActiveCasterUuid", 8)
            && barrier.m_128451_("ActiveCasterLookupMisses") < 40;
    }

    private static Entity findEntity(ServerPlayer player, UUID uuid) {
        if (player.f_8924_ == null) {
            return null;
        }
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static void collapseAllOwnedBarriers(ServerPlayer player) {
        ListTag barriers = getBarrierList(player);
        for (int index = 0; index < barriers.size(); ++index) {
            collapseBarrier(player, barriers.m_128728_(index).m_128461_("Id"));
        }
        // The cancel-hold flags are reset even when the player owns no barriers.
        resetHotkeyCancelHold(player, null);
    }

    private static void cleanupOwnedBarriersForDisconnect(ServerPlayer player) {
        if (player == null || player.f_8924_ == null) {
            return;
        }
        boolean allowOffline = GenericBarrierService.hasOfflineBarrierPersistenceTag(player);
        List<LivingEntity> casters = findOwnedManagedBarrierCasters(player);
        for (LivingEntity caster : casters) {
            GenericBarrierService.syncOfflineBarrierPersistence(caster, player);
            CompoundTag data = caster.getPersistentData();
            int phase = data.m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
            // With the offline persistence tag, casters in phases 4, 5 or 6 survive the
            // disconnect. Every other caster is collapsed. Persistence is synced for every caster
            // before this decision.
            if (allowOffline && (phase == 4 || phase == 5 || phase == 6)) {
                continue;
            }
            forceCollapseManagedBarrierNow(caster);
        }
        clearInactiveManagedBarrierLinks(player);
        resetHotkeyCancelHold(player, null);
    }

    /**
     * Unlike the disconnect path, this collapses every owned caster regardless of phase and clears
     * every stored caster link.
     */
    private static void cleanupOwnedBarriersNow(ServerPlayer player) {
        if (player == null || player.f_8924_ == null) {
            return;
        }
        List<LivingEntity> casters = findOwnedManagedBarrierCasters(player);
        for (LivingEntity caster : casters) {
            forceCollapseManagedBarrierNow(caster);
        }
        clearActiveCasterIds(player);
    }

    private static void clearInactiveManagedBarrierLinks(ServerPlayer player) {
        ListTag barriers = getBarrierList(player);
        for (int index = 0; index < barriers.size(); ++index) {
            CompoundTag barrier = barriers.m_128728_(index);
            if (findActiveBarrierEntity(player, barrier) != null) {
                continue;
            }
            barrier.m_128473_("ActiveCasterUuid");
            barrier.m_128473_("ActiveCasterLookupMisses");
        }
    }

    private static List<LivingEntity> findOwnedManagedBarrierCasters(ServerPlayer player) {
        List<LivingEntity> matches = new ArrayList<>();
        if (player == null || player.f_8924_ == null) {
            return matches;
        }
        String ownerId = player.m_20148_().toString();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof LivingEntity living
                    && entity.m_19880_().contains("aurolith_managed_barrier_caster")
                    && ownerId.equals(living.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner"))) {
                    matches.add(living);
                }
            }
        }
        return matches;
    }

    private static void forceCollapseManagedBarrierNow(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        // Outside a ServerLevel no block cleanup is attempted. Only m_146870_ is called.
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            caster.m_146870_();
            return;
        }
        // The cleanup blocks are snapshotted before the phased blocks are restored. The collapse
        // hook runs before the shell is cleared, and finalizing comes last.
        snapshotManagedCleanupBlocks(caster);
        restorePhasedManagedBlocks(level, caster);
        DomainBarrierUtil.clearBarrierDamageTracking(caster);
        if (GenericBarrierService.hasBarrierDomainEntity(level, caster)) {
            GenericBarrierService.runBarrierCollapseHook(caster);
        }
        clearShell(level, caster);
        finalizeManagedBarrierCollapse(level, caster);
    }

    private static void clearActiveCasterIds(Player player) {
        ListTag barriers = getBarrierList(player);
        for (int index = 0; index < barriers.size(); ++index) {
            barriers.m_128728_(index).m_128473_("ActiveCasterUuid");
        }
        if (player instanceof ServerPlayer serverPlayer) {
            resetHotkeyCancelHold(serverPlayer, null);
        }
    }

    private static boolean consumeCurseEnergy(ServerPlayer player, double ceCost) {
        return GenericBarrierService.tryConsumeCurseEnergy(player, ceCost);
    }

    private static void setHotkeyCancelHeld(ServerPlayer player, boolean held) {
        if (held) {
            player.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_held", true);
        } else {
            player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_held");
        }
    }

    private static void setManagedChargeHeld(LivingEntity caster, boolean held) {
        if (held) {
            caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_charge_held", true);
        } else {
            caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_charge_held");
        }
    }

    private static boolean isHotkeyCancelHeld(ServerPlayer player) {
        return player.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_held");
    }

    private static void setHotkeyCancelAuto(ServerPlayer player, boolean auto) {
        if (auto) {
            player.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_auto", true);
        } else {
            player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_auto");
        }
    }

    private static boolean isHotkeyCancelAuto(ServerPlayer player) {
        return player.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_auto");
    }

    /**
     * The held, auto and hold-tick flags are always cleared. The action bar is cleared only if one
     * of them existed and there is no caster, or the caster is not in phase 1.
     */
    private static void resetHotkeyCancelHold(ServerPlayer player, LivingEntity caster) {
        boolean hadCancelState = player.getPersistentData().m_128441_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_held")
            || player.getPersistentData().m_128441_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_auto")
            || player.getPersistentData().m_128441_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks");
        player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks");
        setHotkeyCancelHeld(player, false);
        setHotkeyCancelAuto(player, false);
        if (!hadCancelState) {
            return;
        }
        if (caster == null || caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase") != 1) {
            GenericBarrierService.clearBarrierActionbar(player);
        }
    }

    /**
     * The offsets are added to world x, y and z in that order. For example, anchor (10, 64, 10)
     * with offsets right 2, up 0 and forward -3 gives (12, 64, 7). A null target in a teleport
     * therefore shifts an initialized barrier by the offsets each time.
     */
    private static Vec3 resolveBarrierPlacementTarget(ServerPlayer player, CompoundTag barrier) {
        Vec3 base = isInitialized(barrier) ? getStoredBarrierCenter(barrier) : resolveManagedDefaultBarrierCenter(player);
        return base.m_82520_(
            (double)getOffsetRight(barrier),
            (double)getOffsetUp(barrier),
            (double)getOffsetForward(barrier)
        );
    }

    private static Vec3 resolveBarrierCenter(ServerPlayer player, CompoundTag barrier) {
        if (isInitialized(barrier)) {
            return getStoredBarrierCenter(barrier);
        }
        return resolveBarrierPlacementTarget(player, barrier);
    }

    private static Vec3 getDisplayedBarrierCenter(ServerPlayer player, CompoundTag barrier) {
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster != null) {
            return getBarrierCenter(activeCaster);
        }
        return isInitialized(barrier) ? getStoredBarrierCenter(barrier) : resolveManagedDefaultBarrierCenter(player);
    }

    /**
     * Coordinates are rounded with Math.round, which rounds halves upward: 10.5 becomes 11 and
     * -2.5 becomes -2. A null player yields the origin.
     */
    private static Vec3 resolveManagedDefaultBarrierCenter(ServerPlayer player) {
        if (player == null) {
            return Vec3.f_82478_;
        }
        return new Vec3(
            Math.round(player.m_20185_()),
            Math.round(player.m_20186_()),
            Math.round(player.m_20189_())
        );
    }

    private static boolean isInitialized(CompoundTag barrier) {
        return barrier.m_128471_("Initialized");
    }

    private static Vec3 getStoredBarrierCenter(CompoundTag barrier) {
        return new Vec3(
            barrier.m_128459_("AnchorX"),
            barrier.m_128459_("AnchorY"),
            barrier.m_128459_("AnchorZ")
        );
    }

    /**
     * Storing any center also marks the barrier as initialized.
     */
    private static void storeBarrierCenter(CompoundTag barrier, Vec3 center) {
        barrier.m_128379_("Initialized", true);
        barrier.m_128347_("AnchorX", center.f_82479_);
        barrier.m_128347_("AnchorY", center.f_82480_);
        barrier.m_128347_("AnchorZ", center.f_82481_);
    }

    /**
     * This reads the *_pos_doma keys. The build source below reads the separate *_pos_doma2 keys.
     */
    private static Vec3 getBarrierCenter(LivingEntity caster) {
        return new Vec3(
            caster.getPersistentData().m_128459_("x_pos_doma"),
            caster.getPersistentData().m_128459_("y_pos_doma"),
            caster.getPersistentData().m_128459_("z_pos_doma")
        );
    }

    /**
     * A diameter of 16 gives a radius of 8. With a height scale of 0.5, the height radius is 4.
     */
    private static double getBarrierRadius(CompoundTag barrier) {
        return getDiameter(barrier) * 0.5;
    }

    private static double getBarrierHeightRadius(CompoundTag barrier) {
        return getBarrierRadius(barrier) * getHeightScale(barrier);
    }

    private static Vec3 getBarrierBuildSource(LivingEntity caster) {
        return new Vec3(
            caster.getPersistentData().m_128459_("x_pos_doma2"),
            caster.getPersistentData().m_128459_("y_pos_doma2"),
            caster.getPersistentData().m_128459_("z_pos_doma2")
        );
    }

    /**
     * Uses rounding, not flooring, so x 3.6 maps to block 4 and x 3.4 to block 3.
     */
    public static BlockPos getManagedBarrierGridOrigin(Vec3 center) {
        return new BlockPos(
            (int) Math.round(center.f_82479_),
            (int) Math.round(center.f_82480_),
            (int) Math.round(center.f_82481_)
        );
    }

    /**
     * Radii are clamped to at least 0.75, so a zero or tiny barrier still classifies its center
     * block. The shell test passes true to the classifier, while the white and editable tests pass
     * false.
     */
    public static boolean isManagedBarrierPreviewShellBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        if (center == null || pos == null) {
            return false;
        }
        return classifyManagedBlock(pos, center, Math.max(radius, 0.75), Math.max(heightRadius, 0.75), true) == ManagedBlockLayer.OUTSIDE;
    }

    public static boolean isManagedBarrierPreviewInteriorBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        return isManagedBarrierPreviewEditableBlock(center, radius, heightRadius, pos);
    }

    public static boolean isManagedBarrierPreviewWhiteBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        ManagedBlockLayer layer = classifyManagedBlock(pos, center, Math.max(radius, 0.75), Math.max(heightRadius, 0.75), false);
        return layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR || layer == ManagedBlockLayer.UNDERFLOOR_FILL;
    }

    /**
     * A block is editable only if it is inside the interior volume and the classifier assigns it
     * no managed layer.
     */
    public static boolean isManagedBarrierPreviewEditableBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        double safeRadius = Math.max(radius, 0.75);
        double safeHeightRadius = Math.max(heightRadius, 0.75);
        if (!isManagedInteriorVolumeBlock(center, safeRadius, safeHeightRadius, pos)) {
            return false;
        }
        return classifyManagedBlock(pos, center, safeRadius, safeHeightRadius, false) == ManagedBlockLayer.NONE;
    }

    private static boolean isValidBuildInteriorPosition(Vec3 center, CompoundTag barrier, BlockPos pos) {
        double radius = Math.max(getBarrierRadius(barrier), 0.75);
        double heightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
        return isManagedBarrierPreviewEditableBlock(center, radius, heightRadius, pos);
    }

}

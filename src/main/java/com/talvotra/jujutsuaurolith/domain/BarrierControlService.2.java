package com.talvotra.jujutsuaurolith.domain;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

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

    public static void handleAction(ServerPlayer player, BarrierControlAction action, String barrierId, String value,
            double amount, int index) {
        // A numeric action with a NaN or infinite amount drops the whole request, including the
        // sync at the end, so none of the clamps below ever see a non-finite value.
        if (usesNumericAmount(action) && !BarrierInputPolicy.isFinite(amount)) {
            return;
        }
        switch (action) {
            case NEW_BARRIER -> createDefinition(player);
            case DELETE_BARRIER -> deleteDefinition(player, barrierId);
            case RENAME -> renameDefinition(player, barrierId, value);
            case CREATE -> createBarrier(player, barrierId, false);
            case COLLAPSE -> collapseBarrier(player, barrierId);
            case TOGGLE_HOTKEY_BIND -> toggleHotkeyBinding(player, barrierId);
            case DESTABILIZE -> {
                // Destabilize and teleport need the master unlock and are refused for curtain
                // barriers. The shape and passthrough cases below do the reverse: curtain barriers
                // get through without the advanced unlock.
                if (hasMasterBarrierUnlock(player) && !isCurtainBarrier(player, barrierId)) {
                    destabilizeBarrier(player, barrierId);
                }
            }
            case TELEPORT -> {
                if (hasMasterBarrierUnlock(player) && !isCurtainBarrier(player, barrierId)) {
                    teleportBarrier(player, barrierId);
                }
            }
            case TOGGLE_BUILD_MODE -> cleanupLegacyBuildPreviewIfPresent(player);
            case CLEAR_INTERIOR -> clearInterior(player, barrierId);
            case TOGGLE_SHELL_ONLY -> cycleBarrierMode(player, barrierId);
            case ADJUST_DIAMETER -> {
                if (hasAdvancedBarrierUnlock(player) || isCurtainBarrier(player, barrierId)) {
                    // Only rounding is applied at this call, so 17.5 becomes 18. No range is
                    // imposed here.
                    setNumericField(player, barrierId, "Diameter", Math.round(amount));
                }
            }
            case ADJUST_HEIGHT_SCALE -> {
                if (hasAdvancedBarrierUnlock(player) || isCurtainBarrier(player, barrierId)) {
                    // Uses the same 0.6 to 2.4 bounds that getManagedBarrierHeightRadius applies
                    // when reading caster data.
                    setNumericField(player, barrierId, "HeightScale", clamp(amount, 0.6D, 2.4D));
                }
            }
            case ADJUST_FLOOR_LEVEL -> setNumericField(player, barrierId, "FloorLevel", clampFloorLevel((int) Math.round(amount)));
            case ADJUST_HARDNESS_TOTAL -> setNumericField(player, barrierId, "HardnessTotal", clamp(amount, 0.5D, 8.0D));
            // This value is a fraction of the total hardness, kept between 0 and 1.
            case ADJUST_HARDNESS_SHARE -> setNumericField(player, barrierId, "HardnessInsideShare", clamp(amount, 0.0D, 1.0D));
            case ADJUST_OFFSET_X -> {
                if (!isCurtainBarrier(player, barrierId)) {
                    setOffset(player, barrierId, "OffsetRight", clampOffset((int) Math.round(amount)));
                }
            }
            case ADJUST_OFFSET_Y -> { if (!isCurtainBarrier(player, barrierId)) setOffset(player, barrierId, "OffsetUp", clampOffset((int) Math.round(amount))); }
            case ADJUST_OFFSET_Z -> { if (!isCurtainBarrier(player, barrierId)) setOffset(player, barrierId, "OffsetForward", clampOffset((int) Math.round(amount))); }
            case TOGGLE_DEFAULT_PASSTHROUGH -> {
                if (hasAdvancedBarrierUnlock(player) || isCurtainBarrier(player, barrierId)) {
                    toggleBoolean(player, barrierId, "DefaultPassthrough");
                }
            }
            case TOGGLE_EXCEPTION_MODE -> {
                if (hasAdvancedBarrierUnlock(player) || isCurtainBarrier(player, barrierId)) {
                    toggleBoolean(player, barrierId, "ExceptionBlacklist");
                }
            }
            case ADD_SELF_EXCEPTION -> addSelfException(player, barrierId);
            case ADD_TARGET_EXCEPTION -> addTargetException(player, barrierId);
            case ADD_PLAYER_GROUP_EXCEPTION -> addGroupException(player, barrierId, "group:player");
            case ADD_MOB_GROUP_EXCEPTION -> addGroupException(player, barrierId, "group:mob");
            case ADD_ENTITY_GROUP_EXCEPTION -> addGroupException(player, barrierId, "group:entity");
            case REMOVE_EXCEPTION -> removeException(player, barrierId, index);
            default -> {
            }
        }
        // Every other request reaches this sync, even one refused by an unlock or curtain check,
        // so the client gets the current state back either way.
        syncToPlayer(player, false);
    }

    public static void applyPresetToBarrier(ServerPlayer player, String barrierId, BarrierControlPresetData preset) {
        if (player == null || barrierId == null || barrierId.isBlank() || preset == null) {
            return;
        }
        if (!BarrierInputPolicy.isFinite(preset.diameter(), preset.heightScale(),
                preset.hardnessTotal(), preset.hardnessInsideShare())) {
            return;
        }
        CompoundTag barrier = findBarrierTag(player, barrierId);
        // Presets only apply to barriers not yet initialized. Interior blueprints require the
        // opposite.
        if (barrier == null || isInitialized(barrier)) {
            return;
        }
        if (isBuildModeActive(player, barrier)) {
            clearBuildPreview(player);
        }
        try {
            // If the preset is rejected, the unlock sanitizing below is skipped.
            applyPresetData(player.m_284548_(), barrier, preset);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Runs after the preset values are written, so they pass the same unlock rules as manual
        // edits.
        sanitizeBarrierDefinitionForUnlocks(player, barrier);
    }

    public static void applyInteriorBlueprintToBarrier(ServerPlayer player, String barrierId, List<BarrierInteriorBlockData> interiorBlocks) {
        if (player == null || barrierId == null || barrierId.isBlank()) {
            return;
        }
        CompoundTag barrier = findBarrierTag(player, barrierId);
        // A blueprint needs an initialized barrier that is not shell-only.
        if (barrier == null || !isInitialized(barrier) || isShellOnly(barrier)) {
            return;
        }
        // The interior cannot be rewritten while the barrier entity is active.
        if (findActiveBarrierEntity(player, barrier) != null) {
            return;
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            try {
                writeInteriorBlueprint(level, barrier, interiorBlocks);
            } catch (IllegalArgumentException ignored) {
                // Malformed payloads are ignored.
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both phases and on both sides. Work is done once per tick, at END,
        // and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        cleanupLegacyBuildPreviewIfPresent(player);
        tickHotkeyBoundBarrier(player);
        tickActiveBarriers(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Only living entities carrying the caster tag are ticked here, and only when
                // shouldTickManagedBarrierServerSide agrees.
                if (!(entity instanceof LivingEntity caster)
                        || !entity.m_19880_().contains("aurolith_managed_barrier_caster")) {
                    continue;
                }
                if (!shouldTickManagedBarrierServerSide(caster)) {
                    continue;
                }
                tickOfflineManagedBarrier(caster);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBuildPreview(player);
            cleanupOwnedBarriersForDisconnect(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanupLegacyBuildPreviewIfPresent(player);
            // Running disconnect cleanup at login as well covers barriers left from a session
            // whose logout cleanup did not run.
            cleanupOwnedBarriersForDisconnect(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer originalPlayer) {
            clearBuildPreview(originalPlayer);
        }
        if (event.getEntity() instanceof ServerPlayer newPlayer) {
            // Persistent data is copied first and the active caster ids cleared afterwards, so the
            // new player keeps its definitions but holds no links to the old body's casters.
            copyPersistentData(event.getOriginal(), newPlayer);
            clearActiveCasterIds(newPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBuildPreview(player);
            clearActiveCasterIds(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBuildPreview(player);
            clearActiveCasterIds(player);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer) || event.getLevel().m_5776_()) {
            return;
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer) || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
    }

    public static boolean isManagedBarrierCaster(LivingEntity caster) {
        return caster != null && caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier");
    }

    public record ManagedTrackedBarrierContext(
            LivingEntity caster,
            CompoundTag trackedEntry,
            ManagedBlockLayer layer
    ) {
    }

    public static ServerPlayer resolveManagedBarrierOwner(LivingEntity caster) {
        if (caster == null || caster.m_20194_() == null) {
            return null;
        }
        String ownerUuid = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner");
        // A blank owner or a malformed UUID yields null rather than throwing.
        if (ownerUuid.isBlank()) {
            return null;
        }
        try {
            return caster.m_20194_().m_6846_().m_11259_(UUID.fromString(ownerUuid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static LivingEntity resolveBarrierBlockCaster(Level level, BlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel) || blockEntity == null) {
            return null;
        }
        String casterUuid = blockEntity.getPersistentData().m_128461_("caster");
        if (casterUuid.isBlank()) {
            return null;
        }
        try {
            return serverLevel.m_8791_(UUID.fromString(casterUuid)) instanceof LivingEntity living ? living : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String resolveTechniqueSpawnOwnerId(Entity entity) {
        if (entity == null) {
            return "";
        }
        // An explicit OWNER_UUID tag takes priority over a projectile's owner.
        String ownerId = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (!ownerId.isBlank()) {
            return ownerId;
        }
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20149_();
        }
        return "";
    }

    private static boolean isTechniqueSpawnOwnedByBarrier(LivingEntity barrierCaster, Entity entity) {
        if (barrierCaster == null || entity == null) {
            return false;
        }
        String spawnOwnerId = resolveTechniqueSpawnOwnerId(entity);
        if (spawnOwnerId.isBlank()) {
            return false;
        }
        // A spawn counts as the barrier's own when it comes from the caster itself or from the
        // caster's owner.
        if (spawnOwnerId.equals(barrierCaster.m_20149_())) {
            return true;
        }
        if (GenericBarrierService.isGenericBarrierCaster(barrierCaster)) {
            ServerPlayer owner = GenericBarrierService.resolveBarrierOwner(barrierCaster);
            return owner != null && spawnOwnerId.equals(owner.m_20149_());
        }
        if (isManagedBarrierCaster(barrierCaster)) {
            // The stored owner id is compared first, so a spawn still matches while the owner is
            // offline and cannot be resolved.
            String barrierOwnerId = barrierCaster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner");
            if (!barrierOwnerId.isBlank() && spawnOwnerId.equals(barrierOwnerId)) {
                return true;
            }
            ServerPlayer owner = resolveManagedBarrierOwner(barrierCaster);
            return owner != null && spawnOwnerId.equals(owner.m_20149_());
        }
        return false;
    }

    public static boolean isManagedTrackedBarrierBlock(Level level, BlockPos pos) {
        return level instanceof ServerLevel serverLevel && resolveManagedTrackedBarrierContext(serverLevel, pos, null) != null;
    }

    public static ManagedTrackedBarrierContext resolveManagedTrackedBarrierContext(ServerLevel level, BlockPos pos, LivingEntity requiredCaster) {
        if (level == null || pos == null) {
            return null;
        }
        String currentBlock = stateToBlockString(level.m_8055_(pos));
        // Air and in-barrier blocks never resolve to a tracked barrier block.
        if (currentBlock.isBlank()
                || "minecraft:air".equals(currentBlock)
                || "jujutsucraft:in_barrier".equals(currentBlock)) {
            return null;
        }
        // The search box is centred on the block and reaches 184 blocks horizontally and 430.4
        // vertically in each direction, so a caster whose centre lies outside that box is never
        // considered for this position.
        AABB searchBox = new AABB(Vec3.m_82512_(pos), Vec3.m_82512_(pos)).m_82377_(184.0D, 430.4D, 184.0D);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, searchBox, BarrierControlService::isManagedBarrierCaster)) {
            if (requiredCaster != null && candidate != requiredCaster) {
                continue;
            }
            if (!hasConstructedBarrierVolume(candidate)) {
                continue;
            }
            ListTag placedBlocks = candidate.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
            if (placedBlocks.isEmpty()) {
                continue;
            }
            CompoundTag trackedEntry = (CompoundTag) getTrackedManagedBlockMap(candidate, placedBlocks).get(pos.m_121878_());
            if (trackedEntry == null) {
                continue;
            }
            // An entry only matches if the block standing there now is the one recorded at
            // placement. Once a tracked position has been replaced by another block, it no longer
            // belongs to the barrier.
            if (!currentBlock.equals(trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block"))) {
                continue;
            }
            // The first candidate that matches wins. With requiredCaster null, any managed caster
            // in range may claim the position.
            return new ManagedTrackedBarrierContext(candidate, trackedEntry, resolveTrackedManagedLayer(candidate, pos, trackedEntry));
        }
        return null;
    }

    public static Vec3 getManagedBarrierCenter(LivingEntity caster) {
        return new Vec3(
                caster.getPersistentData().m_128459_("x_pos_doma"),
                caster.getPersistentData().m_128459_("y_pos_doma"),
                caster.getPersistentData().m_128459_("z_pos_doma")
        );
    }

    public static double getManagedBarrierRadius(LivingEntity caster) {
        // Radius is half the clamped diameter. A stored 30 gives 15, and a missing value reads as
        // 0, is raised to 12, and gives 6.
        return clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_diameter"), 12.0D, getMaxManagedDiameter(caster)) * 0.5D;
    }

    public static double getManagedBarrierHeightRadius(LivingEntity caster) {
        // Height radius is the radius times the clamped scale. Radius 15 with scale 2.0 gives 30,
        // and a missing scale reads as 0 and is raised to 0.6.
        return getManagedBarrierRadius(caster) * clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_height_scale"), 0.6D, 2.4D);
    }

    public static boolean hasConstructedBarrierVolume(LivingEntity caster) {
        if (!isManagedBarrierCaster(caster)) {
            return false;
        }
        // Phases 2 through 6 have a built barrier volume.
        int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
        // Collapsing phases 5 and 6 still count as built, so tracked blocks keep resolving while a
        // barrier collapses.
        return phase == 2 || phase == 3 || phase == 4
                || phase == 5 || phase == 6;
    }

    private static boolean isBarrierCollapsing(LivingEntity caster) {
        if (!isManagedBarrierCaster(caster)) {
            return false;
        }
        int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
        return phase == 5 || phase == 6;
    }

    public static boolean allowsNestedConstructPlacement(LivingEntity barrierCaster, BlockPos pos) {
        if (!isManagedBarrierCaster(barrierCaster) || pos == null) {
            return false;
        }
        return allowsNestedConstructPlacement(
                getManagedBarrierCenter(barrierCaster),
                getManagedBarrierRadius(barrierCaster),
                getManagedBarrierHeightRadius(barrierCaster),
                barrierCaster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only"),
                pos
        );
    }

    public static boolean allowsNestedConstructPlacement(Vec3 center, double radius, double heightRadius, boolean shellOnly, BlockPos pos) {
        if (center == null || pos == null) {
            return false;
        }
        // A floor of 0.75 keeps a zero or negative size from producing an empty volume.
        radius = Math.max(radius, 0.75D);
        heightRadius = Math.max(heightRadius, 0.75D);
        if (!isInsideVolume(center, radius, heightRadius, Vec3.m_82512_(pos))) {
            return false;
        }
        // Neither the target block nor any of its six neighbours may be a blocked position, so a
        // nested construct is never placed directly against one.
        if (isManagedBarrierNestedBlockedPosition(center, radius, heightRadius, shellOnly, pos)) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            if (isManagedBarrierNestedBlockedPosition(center, radius, heightRadius, shellOnly, pos.m_121945_(direction))) {
                return false;
            }
        }
        return true;
    }

    public static void forceCollapseManagedBarrier(LivingEntity caster) {
        if (!isManagedBarrierCaster(caster)) {
            return;
        }
        ServerPlayer owner = resolveManagedBarrierOwner(caster);
        String barrierId = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id");
        // With an online owner and a known id, collapse takes the normal definition path.
        // Otherwise a definition is rebuilt from the caster's own data with zero offsets.
        if (owner != null && !barrierId.isBlank()) {
            collapseBarrier(owner, barrierId);
            return;
        }

        CompoundTag barrier = new CompoundTag();
        barrier.m_128359_("Id", barrierId);
        barrier.m_128379_("ShellOnly", caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only"));
        // Rebuilt from the clamped radius, so the diameter lies between 12 and the caster's
        // maximum, not at the raw stored value.
        barrier.m_128347_("Diameter", getManagedBarrierRadius(caster) * 2.0D);
        barrier.m_128347_("HeightScale", clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_height_scale"), 0.6D, 2.4D));
        barrier.m_128347_("HardnessTotal", Math.max(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_hardness_total"), 0.5D));
        barrier.m_128347_("HardnessInsideShare", clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_hardness_inside_share"), 0.0D, 1.0D));
        barrier.m_128405_("OffsetRight", 0);
        barrier.m_128405_("OffsetUp", 0);
        barrier.m_128405_("OffsetForward", 0);
        collapseBarrierEntity(caster, barrier);
    }

    public static double getManagedBarrierInsideHardness(LivingEntity caster) {
        if (caster == null) {
            return 0.0D;
        }
        CompoundTag data = caster.getPersistentData();
        // NBT tag type 6 is a double. When a total is stored, both layers are derived from the
        // total and the inside share. Otherwise the separate inside value is read, floored at 0.
        if (data.m_128425_("jujutsucraft_aurelionite:managed_barrier_hardness_total", 6)) {
            return getInsideHardness(
                    data,
                    "jujutsucraft_aurelionite:managed_barrier_hardness_total",
                    "jujutsucraft_aurelionite:managed_barrier_hardness_inside_share"
            );
        }
        return Math.max(data.m_128459_("jujutsucraft_aurelionite:managed_barrier_inside_hardness"), 0.0D);
    }

    public static double getManagedBarrierOutsideHardness(LivingEntity caster) {
        if (caster == null) {
            return 0.0D;
        }
        CompoundTag data = caster.getPersistentData();
        // Uses the same rule as the inside hardness: split the total when one exists, else read
        // the separate outside value floored at 0.
        if (data.m_128425_("jujutsucraft_aurelionite:managed_barrier_hardness_total", 6)) {
            return getOutsideHardness(
                    data,
                    "jujutsucraft_aurelionite:managed_barrier_hardness_total",
                    "jujutsucraft_aurelionite:managed_barrier_hardness_inside_share"
            );
        }
        return Math.max(data.m_128459_("jujutsucraft_aurelionite:managed_barrier_outside_hardness"), 0.0D);
    }

    public static boolean isManagedBarrierOutsideBlock(LivingEntity caster, BlockPos pos) {
        if (caster == null || pos == null) {
            return false;
        }
        return classifyManagedBlockForCaster(caster, pos) == ManagedBlockLayer.OUTSIDE;
    }

    public static boolean isManagedBarrierShellBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        // This overload treats the barrier as not shell-only.
        return isManagedBarrierShellBlock(center, radius, heightRadius, false, pos);
    }

    public static boolean isManagedBarrierShellBlock(Vec3 center, double radius, double heightRadius, boolean shellOnly, BlockPos pos) {
        if (center == null || pos == null) {
            return false;
        }
        ManagedBlockLayer layer = classifyManagedBlock(pos, center, Math.max(radius, 0.75D), Math.max(heightRadius, 0.75D), shellOnly);
        // Only the outside, inside and floor layers count as shell. Underfloor fill and clear
        // positions do not.
        return layer == ManagedBlockLayer.OUTSIDE || layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR;
    }
}

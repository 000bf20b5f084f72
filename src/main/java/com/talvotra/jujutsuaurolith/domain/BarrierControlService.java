package com.talvotra.jujutsuaurolith.domain;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Registering on the Forge event bus subscribes this class's static event handlers automatically.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
    /**
     * Every key below names a field in saved data, so renaming one makes existing saves read back
     * as missing or defaulted values.
     */
    private static final String ROOT_TAG = "KronosBarrierControl";
    private static final String BARRIERS_KEY = "Barriers";
    private static final String HOTKEY_BARRIER_ID_KEY = "HotkeyBarrierId";

    private static final String ID_KEY = "Id";
    private static final String NAME_KEY = "Name";
    private static final String SHELL_ONLY_KEY = "ShellOnly";
    private static final String CURTAIN_KEY = "Curtain";
    private static final String DIAMETER_KEY = "Diameter";
    private static final String HEIGHT_SCALE_KEY = "HeightScale";
    private static final String FLOOR_LEVEL_KEY = "FloorLevel";
    private static final String HARDNESS_TOTAL_KEY = "HardnessTotal";
    private static final String HARDNESS_INSIDE_SHARE_KEY = "HardnessInsideShare";
    private static final String INSIDE_HARDNESS_KEY = "InsideHardness";
    private static final String OUTSIDE_HARDNESS_KEY = "OutsideHardness";
    private static final String OFFSET_RIGHT_KEY = "OffsetRight";
    private static final String OFFSET_UP_KEY = "OffsetUp";
    private static final String OFFSET_FORWARD_KEY = "OffsetForward";
    private static final String DEFAULT_PASSTHROUGH_KEY = "DefaultPassthrough";
    private static final String EXCEPTION_BLACKLIST_KEY = "ExceptionBlacklist";
    private static final String EXCEPTIONS_KEY = "Exceptions";
    private static final String EFFECTS_KEY = "Effects";
    private static final String INTERIOR_BLOCKS_KEY = "InteriorBlocks";
    private static final String INITIALIZED_KEY = "Initialized";
    private static final String ANCHOR_X_KEY = "AnchorX";
    private static final String ANCHOR_Y_KEY = "AnchorY";
    private static final String ANCHOR_Z_KEY = "AnchorZ";
    private static final String ACTIVE_CASTER_UUID_KEY = "ActiveCasterUuid";
    private static final String ACTIVE_CASTER_LOOKUP_MISS_KEY = "ActiveCasterLookupMisses";
    private static final String SHAPE_LAYOUT_KEY = "ShapeLayout";
    private static final String SHAPE_LAYOUT_VERSION_KEY = "ShapeLayoutVersion";
    private static final String BUILD_MODE_BARRIER_ID_KEY = "BuildModeBarrierId";
    private static final String BUILD_MODE_DIMENSION_KEY = "BuildModeDimension";
    private static final String BUILD_MODE_PREVIEW_BLOCKS_KEY = "BuildModePreviewBlocks";

    /**
     * The public keys are read outside this class on the barrier caster's persistent data, so they
     * must stay in step with those readers.
     */
    public static final String MANAGED_BARRIER_TAG = "aurolith_managed_barrier_caster";
    public static final String MANAGED_BARRIER_FLAG_KEY = "jujutsucraft_aurelionite:managed_barrier";
    public static final String MANAGED_BARRIER_ID_KEY = "jujutsucraft_aurelionite:managed_barrier_id";
    public static final String MANAGED_BARRIER_OWNER_UUID_KEY = "jujutsucraft_aurelionite:managed_barrier_owner";
    public static final String MANAGED_BARRIER_DIAMETER_KEY = "jujutsucraft_aurelionite:managed_barrier_diameter";
    public static final String MANAGED_BARRIER_HEIGHT_SCALE_KEY = "jujutsucraft_aurelionite:managed_barrier_height_scale";
    public static final String MANAGED_BARRIER_FLOOR_LEVEL_KEY = "jujutsucraft_aurelionite:managed_barrier_floor_level";
    public static final String MANAGED_BARRIER_SHELL_ONLY_KEY = "jujutsucraft_aurelionite:managed_barrier_shell_only";
    public static final String MANAGED_BARRIER_HARDNESS_TOTAL_KEY = "jujutsucraft_aurelionite:managed_barrier_hardness_total";
    public static final String MANAGED_BARRIER_HARDNESS_INSIDE_SHARE_KEY = "jujutsucraft_aurelionite:managed_barrier_hardness_inside_share";
    public static final String MANAGED_BARRIER_INSIDE_HARDNESS_KEY = "jujutsucraft_aurelionite:managed_barrier_inside_hardness";
    public static final String MANAGED_BARRIER_OUTSIDE_HARDNESS_KEY = "jujutsucraft_aurelionite:managed_barrier_outside_hardness";
    public static final String MANAGED_BARRIER_ACCESS_DEFAULT_KEY = "jujutsucraft_aurelionite:managed_barrier_access_default";
    public static final String MANAGED_BARRIER_ACCESS_BLACKLIST_KEY = "jujutsucraft_aurelionite:managed_barrier_access_blacklist";
    public static final String MANAGED_BARRIER_ACCESS_EXCEPTIONS_KEY = "jujutsucraft_aurelionite:managed_barrier_access_exceptions";
    private static final String MANAGED_BARRIER_PHASE_KEY = "jujutsucraft_aurelionite:managed_barrier_phase";
    private static final String MANAGED_BARRIER_TIMER_KEY = "jujutsucraft_aurelionite:managed_barrier_timer";
    private static final String MANAGED_BARRIER_DRAIN_TIMER_KEY = "jujutsucraft_aurelionite:managed_barrier_drain_timer";
    private static final String MANAGED_BARRIER_SEAL_INDEX_KEY = "jujutsucraft_aurelionite:managed_barrier_seal_index";
    private static final String MANAGED_BARRIER_SEAL_PASS_KEY = "jujutsucraft_aurelionite:managed_barrier_seal_pass";
    private static final String MANAGED_BARRIER_BUILD_INDEX_KEY = "jujutsucraft_aurelionite:managed_barrier_build_index";
    private static final String MANAGED_BARRIER_BUILD_LAYOUT_KEY = "jujutsucraft_aurelionite:managed_barrier_build_layout";
    private static final String MANAGED_BARRIER_CLEAR_INDEX_KEY = "jujutsucraft_aurelionite:managed_barrier_clear_index";
    private static final String MANAGED_BARRIER_CLEANUP_BLOCKS_KEY = "jujutsucraft_aurelionite:managed_barrier_cleanup_blocks";
    private static final String MANAGED_BARRIER_BLOCKS_REVISION_KEY = "jujutsucraft_aurelionite:managed_barrier_blocks_revision";
    private static final String MANAGED_BARRIER_CHARGE_REQUIRE_HOLD_KEY = "jujutsucraft_aurelionite:managed_barrier_charge_require_hold";
    private static final String MANAGED_BARRIER_CHARGE_HELD_KEY = "jujutsucraft_aurelionite:managed_barrier_charge_held";
    private static final String MANAGED_BARRIER_BLOCKS_KEY = "jujutsucraft_aurelionite:managed_barrier_blocks";
    private static final String MANAGED_BARRIER_PHASED_BLOCKS_KEY = "jujutsucraft_aurelionite:managed_barrier_phased_blocks";
    private static final String MANAGED_BARRIER_PLACED_BLOCK_KEY = "jujutsucraft_aurelionite:managed_barrier_placed_block";
    private static final String MANAGED_BARRIER_OLD_BLOCK_KEY = "jujutsucraft_aurelionite:managed_barrier_old_block";
    public static final String MANAGED_BARRIER_LAYER_KEY = "jujutsucraft_aurelionite:managed_barrier_layer";
    private static final String MANAGED_BARRIER_DOMAIN_OUTSIDE_KEY = "jujutsucraft_aurelionite:managed_barrier_domain_outside";
    private static final String MANAGED_BARRIER_DOMAIN_INSIDE_KEY = "jujutsucraft_aurelionite:managed_barrier_domain_inside";
    private static final String MANAGED_BARRIER_DOMAIN_FLOOR_KEY = "jujutsucraft_aurelionite:managed_barrier_domain_floor";
    private static final String BARRIER_BLOCK_ID_KEY = "jujutsucraft_aurelionite:managed_barrier_block_id";
    private static final String BUILD_PREVIEW_FLAG_KEY = "jujutsucraft_aurelionite:build_preview";
    private static final String BUILD_PREVIEW_OWNER_UUID_KEY = "jujutsucraft_aurelionite:build_preview_owner";
    private static final String BUILD_PREVIEW_BARRIER_ID_KEY = "jujutsucraft_aurelionite:build_preview_barrier_id";
    private static final String BUILD_PREVIEW_PLACED_BLOCK_KEY = "jujutsucraft_aurelionite:build_preview_placed_block";
    private static final String BUILD_PREVIEW_OLD_BLOCK_KEY = "jujutsucraft_aurelionite:build_preview_old_block";
    private static final String BUILD_PREVIEW_SHELL_KEY = "jujutsucraft_aurelionite:build_preview_shell";
    private static final String BUILD_PREVIEW_KIND_KEY = "jujutsucraft_aurelionite:build_preview_kind";
    private static final String HOTKEY_CANCEL_HELD_KEY = "jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_held";
    private static final String HOTKEY_CANCEL_AUTO_KEY = "jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_auto";
    private static final String HOTKEY_CANCEL_HOLD_TICKS_KEY = "jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks";

    /**
     * Phases start at 1, so a missing phase key, which reads back as 0, never matches any phase.
     */
    private static final int MANAGED_PHASE_CHARGING = 1;
    private static final int MANAGED_PHASE_BUILDING = 2;
    private static final int MANAGED_PHASE_SEALING = 3;
    private static final int MANAGED_PHASE_ACTIVE = 4;
    private static final int MANAGED_PHASE_BREAKING = 5;
    private static final int MANAGED_PHASE_COLLAPSING = 6;
    private static final int MANAGED_MIN_BUILD_BATCH_SIZE = 96;
    private static final int MANAGED_MAX_BUILD_BATCH_SIZE = 320;
    private static final int MANAGED_MIN_SEAL_BATCH_SIZE = 96;
    private static final int MANAGED_MAX_SEAL_BATCH_SIZE = 192;
    /**
     * With a single pass allowed, sealing runs one pass over the shell.
     */
    private static final int MANAGED_MAX_SEAL_PASSES = 1;
    private static final int MANAGED_MIN_CLEAR_BATCH_SIZE = 96;
    private static final int MANAGED_MAX_CLEAR_BATCH_SIZE = 256;
    /**
     * The break timeout is counted in ticks, so 12 ticks is 0.6 seconds at 20 ticks per second.
     */
    private static final int MANAGED_BREAK_TIMEOUT_TICKS = 12;
    private static final int MANAGED_MAX_PASSTHROUGH_PHASE_BLOCKS = 96;
    /**
     * A lookup miss is tolerated for 40 ticks, about 2 seconds, before it counts, so a briefly
     * unresolvable caster is not treated as gone at once.
     */
    private static final int ACTIVE_CASTER_LOOKUP_MISS_GRACE_TICKS = 40;
    private static final int CURRENT_SHAPE_LAYOUT_VERSION = 22;
    private static final String AIR_BLOCK_STATE = "minecraft:air";
    private static final String CURTAIN_BARRIER_BLOCK_STATE = "jujutsucraft_aurelionite:curtain_barrier";
    private static final String GROUP_PLAYER_EXCEPTION = "group:player";
    private static final String GROUP_MOB_EXCEPTION = "group:mob";
    private static final String GROUP_ENTITY_EXCEPTION = "group:entity";
    private static final double DEFAULT_DIAMETER = 18.0D;
    private static final double DEFAULT_HEIGHT_SCALE = 1.0D;
    private static final int DEFAULT_FLOOR_LEVEL = 0;
    private static final double DEFAULT_HARDNESS_TOTAL = 2.0D;
    private static final double MIN_DIAMETER = 12.0D;
    /**
     * A standard barrier may reach only half the curtain maximum, 88 of 176 blocks.
     */
    private static final double MAX_STANDARD_DIAMETER = 88.0D;
    private static final double MAX_CURTAIN_DIAMETER = 176.0D;
    /**
     * The overall supported maximum equals the curtain maximum, so no barrier kind may exceed 176.
     */
    private static final double MAX_SUPPORTED_DIAMETER = 176.0D;
    private static final double MIN_HEIGHT_SCALE = 0.6D;
    private static final double MAX_HEIGHT_SCALE = 2.4D;
    private static final double MIN_HARDNESS_TOTAL = 0.5D;
    private static final double MAX_HARDNESS_TOTAL = 8.0D;
    private static final double MIN_HARDNESS_SHARE = 0.0D;
    private static final double MAX_HARDNESS_SHARE = 1.0D;
    private static final int MIN_OFFSET = -64;
    private static final int MAX_OFFSET = 64;
    private static final int MIN_FLOOR_LEVEL = -32;
    private static final int MAX_FLOOR_LEVEL = 32;
    private static final int MAX_BARRIERS = 8;
    /**
     * Teleport cost grows linearly with distance, so moving a barrier 10 blocks costs 500.
     */
    private static final double TELEPORT_COST_PER_BLOCK = 50.0D;
    private static final double CURTAIN_UPKEEP_MULTIPLIER = 0.1D;
    private static final double OUTER_SHELL_THICKNESS = 1.0D;
    private static final double INNER_SHELL_THICKNESS = 1.0D;
    private static final double CURTAIN_SHELL_THICKNESS = 1.0D;
    private static final double MANAGED_PASSTHROUGH_SEARCH_PADDING = 1.25D;
    private static final double MANAGED_PASSTHROUGH_BOX_INFLATION = 0.35D;
    private static final double MANAGED_PASSTHROUGH_PREDICT_SCALE = 0.75D;
    private static final int FLOOR_THICKNESS = 1;
    private static final ResourceLocation DOMAIN_HOLE_ID = ResourceLocation.parse("jujutsucraft:domain_hole");
    private static final String PHASE_BLOCK_NAME = "jujutsucraft:in_barrier";
    private static final String BUILD_PREVIEW_KIND_SHELL = "shell";
    private static final String BUILD_PREVIEW_KIND_CLEAR = "clear";
    private static final String BUILD_PREVIEW_KIND_PHANTOM = "phantom";
    /**
     * The cache is keyed by UUID. Each entry keeps the revision it was built for, so it can be
     * checked against the stored revision before reuse.
     */
    private static final Map<UUID, ManagedTrackedBlockCache> MANAGED_TRACKED_BLOCK_CACHE = new HashMap<>();

    /**
     * Static-only service, never instantiated.
     */
    private BarrierControlService() {
    }

    private record ManagedTrackedBlockCache(int revision, Map<Long, CompoundTag> entries) {
    }

    /**
     * A player that is not a ServerPlayer always reports no unlock, since the unlock check needs
     * server-side data.
     */
    public static boolean hasBarrierUnlock(Player player) {
        return player instanceof ServerPlayer serverPlayer && GenericBarrierService.hasBarrierUnlock(serverPlayer);
    }

    /**
     * A null player gets a limit of 0, so no barrier can be created for it.
     */
    public static int getMaxActiveBarrierCount(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        return SkillTreePassiveService.getBarrierMaxActiveCount(player);
    }

    public static boolean canCreateAnotherBarrier(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        // The limit check is strict. With a maximum of 2, creation succeeds at 0 or 1 active
        // barriers and is refused at 2.
        int maxActiveBarriers = getMaxActiveBarrierCount(player);
        int activeBarrierCount = countOwnedActiveBarrierCasters(player);
        if (activeBarrierCount < maxActiveBarriers) {
            return true;
        }

        // The refusal message shows the current count against the limit, for example "2/2".
        player.m_5661_(Component.m_237113_("Barrier limit reached: " + activeBarrierCount + "/" + maxActiveBarriers
                + " active."), true);
        return false;
    }

    public static void openControlPanel(ServerPlayer player) {
        syncToPlayer(player, true);
    }

    /**
     * Builds one entry per stored barrier definition, in stored order, plus the unlock flags the
     * panel needs.
     */
    public static BarrierControlSnapshot buildSnapshot(ServerPlayer player) {
        List<BarrierControlEntrySnapshot> entries = new ArrayList<>();
        boolean veilsUnlocked = hasVeilsUnlock(player);
        boolean advancedUnlocked = hasAdvancedBarrierUnlock(player);
        boolean masterUnlocked = hasMasterBarrierUnlock(player);
        String hotkeyBarrierId = getValidatedHotkeyBarrierId(player);
        ListTag barriers = getBarrierList(player);

        for (int index = 0; index < barriers.size(); index++) {
            CompoundTag barrier = barriers.m_128728_(index);
            // Definitions are sanitized against the current unlocks before any value is read, so
            // the snapshot never shows settings the player can no longer use.
            sanitizeBarrierDefinitionForUnlocks(player, barrier);
            LivingEntity activeBarrier = findActiveBarrierEntity(player, barrier);
            // A barrier counts as active when its caster entity is found, or when the definition
            // records an active state without a resolvable entity.
            boolean activeBarrierState = activeBarrier != null || hasTrackedActiveBarrierState(barrier);
            boolean collapsingBarrierState = isBarrierCollapsing(activeBarrier);
            Vec3 currentCenter = getDisplayedBarrierCenter(player, barrier);
            Vec3 targetCenter = resolveBarrierPlacementTarget(player, barrier);
            // Without an active entity there is nothing to destabilize, so the summary is all
            // zeros.
            BarrierDestabilizeService.DestabilizeSummary destabilizeSummary = activeBarrier == null
                    ? new BarrierDestabilizeService.DestabilizeSummary(0, 0, 0.0D)
                    : BarrierDestabilizeService.summarizeBarrier(player, activeBarrier);
            double totalBlockHp = getDisplayTotalBlockHp(player, barrier);
            double insideBlockHp = getDisplayInsideBlockHp(player, barrier);
            double outsideBlockHp = getDisplayOutsideBlockHp(player, barrier);

            entries.add(new BarrierControlEntrySnapshot(
                    barrier.m_128461_(ID_KEY),
                    getBarrierName(barrier, index),
                    activeBarrierState,
                    collapsingBarrierState,
                    barrier.m_128461_(ID_KEY).equals(hotkeyBarrierId),
                    isInitialized(barrier),
                    isBuildModeActive(player, barrier),
                    isShellOnly(barrier),
                    isCurtain(barrier),
                    getDiameter(barrier),
                    getHeightScale(barrier),
                    getFloorLevel(barrier),
                    getHardnessTotal(barrier),
                    getHardnessInsideShare(barrier),
                    getInsideHardness(barrier),
                    getOutsideHardness(barrier),
                    totalBlockHp,
                    insideBlockHp,
                    outsideBlockHp,
                    getOffsetRight(barrier),
                    getOffsetUp(barrier),
                    getOffsetForward(barrier),
                    barrier.m_128471_(DEFAULT_PASSTHROUGH_KEY),
                    barrier.m_128471_(EXCEPTION_BLACKLIST_KEY),
                    getEffects(barrier).size(),
                    destabilizeSummary.domainCount(),
                    destabilizeSummary.barrierCount(),
                    destabilizeSummary.cost(),
                    buildPositionLabel(player, barrier),
                    buildTargetPositionLabel(player, barrier),
                    currentCenter.f_82479_,
                    currentCenter.f_82480_,
                    currentCenter.f_82481_,
                    targetCenter.f_82479_,
                    targetCenter.f_82480_,
                    targetCenter.f_82481_,
                    buildExceptionLabels(barrier),
                    buildExceptionEntries(barrier),
                    getInteriorBlueprintData(barrier)));
        }

        return new BarrierControlSnapshot(hasBarrierUnlock(player), veilsUnlocked, advancedUnlocked, masterUnlocked, entries);
    }

    public static void syncToPlayer(ServerPlayer player, boolean openScreen) {
        AurolithNetwork.syncBarrierControlSnapshot(player, buildSnapshot(player), openScreen);
    }

    /**
     * Returns false only when no valid barrier is bound, which leaves the key free for other
     * handling. In every other case the input is consumed.
     */
    public static boolean handleBoundGenericHotkey(ServerPlayer player, boolean held, boolean pressed) {
        String barrierId = getValidatedHotkeyBarrierId(player);
        // A blank ID means the hotkey has no binding, so any cancel-hold progress is dropped.
        if (barrierId.isBlank()) {
            resetHotkeyCancelHold(player, null);
            return false;
        }

        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            // The bound ID points at a deleted definition, so the binding is cleared and later
            // presses stop resolving it.
            clearHotkeyBarrierBinding(player);
            resetHotkeyCancelHold(player, null);
            return false;
        }

        LivingEntity activeBarrier = findActiveBarrierEntity(player, barrier);
        if (activeBarrier != null) {
            // While the barrier is charging, the held state drives the charge instead of the
            // cancel hold.
            if (activeBarrier.getPersistentData().m_128451_(MANAGED_BARRIER_PHASE_KEY) == MANAGED_PHASE_CHARGING) {
                setManagedChargeHeld(activeBarrier, held);
                return true;
            }
            // Outside charging, holding the key counts toward cancelling the active barrier.
            setHotkeyCancelHeld(player, held);
            if (!held) {
                // Releasing the key restarts cancel progress, so a cancel needs one continuous
                // hold.
                resetHotkeyCancelHold(player, activeBarrier);
            }
            return true;
        }

        // No active barrier exists, so leftover cancel-hold state must not carry into the next
        // barrier.
        resetHotkeyCancelHold(player, null);

        // Creation fires only on the press edge, so keeping the key held does not recreate the
        // barrier every tick.
        if (!pressed) {
            return true;
        }

        if (!hasBarrierUnlock(player)) {
            // The input stays consumed even when locked, so the key does not fall through to
            // another action.
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_locked"), true);
            return true;
        }

        // The final flag is passed as true for hotkey-triggered creation.
        createBarrier(player, barrierId, true);
        return true;
    }

}

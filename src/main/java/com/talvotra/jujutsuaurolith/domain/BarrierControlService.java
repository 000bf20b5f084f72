/*
 * Runs the server side of a player's configurable barriers. Each player keeps barrier definitions
 * in persistent data, and creating one spawns a caster entity that owns every world block of that
 * barrier. The caster goes through the charging, building, sealing, active, breaking and
 * collapsing phases. onPlayerTick advances it through tickActiveBarriers; onServerTick takes over
 * when the owner is offline or the definition is gone. A cached shape layout in the definition is
 * reordered into a build layout on the caster, and each placed block is recorded with the block it
 * replaced so collapse can restore the terrain. Passthrough rules are copied onto the caster and
 * onto every barrier block entity, so collision checks can be answered from block data alone.
 */
package com.talvotra.jujutsuaurolith.domain;
import com.talvotra.jujutsuaurolith.init.AurolithBlocks;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
    /**
     * Compound inside the player's persistent data that holds the definition list, the hotkey
     * binding and the build preview keys. copyPersistentData carries this compound, and only this
     * compound, over to a cloned player.
     */
    private static final String ROOT_TAG = "KronosBarrierControl";
    private static final String BARRIERS_KEY = "Barriers";
    private static final String HOTKEY_BARRIER_ID_KEY = "HotkeyBarrierId";

    /**
     * Keys inside one definition compound. Hardness is stored either as a total plus an inside
     * share, or as separate inside and outside values. getHardnessTotal and getHardnessInsideShare
     * accept both forms.
     */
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
    /**
     * Stored barrier center. storeBarrierCenter writes it together with Initialized, and from then
     * on placement and display use it instead of the player's position.
     */
    private static final String ANCHOR_X_KEY = "AnchorX";
    private static final String ANCHOR_Y_KEY = "AnchorY";
    private static final String ANCHOR_Z_KEY = "AnchorZ";
    /**
     * Caches the live caster's UUID so lookups can skip the world scan. The miss counter counts
     * consecutive ticks in which the caster could not be found, and tickActiveBarriers drops both
     * keys once it reaches the grace limit.
     */
    private static final String ACTIVE_CASTER_UUID_KEY = "ActiveCasterUuid";
    private static final String ACTIVE_CASTER_LOOKUP_MISS_KEY = "ActiveCasterLookupMisses";
    /**
     * Relative block offsets of the whole barrier, cached by getOrCreateBarrierShapeLayout. Any
     * change to size, mode or interior removes the cache, and an entry written under another
     * version number is ignored and rebuilt.
     */
    private static final String SHAPE_LAYOUT_KEY = "ShapeLayout";
    private static final String SHAPE_LAYOUT_VERSION_KEY = "ShapeLayoutVersion";
    /**
     * Build preview state on the player. cleanupLegacyBuildPreviewIfPresent treats the presence of
     * any of these three keys as a preview that still has to be undone.
     */
    private static final String BUILD_MODE_BARRIER_ID_KEY = "BuildModeBarrierId";
    private static final String BUILD_MODE_DIMENSION_KEY = "BuildModeDimension";
    private static final String BUILD_MODE_PREVIEW_BLOCKS_KEY = "BuildModePreviewBlocks";

    /**
     * Entity tag given to casters by GenericBarrierService.createBarrierCaster. The server-wide
     * scans filter on it before they compare owner and barrier id.
     */
    public static final String MANAGED_BARRIER_TAG = "aurolith_managed_barrier_caster";
    /**
     * The keys below live in the caster's persistent data, or on the block entities it tags. The
     * public ones are read by other barrier code to recognize managed casters and their blocks.
     */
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
    /**
     * Phase holds one of the MANAGED_PHASE_* values. The timer and the index keys are counters
     * whose meaning depends on the current phase, and every phase change resets the ones the next
     * phase uses.
     */
    private static final String MANAGED_BARRIER_PHASE_KEY = "jujutsucraft_aurelionite:managed_barrier_phase";
    private static final String MANAGED_BARRIER_TIMER_KEY = "jujutsucraft_aurelionite:managed_barrier_timer";
    private static final String MANAGED_BARRIER_DRAIN_TIMER_KEY = "jujutsucraft_aurelionite:managed_barrier_drain_timer";
    private static final String MANAGED_BARRIER_SEAL_INDEX_KEY = "jujutsucraft_aurelionite:managed_barrier_seal_index";
    private static final String MANAGED_BARRIER_SEAL_PASS_KEY = "jujutsucraft_aurelionite:managed_barrier_seal_pass";
    private static final String MANAGED_BARRIER_BUILD_INDEX_KEY = "jujutsucraft_aurelionite:managed_barrier_build_index";
    /**
     * Caster's own copy of the shape layout, reordered for the build animation. It is kept until
     * activation or collapse so that indices stored across ticks keep pointing at the same
     * entries.
     */
    private static final String MANAGED_BARRIER_BUILD_LAYOUT_KEY = "jujutsucraft_aurelionite:managed_barrier_build_layout";
    private static final String MANAGED_BARRIER_CLEAR_INDEX_KEY = "jujutsucraft_aurelionite:managed_barrier_clear_index";
    /**
     * Positions snapshotted when collapse starts. finalizeManagedBarrierCollapse hands them to
     * BarrierArtifactCleanupService after the tracked list is gone.
     */
    private static final String MANAGED_BARRIER_CLEANUP_BLOCKS_KEY = "jujutsucraft_aurelionite:managed_barrier_cleanup_blocks";
    /**
     * Incremented whenever the tracked block list is reordered or shrunk. A cache entry built for
     * an older revision is rebuilt on the next lookup.
     */
    private static final String MANAGED_BARRIER_BLOCKS_REVISION_KEY = "jujutsucraft_aurelionite:managed_barrier_blocks_revision";
    private static final String MANAGED_BARRIER_CHARGE_REQUIRE_HOLD_KEY = "jujutsucraft_aurelionite:managed_barrier_charge_require_hold";
    private static final String MANAGED_BARRIER_CHARGE_HELD_KEY = "jujutsucraft_aurelionite:managed_barrier_charge_held";
    /**
     * List of every world block this caster placed. Each entry holds its position, the placed
     * block string, the replaced block string and the layer name.
     */
    private static final String MANAGED_BARRIER_BLOCKS_KEY = "jujutsucraft_aurelionite:managed_barrier_blocks";
    /**
     * Positions of shell blocks temporarily swapped for the in_barrier block so that a permitted
     * entity can pass through. restorePhasedManagedBlocks puts them back.
     */
    private static final String MANAGED_BARRIER_PHASED_BLOCKS_KEY = "jujutsucraft_aurelionite:managed_barrier_phased_blocks";
    private static final String MANAGED_BARRIER_PLACED_BLOCK_KEY = "jujutsucraft_aurelionite:managed_barrier_placed_block";
    private static final String MANAGED_BARRIER_OLD_BLOCK_KEY = "jujutsucraft_aurelionite:managed_barrier_old_block";
    public static final String MANAGED_BARRIER_LAYER_KEY = "jujutsucraft_aurelionite:managed_barrier_layer";
    private static final String MANAGED_BARRIER_DOMAIN_OUTSIDE_KEY = "jujutsucraft_aurelionite:managed_barrier_domain_outside";
    private static final String MANAGED_BARRIER_DOMAIN_INSIDE_KEY = "jujutsucraft_aurelionite:managed_barrier_domain_inside";
    private static final String MANAGED_BARRIER_DOMAIN_FLOOR_KEY = "jujutsucraft_aurelionite:managed_barrier_domain_floor";
    /**
     * Written on the block entity of each placed barrier block to tie it to a definition id.
     * placeManagedBarrierBlock and the orphan checks use it to decide whether an existing block
     * may be reused or replaced.
     */
    private static final String BARRIER_BLOCK_ID_KEY = "jujutsucraft_aurelionite:managed_barrier_block_id";
    /**
     * Build preview keys. The flag, owner and barrier id sit on the preview block entity to prove
     * ownership; the placed, old, shell and kind keys sit on the entries of the player's preview
     * list.
     */
    private static final String BUILD_PREVIEW_FLAG_KEY = "jujutsucraft_aurelionite:build_preview";
    private static final String BUILD_PREVIEW_OWNER_UUID_KEY = "jujutsucraft_aurelionite:build_preview_owner";
    private static final String BUILD_PREVIEW_BARRIER_ID_KEY = "jujutsucraft_aurelionite:build_preview_barrier_id";
    private static final String BUILD_PREVIEW_PLACED_BLOCK_KEY = "jujutsucraft_aurelionite:build_preview_placed_block";
    private static final String BUILD_PREVIEW_OLD_BLOCK_KEY = "jujutsucraft_aurelionite:build_preview_old_block";
    private static final String BUILD_PREVIEW_SHELL_KEY = "jujutsucraft_aurelionite:build_preview_shell";
    private static final String BUILD_PREVIEW_KIND_KEY = "jujutsucraft_aurelionite:build_preview_kind";
    /**
     * Hotkey cancel state on the player: whether the key is held, and how many ticks it has been
     * held toward collapsing the bound barrier.
     */
    private static final String HOTKEY_CANCEL_HELD_KEY = "jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_held";
    private static final String HOTKEY_CANCEL_AUTO_KEY = "jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_auto";
    private static final String HOTKEY_CANCEL_HOLD_TICKS_KEY = "jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks";

    /**
     * Phase values stored on the caster. createBarrier starts at CHARGING, tickActiveBarriers
     * moves through BUILDING and SEALING to ACTIVE, and collapse passes through BREAKING and
     * COLLAPSING before the caster is finalized. A caster without a stored phase reads 0, which
     * none of these match.
     */
    private static final int MANAGED_PHASE_CHARGING = 1;
    private static final int MANAGED_PHASE_BUILDING = 2;
    private static final int MANAGED_PHASE_SEALING = 3;
    private static final int MANAGED_PHASE_ACTIVE = 4;
    private static final int MANAGED_PHASE_BREAKING = 5;
    private static final int MANAGED_PHASE_COLLAPSING = 6;
    /**
     * Per-tick placement limits. The build batch is the layout size divided by the target build
     * ticks, clamped to 96..320. The seal batch is the layout size divided by 16, clamped to
     * 96..192.
     */
    private static final int MANAGED_MIN_BUILD_BATCH_SIZE = 96;
    private static final int MANAGED_MAX_BUILD_BATCH_SIZE = 320;
    private static final int MANAGED_MIN_SEAL_BATCH_SIZE = 96;
    private static final int MANAGED_MAX_SEAL_BATCH_SIZE = 192;
    private static final int MANAGED_MAX_SEAL_PASSES = 1;
    private static final int MANAGED_MIN_CLEAR_BATCH_SIZE = 96;
    private static final int MANAGED_MAX_CLEAR_BATCH_SIZE = 256;
    /**
     * Number of ticks a BREAKING caster waits for its domain entity to disappear before it starts
     * restoring blocks anyway.
     */
    private static final int MANAGED_BREAK_TIMEOUT_TICKS = 12;
    /**
     * collectPhasedManagedBlocks stops adding positions for an entity once the shared set of
     * phased positions has reached this size.
     */
    private static final int MANAGED_MAX_PASSTHROUGH_PHASE_BLOCKS = 96;
    /**
     * Consecutive failed caster lookups tolerated before the cached UUID is dropped. During this
     * window hasTrackedActiveBarrierState still reports the barrier as active, so the panel does
     * not flicker.
     */
    private static final int ACTIVE_CASTER_LOOKUP_MISS_GRACE_TICKS = 40;
    /**
     * Raising this number makes every stored ShapeLayout rebuild the next time it is used.
     */
    private static final int CURRENT_SHAPE_LAYOUT_VERSION = 22;
    private static final String AIR_BLOCK_STATE = "minecraft:air";
    private static final String CURTAIN_BARRIER_BLOCK_STATE = "jujutsucraft_aurelionite:curtain_barrier";
    private static final String GROUP_PLAYER_EXCEPTION = "group:player";
    private static final String GROUP_MOB_EXCEPTION = "group:mob";
    private static final String GROUP_ENTITY_EXCEPTION = "group:entity";
    /**
     * Used only when a definition has no Diameter key; new definitions get getDefaultDiameter
     * instead.
     */
    private static final double DEFAULT_DIAMETER = 18.0D;
    private static final double DEFAULT_HEIGHT_SCALE = 1.0D;
    private static final int DEFAULT_FLOOR_LEVEL = 0;
    private static final double DEFAULT_HARDNESS_TOTAL = 2.0D;
    /**
     * Diameter range in blocks. Curtains may be up to 176 wide, the other modes up to 88.
     */
    private static final double MIN_DIAMETER = 12.0D;
    private static final double MAX_STANDARD_DIAMETER = 88.0D;
    private static final double MAX_CURTAIN_DIAMETER = 176.0D;
    private static final double MAX_SUPPORTED_DIAMETER = 176.0D;
    /**
     * The height scale multiplies the horizontal radius to give the vertical radius. For example,
     * diameter 20 with scale 1.5 gives radius 10 and height radius 15.
     */
    private static final double MIN_HEIGHT_SCALE = 0.6D;
    private static final double MAX_HEIGHT_SCALE = 2.4D;
    /**
     * The total block hardness multiplier and the inside share of it. For example, total 2 with
     * share 0.5 gives the inside and outside layers 1 each.
     */
    private static final double MIN_HARDNESS_TOTAL = 0.5D;
    private static final double MAX_HARDNESS_TOTAL = 8.0D;
    private static final double MIN_HARDNESS_SHARE = 0.0D;
    private static final double MAX_HARDNESS_SHARE = 1.0D;
    /**
     * Bounds for the placement offsets and for the floor level, both in whole blocks.
     */
    private static final int MIN_OFFSET = -64;
    private static final int MAX_OFFSET = 64;
    private static final int MIN_FLOOR_LEVEL = -32;
    private static final int MAX_FLOOR_LEVEL = 32;
    /**
     * createDefinition refuses to add a definition once the list holds this many.
     */
    private static final int MAX_BARRIERS = 8;
    /**
     * Curse energy charged per block of distance moved when an ACTIVE barrier is teleported.
     */
    private static final double TELEPORT_COST_PER_BLOCK = 50.0D;
    /**
     * Curtains pay a tenth of the upkeep of a comparable barrier.
     */
    private static final double CURTAIN_UPKEEP_MULTIPLIER = 0.1D;
    private static final double OUTER_SHELL_THICKNESS = 1.0D;
    private static final double INNER_SHELL_THICKNESS = 1.0D;
    private static final double CURTAIN_SHELL_THICKNESS = 1.0D;
    /**
     * Passthrough phasing searches this far beyond the radii, inflates each entity box by 0.35
     * blocks and stretches it along 0.75 of its velocity, so shell blocks are swapped just before
     * contact.
     */
    private static final double MANAGED_PASSTHROUGH_SEARCH_PADDING = 1.25D;
    private static final double MANAGED_PASSTHROUGH_BOX_INFLATION = 0.35D;
    private static final double MANAGED_PASSTHROUGH_PREDICT_SCALE = 0.75D;
    private static final int FLOOR_THICKNESS = 1;
    /**
     * Blocks with this registry id count as empty when a restore or a layout check decides whether
     * a position may be overwritten.
     */
    private static final ResourceLocation DOMAIN_HOLE_ID = ResourceLocation.parse("jujutsucraft:domain_hole");
    /**
     * Block placed at phased shell positions and at CLEAR interior positions. Restore and lookup
     * checks treat it the same as air.
     */
    private static final String PHASE_BLOCK_NAME = "jujutsucraft:in_barrier";
    private static final String BUILD_PREVIEW_KIND_SHELL = "shell";
    private static final String BUILD_PREVIEW_KIND_CLEAR = "clear";
    private static final String BUILD_PREVIEW_KIND_PHANTOM = "phantom";
    /**
     * Maps a caster UUID to that caster's map from packed block position to tracked entry. It is
     * never saved, and getTrackedManagedBlockMap rebuilds an entry whenever the stored revision or
     * the list size no longer matches.
     */
    private static final Map<UUID, ManagedTrackedBlockCache> MANAGED_TRACKED_BLOCK_CACHE = new HashMap<>();

    private BarrierControlService() {
    }

    /**
     * Cached position map, together with the revision number it was built for.
     */
    private record ManagedTrackedBlockCache(int revision, Map<Long, CompoundTag> entries) {
    }

	/**
	 * Role of a block in the barrier. Layout entries store the ordinal and tracked entries and
	 * block entities store the name, so reordering or renaming constants would misread saved data.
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
     * Answer to which caster tracks a world position: the caster, its tracked entry, and the layer
     * resolved for that entry.
     */
    public record ManagedTrackedBarrierContext(
            LivingEntity caster,
            CompoundTag trackedEntry,
            ManagedBlockLayer layer
    ) {
    }

	/**
	 * Layer and optional explicit block state for one offset; a blank state means the layer's
	 * default block is used.
	 */
	private record ManagedLayoutEntry(ManagedBlockLayer layer, String blockState) {
	}

	/**
	 * Layout entry with its offset, kept as a record until it is sorted and written to NBT.
	 */
	private record ManagedLayoutRecord(int offsetX, int offsetY, int offsetZ, ManagedBlockLayer layer,
			String blockState) {
	}

    /**
     * Modes shown to the player, stored only as the ShellOnly and Curtain flags: NORMAL sets
     * ShellOnly, EMPTY sets neither flag, CURTAIN sets both.
     */
    private enum BarrierMode {
        NORMAL,
        EMPTY,
        CURTAIN
    }

    /**
     * Delegates to GenericBarrierService. A player that is not a ServerPlayer never counts as
     * unlocked.
     */
    public static boolean hasBarrierUnlock(Player player) {
        return player instanceof ServerPlayer serverPlayer && GenericBarrierService.hasBarrierUnlock(serverPlayer);
    }

    /**
     * The skill tree passive decides the limit; a null player gets 0, so nothing can be created.
     */
    public static int getMaxActiveBarrierCount(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        return SkillTreePassiveService.getBarrierMaxActiveCount(player);
    }

    /**
     * Counts both managed and generic casters owned by the player against one limit. For example,
     * a limit of 2 with one managed and one generic caster alive refuses with the text "Barrier
     * limit reached: 2/2 active."
     */
    public static boolean canCreateAnotherBarrier(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        int maxActiveBarriers = getMaxActiveBarrierCount(player);
        int activeBarrierCount = countOwnedActiveBarrierCasters(player);
        if (activeBarrierCount < maxActiveBarriers) {
            return true;
        }

        player.m_5661_(Component.m_237113_("Barrier limit reached: " + activeBarrierCount + "/" + maxActiveBarriers
                + " active."), true);
        return false;
    }

    /**
     * Sends a full snapshot with the open-screen flag set.
     */
    public static void openControlPanel(ServerPlayer player) {
        syncToPlayer(player, true);
    }

    /**
     * Builds one snapshot entry per definition, in list order. Each definition is sanitized
     * against the current unlocks first, so building a snapshot can rewrite stored data. A barrier
     * is reported active when its caster is found, or when the cached caster UUID is still inside
     * the miss grace window.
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
            // Sanitizing before any getter makes the panel show the values that a creation would
            // actually use.
            sanitizeBarrierDefinitionForUnlocks(player, barrier);
            LivingEntity activeBarrier = findActiveBarrierEntity(player, barrier);
            // Falls back to the tracked UUID so that a caster in an unloaded area still shows as
            // active for the grace period.
            boolean activeBarrierState = activeBarrier != null || hasTrackedActiveBarrierState(barrier);
            boolean collapsingBarrierState = isBarrierCollapsing(activeBarrier);
            Vec3 currentCenter = getDisplayedBarrierCenter(player, barrier);
            Vec3 targetCenter = resolveBarrierPlacementTarget(player, barrier);
            // Destabilize counts and cost only apply to a live caster; without one the summary is
            // all zeros.
            BarrierDestabilizeService.DestabilizeSummary destabilizeSummary = activeBarrier == null
                    ? new BarrierDestabilizeService.DestabilizeSummary(0, 0, 0.0D)
                    : BarrierDestabilizeService.summarizeBarrier(player, activeBarrier);
            // The block HP values are the base HP times the hardness total, the inside hardness
            // and the outside hardness.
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

    /**
     * Builds and sends the snapshot in one step; every handled panel action ends here.
     */
    public static void syncToPlayer(ServerPlayer player, boolean openScreen) {
        AurolithNetwork.syncBarrierControlSnapshot(player, buildSnapshot(player), openScreen);
    }

    /**
     * Handles the bound hotkey each time input arrives. With a live caster in CHARGING it mirrors
     * the held flag, which keeps a hold-required charge alive. In any later phase, holding arms
     * the cancel hold that tickHotkeyCancelHold counts. Without a caster, a fresh press creates
     * the barrier with a held charge required. Returns false only when no valid binding exists, so
     * the caller can fall back to other handling.
     */
    public static boolean handleBoundGenericHotkey(ServerPlayer player, boolean held, boolean pressed) {
        String barrierId = getValidatedHotkeyBarrierId(player);
        if (barrierId.isBlank()) {
            resetHotkeyCancelHold(player, null);
            return false;
        }

        // Drops a binding whose definition cannot be found any more.
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            clearHotkeyBarrierBinding(player);
            resetHotkeyCancelHold(player, null);
            return false;
        }

        LivingEntity activeBarrier = findActiveBarrierEntity(player, barrier);
        if (activeBarrier != null) {
            // During charging the key only reports whether it is still held; releasing it cancels
            // the charge on the next charging tick.
            if (activeBarrier.getPersistentData().m_128451_(MANAGED_BARRIER_PHASE_KEY) == MANAGED_PHASE_CHARGING) {
                setManagedChargeHeld(activeBarrier, held);
                return true;
            }
            setHotkeyCancelHeld(player, held);
            // Releasing the key clears the accumulated hold ticks, so the next hold starts
            // counting from zero.
            if (!held) {
                resetHotkeyCancelHold(player, activeBarrier);
            }
            return true;
        }

        resetHotkeyCancelHold(player, null);

        // A key held without a new press does nothing when no barrier exists, so holding the key
        // cannot re-create a barrier every tick.
        if (!pressed) {
            return true;
        }

        // The unlock is checked here and again inside createBarrier; this check adds the locked
        // message.
        if (!hasBarrierUnlock(player)) {
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_locked"), true);
            return true;
        }

        createBarrier(player, barrierId, true);
        return true;
    }

    /**
     * Entry point for panel actions sent by the client. Numeric actions with a NaN or infinite
     * amount are dropped before the switch. The unlock gates are repeated here, for example size
     * and passthrough changes need the advanced unlock unless the barrier is a curtain. Every path
     * that gets past the finite check, including ignored actions, ends by resyncing the snapshot.
     */
    public static void handleAction(ServerPlayer player, BarrierControlAction action, String barrierId, String value,
            double amount, int index) {
        // Only actions listed in usesNumericAmount read amount, so only those are checked for
        // finite input.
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
                // Destabilize and teleport need the master unlock and never apply to curtains.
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
                    // The amount is rounded here; setNumericField clamps it to the mode's diameter
                    // range.
                    setNumericField(player, barrierId, "Diameter", Math.round(amount));
                }
            }
            case ADJUST_HEIGHT_SCALE -> {
                if (hasAdvancedBarrierUnlock(player) || isCurtainBarrier(player, barrierId)) {
                    // The height scale is clamped here and stored unchanged by setNumericField.
                    setNumericField(player, barrierId, "HeightScale", clamp(amount, MIN_HEIGHT_SCALE, MAX_HEIGHT_SCALE));
                }
            }
            case ADJUST_FLOOR_LEVEL -> setNumericField(player, barrierId, "FloorLevel", clampFloorLevel((int) Math.round(amount)));
            // Hardness values arrive already clamped to their ranges; setNumericField rejects them
            // while a caster is alive.
            case ADJUST_HARDNESS_TOTAL -> setNumericField(player, barrierId, "HardnessTotal", clamp(amount, MIN_HARDNESS_TOTAL, MAX_HARDNESS_TOTAL));
            case ADJUST_HARDNESS_SHARE -> setNumericField(player, barrierId, "HardnessInsideShare", clamp(amount, MIN_HARDNESS_SHARE, MAX_HARDNESS_SHARE));
            // Offsets are rounded and clamped to -64..64. Curtains ignore them because
            // sanitization resets them to zero.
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
            // Removes the exception at the given list index; an out-of-range index is ignored.
            case REMOVE_EXCEPTION -> removeException(player, barrierId, index);
            default -> {
            }
        }
        syncToPlayer(player, false);
    }

    /**
     * Applies a saved preset, but only to a definition that has not been placed yet (Initialized
     * false). Invalid preset values stop the call before the definition is touched. Sanitizing
     * afterwards removes whatever the player's unlocks do not allow, so a preset built with more
     * unlocks is cut down to fit.
     */
    public static void applyPresetToBarrier(ServerPlayer player, String barrierId, BarrierControlPresetData preset) {
        if (player == null || barrierId == null || barrierId.isBlank() || preset == null) {
            return;
        }
        // Non-finite sizes or hardness values reject the whole preset.
        if (!BarrierInputPolicy.isFinite(preset.diameter(), preset.heightScale(),
                preset.hardnessTotal(), preset.hardnessInsideShare())) {
            return;
        }
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null || isInitialized(barrier)) {
            return;
        }
        // The preview shows the old shape, so it is undone before the definition changes.
        if (isBuildModeActive(player, barrier)) {
            clearBuildPreview(player);
        }
        // applyPresetData throws from writeInteriorBlueprint before it merges anything, so an
        // invalid blueprint leaves the definition as it was.
        try {
            applyPresetData(player.m_284548_(), barrier, preset);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        sanitizeBarrierDefinitionForUnlocks(player, barrier);
    }

    /**
     * Replaces the interior blueprint of a placed, non-shell-only barrier that has no live caster.
     * writeInteriorBlueprint checks every entry before it writes, so an invalid list keeps the old
     * blueprint.
     */
    public static void applyInteriorBlueprintToBarrier(ServerPlayer player, String barrierId, List<BarrierInteriorBlockData> interiorBlocks) {
        if (player == null || barrierId == null || barrierId.isBlank()) {
            return;
        }
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null || !isInitialized(barrier) || isShellOnly(barrier)) {
            return;
        }
        // The interior cannot change while a caster owns blocks laid out from the current
        // blueprint.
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

    /**
     * Runs once per server player at the end of each tick: undo a stray build preview, advance the
     * hotkey cancel hold, then advance the phase of every owned barrier.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        cleanupLegacyBuildPreviewIfPresent(player);
        tickHotkeyBoundBarrier(player);
        tickActiveBarriers(player);
    }

    /**
     * Ticks casters the player tick cannot reach: ones whose owner is offline with persistence
     * allowed, and breaking or collapsing ones whose owner or definition is gone. Candidates are
     * collected first and ticked afterwards, because a tick can finalize a caster while the
     * level's entity collection is being iterated.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        List<LivingEntity> offlineCasters = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity caster)
                        || !entity.m_19880_().contains("aurolith_managed_barrier_caster")) {
                    continue;
                }
                // The tag filter is cheap; shouldTickManagedBarrierServerSide then decides from
                // the owner and the phase.
                if (!shouldTickManagedBarrierServerSide(caster)) {
                    continue;
                }
                offlineCasters.add(caster);
            }
        }
        for (LivingEntity caster : offlineCasters) {
            tickOfflineManagedBarrier(caster);
        }
    }

    /**
     * Undoes the build preview and collapses every barrier that is not allowed to outlive the
     * session.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBuildPreview(player);
            cleanupOwnedBarriersForDisconnect(player);
        }
    }

    /**
     * The same cleanup runs on login, to catch barriers left over from a session that ended
     * without it.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanupLegacyBuildPreviewIfPresent(player);
            cleanupOwnedBarriersForDisconnect(player);
        }
    }

    /**
     * Copies the definitions to the new player entity but forgets all cached caster UUIDs.
     * findActiveBarrierEntity rediscovers live casters by barrier id and owner on the next lookup.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer originalPlayer) {
            clearBuildPreview(originalPlayer);
        }
        if (event.getEntity() instanceof ServerPlayer newPlayer) {
            copyPersistentData(event.getOriginal(), newPlayer);
            clearActiveCasterIds(newPlayer);
        }
    }

    /**
     * After respawn the cached caster UUIDs are dropped; live casters are found again through the
     * fallback scan.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBuildPreview(player);
            clearActiveCasterIds(player);
        }
    }

    /**
     * Changing dimension also clears the preview, because its blocks belong to the level it was
     * made in.
     */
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

    /**
     * Reads the managed flag that createBarrier and refreshCasterValues set on the caster.
     */
    public static boolean isManagedBarrierCaster(LivingEntity caster) {
        return caster != null && caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier");
    }

    /**
     * Returns the owner only while that player is online. A blank or malformed stored UUID gives
     * null instead of throwing.
     */
    public static ServerPlayer resolveManagedBarrierOwner(LivingEntity caster) {
        if (caster == null || caster.m_20194_() == null) {
            return null;
        }
        String ownerUuid = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner");
        if (ownerUuid.isBlank()) {
            return null;
        }
        try {
            return caster.m_20194_().m_6846_().m_11259_(UUID.fromString(ownerUuid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Looks up the entity named by a block entity's caster string, in that block's own level only.
     */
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

    /**
     * Finds who spawned a technique entity: the OWNER_UUID tag first, then, for projectiles, the
     * UUID string of the projectile's owner. Returns a blank string when neither is known.
     */
    private static String resolveTechniqueSpawnOwnerId(Entity entity) {
        if (entity == null) {
            return "";
        }
        String ownerId = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (!ownerId.isBlank()) {
            return ownerId;
        }
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20149_();
        }
        return "";
    }

    /**
     * True when the entity was spawned by the caster itself or by the barrier's owner, so a
     * barrier never blocks its owner's own techniques. Generic and managed casters resolve their
     * owners differently.
     */
    private static boolean isTechniqueSpawnOwnedByBarrier(LivingEntity barrierCaster, Entity entity) {
        if (barrierCaster == null || entity == null) {
            return false;
        }
        String spawnOwnerId = resolveTechniqueSpawnOwnerId(entity);
        if (spawnOwnerId.isBlank()) {
            return false;
        }
        if (spawnOwnerId.equals(barrierCaster.m_20149_())) {
            return true;
        }
        if (GenericBarrierService.isGenericBarrierCaster(barrierCaster)) {
            ServerPlayer owner = GenericBarrierService.resolveBarrierOwner(barrierCaster);
            return owner != null && spawnOwnerId.equals(owner.m_20149_());
        }
        // The managed path compares the stored owner string first, which still matches while the
        // owner is offline.
        if (isManagedBarrierCaster(barrierCaster)) {
            String barrierOwnerId = barrierCaster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner");
            if (!barrierOwnerId.isBlank() && spawnOwnerId.equals(barrierOwnerId)) {
                return true;
            }
            ServerPlayer owner = resolveManagedBarrierOwner(barrierCaster);
            return owner != null && spawnOwnerId.equals(owner.m_20149_());
        }
        return false;
    }

    /**
     * A block counts as tracked only when a managed caster nearby recorded the block that is there
     * now.
     */
    public static boolean isManagedTrackedBarrierBlock(Level level, BlockPos pos) {
        return level instanceof ServerLevel serverLevel && resolveManagedTrackedBarrierContext(serverLevel, pos, null) != null;
    }

    /**
     * Finds which managed caster placed the block at pos. Positions holding air, the in_barrier
     * block or nothing nameable never match. Every managed caster in the search box that has a
     * constructed volume is checked through its cached position map, and the recorded placed block
     * must equal the current block, so a block replaced since placement is not claimed. The first
     * match wins; requiredCaster limits the search to one caster.
     */
    public static ManagedTrackedBarrierContext resolveManagedTrackedBarrierContext(ServerLevel level, BlockPos pos, LivingEntity requiredCaster) {
        if (level == null || pos == null) {
            return null;
        }
        String currentBlock = stateToBlockString(level.m_8055_(pos));
        if (currentBlock.isBlank()
                || "minecraft:air".equals(currentBlock)
                || "jujutsucraft:in_barrier".equals(currentBlock)) {
            return null;
        }
        AABB searchBox = new AABB(Vec3.m_82512_(pos), Vec3.m_82512_(pos)).m_82377_(184.0D, 430.4D, 184.0D);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, searchBox, BarrierControlService::isManagedBarrierCaster)) {
            if (requiredCaster != null && candidate != requiredCaster) {
                continue;
            }
            // Casters still charging have no world blocks yet and are skipped.
            if (!hasConstructedBarrierVolume(candidate)) {
                continue;
            }
            ListTag placedBlocks = candidate.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
            if (placedBlocks.isEmpty()) {
                continue;
            }
            CompoundTag trackedEntry = getTrackedManagedBlockMap(candidate, placedBlocks).get(pos.m_121878_());
            if (trackedEntry == null) {
                continue;
            }
            if (!currentBlock.equals(trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block"))) {
                continue;
            }
            // The layer comes from the tracked entry when it is stored there, and otherwise is
            // inferred from the caster's geometry.
            return new ManagedTrackedBarrierContext(candidate, trackedEntry, resolveTrackedManagedLayer(candidate, pos, trackedEntry));
        }
        return null;
    }

    /**
     * Reads the center that refreshCasterValues stores under the doma keys.
     */
    public static Vec3 getManagedBarrierCenter(LivingEntity caster) {
        return new Vec3(
                caster.getPersistentData().m_128459_("x_pos_doma"),
                caster.getPersistentData().m_128459_("y_pos_doma"),
                caster.getPersistentData().m_128459_("z_pos_doma")
        );
    }

    /**
     * Radius from the caster's stored diameter, clamped to the same range as a definition. A
     * caster with no diameter stored reads 0 and gets the minimum radius of 6.
     */
    public static double getManagedBarrierRadius(LivingEntity caster) {
        return clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_diameter"), MIN_DIAMETER, getMaxManagedDiameter(caster)) * 0.5D;
    }

    /**
     * Vertical radius, for example radius 9 with height scale 2 gives 18.
     */
    public static double getManagedBarrierHeightRadius(LivingEntity caster) {
        return getManagedBarrierRadius(caster) * clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_height_scale"), MIN_HEIGHT_SCALE, MAX_HEIGHT_SCALE);
    }

    /**
     * Phase 1, charging, is left out because no blocks exist yet.
     */
    public static boolean hasConstructedBarrierVolume(LivingEntity caster) {
        if (!isManagedBarrierCaster(caster)) {
            return false;
        }
        // Phases 2 through 6 have a built barrier volume.
        int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
        return phase == MANAGED_PHASE_BUILDING || phase == MANAGED_PHASE_SEALING || phase == MANAGED_PHASE_ACTIVE
                || phase == MANAGED_PHASE_BREAKING || phase == MANAGED_PHASE_COLLAPSING;
    }

    /**
     * Used by the snapshot to show the collapsing state.
     */
    private static boolean isBarrierCollapsing(LivingEntity caster) {
        if (!isManagedBarrierCaster(caster)) {
            return false;
        }
        int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
        return phase == MANAGED_PHASE_BREAKING || phase == MANAGED_PHASE_COLLAPSING;
    }

    /**
     * Reads the caster's geometry and shell-only flag, then applies the geometric test below.
     */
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

    /**
     * A position inside the volume is allowed only if neither it nor any of its six neighbours
     * lies in the outer shell, nor, for non-shell-only barriers, in the inner shell or the floor.
     * For example, with radius 9 and height scale 1, a cell 6 blocks from the center horizontally
     * is refused, because its neighbour at 7 lies in the band from 7 to 9.
     */
    public static boolean allowsNestedConstructPlacement(Vec3 center, double radius, double heightRadius, boolean shellOnly, BlockPos pos) {
        if (center == null || pos == null) {
            return false;
        }
        // Radii below 0.75 are raised so that even degenerate sizes classify a minimal shell.
        radius = Math.max(radius, 0.75D);
        heightRadius = Math.max(heightRadius, 0.75D);
        if (!isInsideVolume(center, radius, heightRadius, Vec3.m_82512_(pos))) {
            return false;
        }
        if (isManagedBarrierNestedBlockedPosition(center, radius, heightRadius, shellOnly, pos)) {
            return false;
        }
        // Checks each face neighbour, so nothing placed inside can touch a shell block.
        for (Direction direction : Direction.values()) {
            if (isManagedBarrierNestedBlockedPosition(center, radius, heightRadius, shellOnly, pos.m_121945_(direction))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collapse entry point for other code. With an online owner and a stored id it goes through
     * collapseBarrier, which also clears the definition's caster link. Otherwise a temporary
     * definition is rebuilt from the caster's stored values, with zero offsets, only so that
     * collapseBarrierEntity has a barrier compound to read.
     */
    public static void forceCollapseManagedBarrier(LivingEntity caster) {
        if (!isManagedBarrierCaster(caster)) {
            return;
        }
        ServerPlayer owner = resolveManagedBarrierOwner(caster);
        String barrierId = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id");
        if (owner != null && !barrierId.isBlank()) {
            collapseBarrier(owner, barrierId);
            return;
        }

        // Shape and hardness in the temporary definition come from the caster's own clamped
        // values.
        CompoundTag barrier = new CompoundTag();
        barrier.m_128359_("Id", barrierId);
        barrier.m_128379_("ShellOnly", caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only"));
        barrier.m_128347_("Diameter", getManagedBarrierRadius(caster) * 2.0D);
        barrier.m_128347_("HeightScale", clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_height_scale"), MIN_HEIGHT_SCALE, MAX_HEIGHT_SCALE));
        barrier.m_128347_("HardnessTotal", Math.max(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_hardness_total"), MIN_HARDNESS_TOTAL));
        barrier.m_128347_("HardnessInsideShare", clamp(caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_hardness_inside_share"), MIN_HARDNESS_SHARE, MAX_HARDNESS_SHARE));
        barrier.m_128405_("OffsetRight", 0);
        barrier.m_128405_("OffsetUp", 0);
        barrier.m_128405_("OffsetForward", 0);
        collapseBarrierEntity(caster, barrier);
    }

    /**
     * When a double total is stored (tag type 6) the result is total times share; casters without
     * a total fall back to the stored inside value, floored at 0.
     */
    public static double getManagedBarrierInsideHardness(LivingEntity caster) {
        if (caster == null) {
            return 0.0D;
        }
        CompoundTag data = caster.getPersistentData();
        if (data.m_128425_("jujutsucraft_aurelionite:managed_barrier_hardness_total", 6)) {
            return getInsideHardness(
                    data,
                    "jujutsucraft_aurelionite:managed_barrier_hardness_total",
                    "jujutsucraft_aurelionite:managed_barrier_hardness_inside_share"
            );
        }
        return Math.max(data.m_128459_("jujutsucraft_aurelionite:managed_barrier_inside_hardness"), 0.0D);
    }

    /**
     * Mirror of the inside case: total times one minus the share, otherwise the stored outside
     * value, floored at 0.
     */
    public static double getManagedBarrierOutsideHardness(LivingEntity caster) {
        if (caster == null) {
            return 0.0D;
        }
        CompoundTag data = caster.getPersistentData();
        if (data.m_128425_("jujutsucraft_aurelionite:managed_barrier_hardness_total", 6)) {
            return getOutsideHardness(
                    data,
                    "jujutsucraft_aurelionite:managed_barrier_hardness_total",
                    "jujutsucraft_aurelionite:managed_barrier_hardness_inside_share"
            );
        }
        return Math.max(data.m_128459_("jujutsucraft_aurelionite:managed_barrier_outside_hardness"), 0.0D);
    }

    /**
     * Classifies pos from the caster's own geometry and mode.
     */
    public static boolean isManagedBarrierOutsideBlock(LivingEntity caster, BlockPos pos) {
        if (caster == null || pos == null) {
            return false;
        }
        return classifyManagedBlockForCaster(caster, pos) == ManagedBlockLayer.OUTSIDE;
    }

    /**
     * Same check with shell-only off.
     */
    public static boolean isManagedBarrierShellBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        return isManagedBarrierShellBlock(center, radius, heightRadius, false, pos);
    }

    /**
     * A shell block here means any of the outer shell, the inner shell or the floor.
     */
    public static boolean isManagedBarrierShellBlock(Vec3 center, double radius, double heightRadius, boolean shellOnly, BlockPos pos) {
        if (center == null || pos == null) {
            return false;
        }
        ManagedBlockLayer layer = classifyManagedBlock(pos, center, Math.max(radius, 0.75D), Math.max(heightRadius, 0.75D), shellOnly);
        return layer == ManagedBlockLayer.OUTSIDE || layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR;
    }

	/**
	 * Classifies as shell-only, so cells in both the outer and the inner band count as OUTSIDE.
	 * With radius 9 that is every cell whose scaled distance lies between 7 and 9.
	 */
	public static boolean isManagedBarrierOutsideBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
		if (center == null || pos == null)
			return false;
		return classifyManagedBlock(pos, center, Math.max(radius, 0.75), Math.max(heightRadius, 0.75),
				true) == ManagedBlockLayer.OUTSIDE;
	}

	/**
	 * Decides whether an entity may pass through the block at pos. If a block entity is present,
	 * entities spawned by the block's caster or owner always pass. A managed block then lets an
	 * entity through only when it belongs to the OUTSIDE layer and the passthrough data stored on
	 * the block entity allows it. Without a block entity, the tracked context of a nearby caster
	 * is used instead.
	 */
	public static boolean canEntityPassThroughManagedBarrier(Entity entity, BlockGetter level, BlockPos pos) {
		if (entity == null || level == null || pos == null)
			return false;
		BlockEntity blockEntity = level.m_7702_(pos);
		ServerLevel serverLevel = entity.m_9236_() instanceof ServerLevel actualLevel ? actualLevel : null;
		if (blockEntity != null) {
			LivingEntity blockCaster = serverLevel == null ? null : resolveBarrierBlockCaster(serverLevel, blockEntity);
			if (isTechniqueSpawnOwnedByBarrier(blockCaster, entity)) {
				return true;
			}

			if (blockEntity.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier")) {
				ManagedBlockLayer layer = resolveStoredManagedLayer(blockEntity.getPersistentData());
				// A block entity without a stored layer gets its layer inferred from its caster's
				// geometry.
				if (layer == ManagedBlockLayer.NONE && serverLevel != null) {
					layer = inferManagedLayer(serverLevel, pos, blockCaster);
				}
				return layer == ManagedBlockLayer.OUTSIDE
						&& allowsManagedBarrierPassthrough(blockEntity.getPersistentData(), entity);
			}
		}

		// Tracked-context lookups need a server level, so client-side calls stop here.
		if (serverLevel == null) {
			return false;
		}
		ManagedTrackedBarrierContext context = resolveManagedTrackedBarrierContext(serverLevel, pos, null);
		if (context != null && isTechniqueSpawnOwnedByBarrier(context.caster(), entity)) {
			return true;
		}
		return context != null
				&& context.layer() == ManagedBlockLayer.OUTSIDE
				&& allowsManagedBarrierPassthrough(context.caster(), entity);
	}

	/**
	 * Applies the same matching rule to a snapshot entry's exception list and flags.
	 */
	public static boolean allowsSnapshotPassthrough(BarrierControlEntrySnapshot barrier, Entity entity) {
		if (barrier == null || entity == null) {
			return false;
		}
		return isExceptionListed(
				barrier.exceptionEntries(),
				entity,
				barrier.exceptionBlacklist(),
				barrier.defaultPassthrough());
	}

	public static boolean allowsManagedBarrierPassthrough(LivingEntity caster, Entity entity) {
		if (caster == null || entity == null)
			return false;
		return allowsManagedBarrierPassthrough(caster.getPersistentData(), entity);
	}

	/**
	 * Accepts the definition-style keys or the caster's managed keys. Block entities carry the
	 * definition-style keys written by applyManagedBlockEntityData, and those are read first
	 * whenever they are present.
	 */
	private static boolean allowsManagedBarrierPassthrough(CompoundTag data, Entity entity) {
		if (data == null || entity == null) {
			return false;
		}
		List<String> entries = new ArrayList<>();
		// Tag type 9 means the Exceptions list exists; the elements are read as strings (type 8).
		ListTag exceptions = data.m_128437_(
				data.m_128425_("Exceptions", 9)
						? "Exceptions"
						: "jujutsucraft_aurelionite:managed_barrier_access_exceptions",
				8);
		for (int i = 0; i < exceptions.size(); i++) {
			entries.add(exceptions.m_128778_(i));
		}
		// Type 1 is a byte tag, which holds stored booleans.
		boolean blacklist = data.m_128425_("ExceptionBlacklist", 1)
				? data.m_128471_("ExceptionBlacklist")
				: data.m_128471_("jujutsucraft_aurelionite:managed_barrier_access_blacklist");
		boolean defaultPassthrough = data.m_128425_("DefaultPassthrough", 1)
				? data.m_128471_("DefaultPassthrough")
				: data.m_128471_("jujutsucraft_aurelionite:managed_barrier_access_default");
		return isExceptionListed(entries, entity, blacklist, defaultPassthrough);
	}

	/**
	 * Returns NONE for a missing, blank or unknown layer name instead of throwing.
	 */
	private static ManagedBlockLayer resolveStoredManagedLayer(CompoundTag data) {
		if (data == null) {
			return ManagedBlockLayer.NONE;
		}
		String storedLayer = data.m_128461_("jujutsucraft_aurelionite:managed_barrier_layer");
		if (storedLayer.isBlank()) {
			return ManagedBlockLayer.NONE;
		}
		try {
			return ManagedBlockLayer.valueOf(storedLayer);
		} catch (IllegalArgumentException ignored) {
			return ManagedBlockLayer.NONE;
		}
	}

	/**
	 * Only the root compound under ROOT_TAG is carried across; a source without it leaves the
	 * target untouched.
	 */
	public static void copyPersistentData(Entity source, Entity target) {
		if (source == null || target == null)
			return;
		CompoundTag sourceData = source.getPersistentData();
		if (!sourceData.m_128425_("KronosBarrierControl", 10))
			return;
		target.getPersistentData().m_128365_("KronosBarrierControl",
				sourceData.m_128469_("KronosBarrierControl").m_6426_());
	}

	/**
	 * Creates the root compound on first access, so every read through it also makes sure the
	 * structure exists.
	 */
	private static CompoundTag getRootData(Player player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128425_("KronosBarrierControl", 10)) {
			data.m_128365_("KronosBarrierControl", new CompoundTag());
		}
		return data.m_128469_("KronosBarrierControl");
	}

	/**
	 * Creates the Barriers list when it is missing; its elements are compounds (type 10).
	 */
	private static ListTag getBarrierList(Player player) {
		CompoundTag root = getRootData(player);
		if (!root.m_128425_("Barriers", 9)) {
			root.m_128365_("Barriers", new ListTag());
		}
		return root.m_128437_("Barriers", 10);
	}

	/**
	 * Creates the blueprint list when it is missing, so later additions land inside the
	 * definition.
	 */
	private static ListTag getInteriorBlueprint(CompoundTag barrier) {
		if (!barrier.m_128425_("InteriorBlocks", 9)) {
			barrier.m_128365_("InteriorBlocks", new ListTag());
		}
		return barrier.m_128437_("InteriorBlocks", 10);
	}

	/**
	 * Entries with a blank state are skipped, and the returned list cannot be modified.
	 */
	private static List<BarrierInteriorBlockData> getInteriorBlueprintData(CompoundTag barrier) {
		ListTag blueprint = getInteriorBlueprint(barrier);
		List<BarrierInteriorBlockData> result = new ArrayList<>(blueprint.size());
		for (int i = 0; i < blueprint.size(); i++) {
			CompoundTag tag = blueprint.m_128728_(i);
			String state = tag.m_128461_("state");
			if (state.isBlank()) {
				continue;
			}

			result.add(new BarrierInteriorBlockData(
					tag.m_128451_("x"),
					tag.m_128451_("y"),
					tag.m_128451_("z"),
					state));
		}
		return List.copyOf(result);
	}

	/**
	 * Checks a blueprint sent by the client and stores it. Every state must canonicalize strictly,
	 * offsets must be unique and must lie inside the editable interior at the barrier's current
	 * size, otherwise IllegalArgumentException is thrown before anything is written. Null entries
	 * and blank states are skipped, and a null list stores an empty blueprint. The shape layout is
	 * dropped because the interior feeds into it.
	 */
	private static void writeInteriorBlueprint(ServerLevel level, CompoundTag barrier,
			List<BarrierInteriorBlockData> entries) {
		ListTag blueprint = new ListTag();
		if (entries != null) {
			// The entry count limit is enforced before any per-entry work.
			BarrierInputPolicy.requireInteriorCount(entries.size());
			// The radii are computed once, so every entry is checked against the same size.
			double radius = Math.max(getBarrierRadius(barrier), 0.75);
			double heightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
			Set<Long> seenOffsets = new HashSet<>();
			for (BarrierInteriorBlockData entry : entries) {
				if (entry == null || entry.blockState() == null || entry.blockState().isBlank()) {
					continue;
				}
				String normalizedState = BarrierBlockStateService.canonicalizeStrict(level, entry.blockState());
				if (normalizedState == null) {
					throw new IllegalArgumentException("invalid barrier interior block state");
				}
				// Offsets are packed into one long, so the same x, y, z twice is caught.
				if (!seenOffsets.add(BlockPos.m_121882_(entry.offsetX(), entry.offsetY(), entry.offsetZ()))) {
					throw new IllegalArgumentException("duplicate barrier interior offset");
				}
				if (!isManagedInteriorVolumeRelative(entry.offsetX(), entry.offsetY(), entry.offsetZ(), radius,
						heightRadius)) {
					throw new IllegalArgumentException("barrier interior offset outside editable volume");
				}
				CompoundTag tag = new CompoundTag();
				tag.m_128405_("x", entry.offsetX());
				tag.m_128405_("y", entry.offsetY());
				tag.m_128405_("z", entry.offsetZ());
				tag.m_128359_("state", normalizedState);
				blueprint.add(tag);
			}
		}
		barrier.m_128365_("InteriorBlocks", blueprint);
		// Any stored layout was built from the previous blueprint and must be regenerated.
		clearBarrierShapeLayout(barrier);
	}

	private static boolean hasInteriorBlueprint(CompoundTag barrier) {
		return !getInteriorBlueprint(barrier).isEmpty();
	}

	private static void clearBarrierShapeLayout(CompoundTag barrier) {
		if (barrier == null)
			return;
		barrier.m_128473_("ShapeLayout");
		barrier.m_128473_("ShapeLayoutVersion");
	}

	/**
	 * Builds the relative offsets of every block the barrier will place, sorted by layoutBuildRank
	 * so the build runs from the top pole downward, and stores each entry with its rank. Curtains
	 * ignore the blueprint and use their own shell generator. A non-empty blueprint turns off
	 * shell-only for the layout, so that custom blocks get an interior to sit in.
	 */
	private static ListTag getOrCreateBarrierShapeLayout(CompoundTag barrier) {
		// Reuse the cached layout only when it was written by the current layout version.
		if (barrier.m_128425_("ShapeLayout", 9)
				&& barrier.m_128451_("ShapeLayoutVersion") == CURRENT_SHAPE_LAYOUT_VERSION) {
			return barrier.m_128437_("ShapeLayout", 10);
		}

		double baseRadius = Math.max(getBarrierRadius(barrier), 0.75);
		double baseHeightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
		int floorLevel = getFloorLevel(barrier);
		// Blueprint entries are indexed by packed offset; entries outside the current interior
		// volume are dropped rather than placed.
		Map<Long, String> interiorBlueprintByOffset = new HashMap<>();
		for (BarrierInteriorBlockData entry : getInteriorBlueprintData(barrier)) {
			if (entry.blockState() == null || entry.blockState().isBlank()) {
				continue;
			}
			if (!isManagedInteriorVolumeRelative(entry.offsetX(), entry.offsetY(), entry.offsetZ(), baseRadius,
					baseHeightRadius)) {
				continue;
			}
			interiorBlueprintByOffset.put(BlockPos.m_121882_(entry.offsetX(), entry.offsetY(), entry.offsetZ()),
					entry.blockState());
		}
		boolean curtain = isCurtain(barrier);
		if (curtain) {
			interiorBlueprintByOffset.clear();
		}
		boolean usesCustomInteriorLayout = !interiorBlueprintByOffset.isEmpty();
		boolean shellOnly = isShellOnly(barrier) && !usesCustomInteriorLayout;

		List<ManagedLayoutRecord> records = curtain
				? buildCurtainShellLayoutRecords(baseRadius, baseHeightRadius)
				: buildManagedLayoutRecords(baseRadius, baseHeightRadius, floorLevel, shellOnly, curtain,
						usesCustomInteriorLayout, interiorBlueprintByOffset);
		// On equal rank, lower layerBuildPriority values come first, then cells farther from the
		// center row, then lower y. The rank already includes a layer bias, so exact ties are
		// rare.
		records.sort(Comparator
				.comparingDouble((ManagedLayoutRecord entry) -> layoutBuildRank(entry.offsetX(), entry.offsetY(),
						entry.offsetZ(), baseRadius, baseHeightRadius, curtain, entry.layer()))
				.thenComparingInt(entry -> layerBuildPriority(entry.layer()))
				.thenComparingInt(entry -> -Math.abs(entry.offsetY()))
				.thenComparingInt(ManagedLayoutRecord::offsetY));

		ListTag layout = new ListTag();
		for (ManagedLayoutRecord entry : records) {
			CompoundTag tag = new CompoundTag();
			tag.m_128405_("x", entry.offsetX());
			tag.m_128405_("y", entry.offsetY());
			tag.m_128405_("z", entry.offsetZ());
			// The layer is saved as its ordinal and read back with ManagedBlockLayer.values().
			tag.m_128405_("layer", entry.layer().ordinal());
			// The rank is saved so that placeManagedLayoutUntilRank and getMaxLayoutRank can read
			// it without recomputing.
			tag.m_128347_("rank", layoutBuildRank(entry.offsetX(), entry.offsetY(), entry.offsetZ(), baseRadius,
					baseHeightRadius, curtain, entry.layer()));
			if (entry.blockState() != null && !entry.blockState().isBlank()) {
				tag.m_128359_("state", entry.blockState());
			}
			layout.add(tag);
		}
		barrier.m_128365_("ShapeLayout", layout);
		barrier.m_128405_("ShapeLayoutVersion", CURRENT_SHAPE_LAYOUT_VERSION);
		return layout;
	}

	/**
	 * Scans a box two blocks larger than each radius and keeps every offset that classifies into
	 * some layer. For example, radius 9 and height radius 9 give a 23 by 23 by 23 scan.
	 */
	private static List<ManagedLayoutRecord> buildManagedLayoutRecords(double radius, double heightRadius, int floorLevel,
			boolean shellOnly, boolean curtain, boolean usesCustomInteriorLayout,
			Map<Long, String> interiorBlueprintByOffset) {
		List<ManagedLayoutRecord> records = new ArrayList<>();
		int searchRadius = Mth.m_14165_(radius + 2.0);
		int verticalSearchRadius = Mth.m_14165_(heightRadius + 2.0);
		for (int x = -searchRadius; x <= searchRadius; ++x) {
			for (int y = -verticalSearchRadius; y <= verticalSearchRadius; ++y) {
				for (int z = -searchRadius; z <= searchRadius; ++z) {
					ManagedLayoutEntry entry = createManagedLayoutEntry(x, y, z, radius, heightRadius, floorLevel,
							shellOnly, curtain, usesCustomInteriorLayout, interiorBlueprintByOffset);
					if (entry == null || entry.layer() == ManagedBlockLayer.NONE) {
						continue;
					}
					records.add(new ManagedLayoutRecord(x, y, z, entry.layer(), entry.blockState()));
				}
			}
		}
		return records;
	}

	/**
	 * Generates only the one-block outer shell of a curtain, by solving each x, y column for its z
	 * range instead of classifying every cell. The y term is scaled by radius over height radius,
	 * so the ellipsoid is handled as a sphere of the horizontal radius. For example, with radius 9
	 * and height radius 9, at x = 0, y = 0 the outer bound allows z up to 8 and the inner bound
	 * starts at 8, so only z = 8 and z = -8 are added.
	 */
	private static List<ManagedLayoutRecord> buildCurtainShellLayoutRecords(double radius, double heightRadius) {
		List<ManagedLayoutRecord> records = new ArrayList<>();
		double radiusSq = radius * radius;
		double innerRadius = Math.max(radius - 1.0, 0.0);
		double innerRadiusSq = innerRadius * innerRadius;
		double heightScale = radius / Math.max(heightRadius, 0.0001);
		int searchRadius = Mth.m_14165_(radius + 1.0 + 1.0);
		int verticalSearchRadius = Mth.m_14165_(heightRadius + 1.0);

		for (int y = -verticalSearchRadius; y <= verticalSearchRadius; ++y) {
			double scaledY = (double) y * heightScale;
			double yTerm = scaledY * scaledY;
			// Whole rows beyond the scaled radius are skipped early.
			if (yTerm >= radiusSq) {
				continue;
			}
			for (int x = -searchRadius; x <= searchRadius; ++x) {
				double xyTerm = (double) x * x + yTerm;
				if (xyTerm >= radiusSq) {
					continue;
				}

				// Only the z range between the inner and outer ellipsoid surfaces forms the shell.
				double maxRemainder = radiusSq - xyTerm;
				// The tiny epsilon keeps cells that lie exactly on the outer surface out, matching
				// the strict less-than that classifyManagedSample uses.
				int maxZ = Mth.m_14107_(Math.sqrt(Math.max(maxRemainder - 1.0E-7, 0.0)));
				double minRemainder = innerRadiusSq - xyTerm;
				// When the column lies inside the inner surface's reach the shell starts at z 0,
				// as in the cells near the poles.
				int minPositiveZ = minRemainder <= 0.0 ? 0 : Mth.m_14165_(Math.sqrt(minRemainder));

				if (maxZ < minPositiveZ) {
					continue;
				}

				for (int z = minPositiveZ; z <= maxZ; ++z) {
					records.add(new ManagedLayoutRecord(x, y, z, ManagedBlockLayer.OUTSIDE, ""));
					// Mirrors to negative z, skipping zero so the middle cell is added only once.
					if (z != 0) {
						records.add(new ManagedLayoutRecord(x, y, -z, ManagedBlockLayer.OUTSIDE, ""));
					}
				}
			}
		}

		return records;
	}

	/**
	 * Orders the shape layout for the build animation once per caster and stores the result on the
	 * caster, so build and seal indices stay valid across ticks. Curtains sort by rank, then by
	 * distance from the build source. Empty barriers sort by distance from the source pulled onto
	 * the ellipsoid. Normal barriers use the shape layout as it is.
	 */
	private static ListTag getOrCreateManagedBuildLayout(LivingEntity caster, CompoundTag barrier, Vec3 center,
			Vec3 direction) {
		if (caster != null && caster.getPersistentData().m_128425_("jujutsucraft_aurelionite:managed_barrier_build_layout", 9)) {
			return caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_build_layout", 10);
		}

		ListTag layout = getOrCreateBarrierShapeLayout(barrier);
		ListTag generated;
		if (isCurtain(barrier)) {
			generated = buildCurtainStyleBuildLayout(layout, center, direction);
		} else if (isEmptyBarrier(barrier)) {
			double baseRadius = Math.max(getBarrierRadius(barrier), 0.75);
			double baseHeightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
			generated = buildNativeStyleEmptyBarrierLayout(layout, center, direction, baseRadius, baseHeightRadius);
		} else {
			generated = layout;
		}
		if (caster != null) {
			caster.getPersistentData().m_128365_("jujutsucraft_aurelionite:managed_barrier_build_layout", generated);
		}
		return generated;
	}

	/**
	 * Called when charging ends and when the barrier turns active, so a later build recomputes the
	 * ordering.
	 */
	private static void clearManagedBuildLayout(LivingEntity caster) {
		if (caster == null)
			return;
		caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_build_layout");
	}

	/**
	 * Chooses what goes at one relative offset. dy is the negated y offset, matching
	 * classifyManagedBlock, which measures origin minus position. The checks run in order: outer
	 * shell; nothing else for shell-only or curtain without a blueprint; inner shell and floor;
	 * then interior cells, where cells below the floor become underfloor fill, blueprint offsets
	 * become CUSTOM, and all others become CLEAR with the in_barrier block.
	 */
	private static ManagedLayoutEntry createManagedLayoutEntry(int offsetX, int offsetY, int offsetZ, double radius,
			double heightRadius, int floorLevel, boolean shellOnly, boolean curtain,
			boolean usesCustomInteriorLayout, Map<Long, String> interiorBlueprintByOffset) {
		double dy = -offsetY;
		ManagedBlockLayer layer = curtain
				? classifyManagedSample(offsetX, dy, offsetZ, radius, heightRadius, floorLevel, true, 1.0, 0.0)
				: classifyManagedSample(offsetX, dy, offsetZ, radius, heightRadius, floorLevel,
						shellOnly && !usesCustomInteriorLayout);
		if (layer == ManagedBlockLayer.OUTSIDE) {
			return new ManagedLayoutEntry(ManagedBlockLayer.OUTSIDE, "");
		}
		if ((shellOnly || curtain) && !usesCustomInteriorLayout) {
			return null;
		}
		if (layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR) {
			return new ManagedLayoutEntry(layer, "");
		}

		if (isManagedInteriorVolumeRelative(offsetX, dy, offsetZ, radius, heightRadius)) {
			int floorOffset = clampFloorLevel(floorLevel);
			// dy above the floor level means the cell lies below the floor, because dy is negated.
			// With floor level 0, every interior cell under the center row is filled.
			if (dy > floorOffset) {
				return new ManagedLayoutEntry(ManagedBlockLayer.UNDERFLOOR_FILL, "");
			}

			if (usesCustomInteriorLayout) {
				// The blueprint is keyed by the real y offset, not the negated dy.
				String blockState = interiorBlueprintByOffset.get(BlockPos.m_121882_(offsetX, offsetY, offsetZ));
				if (blockState != null && !blockState.isBlank()) {
					return new ManagedLayoutEntry(ManagedBlockLayer.CUSTOM, blockState);
				}
			}
			return new ManagedLayoutEntry(ManagedBlockLayer.CLEAR, "jujutsucraft:in_barrier");
		}

		// Cells outside both the shell and the interior volume get no entry.
		return null;
	}

	private static String getBuildModeBarrierId(Player player) {
		return getRootData(player).m_128461_("BuildModeBarrierId");
	}

	private static void setBuildModeBarrierId(Player player, String barrierId) {
		CompoundTag root = getRootData(player);
		if (barrierId == null || barrierId.isBlank()) {
			root.m_128473_("BuildModeBarrierId");
			return;
		}
		root.m_128359_("BuildModeBarrierId", barrierId);
	}

	private static ListTag getBuildPreviewBlocks(Player player) {
		CompoundTag root = getRootData(player);
		if (!root.m_128425_("BuildModePreviewBlocks", 9)) {
			root.m_128365_("BuildModePreviewBlocks", new ListTag());
		}
		return root.m_128437_("BuildModePreviewBlocks", 10);
	}

	/**
	 * Drops the three preview keys without touching the world; callers restore the blocks first.
	 */
	private static void clearBuildPreviewState(Player player) {
		CompoundTag root = getRootData(player);
		root.m_128473_("BuildModeBarrierId");
		root.m_128473_("BuildModeDimension");
		root.m_128473_("BuildModePreviewBlocks");
	}

	/**
	 * Build mode is active for a barrier only when the stored build-mode id equals its non-blank
	 * id.
	 */
	private static boolean isBuildModeActive(Player player, CompoundTag barrier) {
		return player != null
				&& barrier != null
				&& !barrier.m_128461_("Id").isBlank()
				&& barrier.m_128461_("Id").equals(getBuildModeBarrierId(player));
	}

	/**
	 * Runs on every player tick. It returns at once unless a preview key is present (type 8 for
	 * the strings, 9 for the list); in that case clearBuildPreview restores the world blocks and
	 * drops the keys.
	 */
	private static void cleanupLegacyBuildPreviewIfPresent(ServerPlayer player) {
		if (player == null) {
			return;
		}
		CompoundTag root = getRootData(player);
		if (!root.m_128425_("BuildModeBarrierId", 8)
				&& !root.m_128425_("BuildModeDimension", 8)
				&& !root.m_128425_("BuildModePreviewBlocks", 9)) {
			return;
		}

		clearBuildPreview(player);
	}

	private static double clamp(double value, double min, double max) {
		return Mth.m_14008_(value, min, max);
	}

	private static int clampOffset(int value) {
		return Mth.m_14045_(value, MIN_OFFSET, MAX_OFFSET);
	}

	private static int clampFloorLevel(int value) {
		return Mth.m_14045_(value, MIN_FLOOR_LEVEL, MAX_FLOOR_LEVEL);
	}

	/**
	 * Actions that use the amount argument; only these go through the finite check in
	 * handleAction.
	 */
	private static boolean usesNumericAmount(BarrierControlAction action) {
		return switch (action) {
			case ADJUST_DIAMETER,
					ADJUST_HEIGHT_SCALE,
					ADJUST_FLOOR_LEVEL,
					ADJUST_HARDNESS_TOTAL,
					ADJUST_HARDNESS_SHARE,
					ADJUST_OFFSET_X,
					ADJUST_OFFSET_Y,
					ADJUST_OFFSET_Z -> true;
			default -> false;
		};
	}

	/**
	 * Appends a new definition named after its 1-based position; with two existing definitions the
	 * new one is "Barrier 3". Nothing is added once MAX_BARRIERS are stored.
	 */
	private static void createDefinition(ServerPlayer player) {
		ListTag barriers = getBarrierList(player);
		if (barriers.size() >= MAX_BARRIERS) {
			return;
		}
		barriers.add(createBarrierDefinitionTag(player, nextBarrierName(barriers.size())));
	}

	/**
	 * Removes a definition by id. The live caster is collapsed first, because collapseBarrier
	 * finds it through the definition, and a hotkey binding to the deleted id is dropped.
	 */
	private static void deleteDefinition(ServerPlayer player, String barrierId) {
		ListTag barriers = getBarrierList(player);
		for (int index = 0; index < barriers.size(); ++index) {
			CompoundTag barrier = barriers.m_128728_(index);
			if (!barrierId.equals(barrier.m_128461_("Id"))) {
				continue;
			}
			if (isBuildModeActive(player, barrier)) {
				clearBuildPreview(player);
			}
			collapseBarrier(player, barrierId);
			// Removal happens only after the collapse call, which looks the definition up by id
			// again.
			barriers.remove(index);
			if (barrierId.equals(getHotkeyBarrierId(player))) {
				clearHotkeyBarrierBinding(player);
				resetHotkeyCancelHold(player, null);
			}
			return;
		}
	}

	/**
	 * A blank name keeps the current one (or "Barrier 1" when none is stored), and long names are
	 * cut to 32 characters.
	 */
	private static void renameDefinition(ServerPlayer player, String barrierId, String rawName) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		barrier.m_128359_("Name", sanitizeName(rawName, getBarrierName(barrier, 0)));
	}

	/**
	 * Stores one numeric field. Shape fields are frozen once the barrier has an anchor, and
	 * hardness fields are frozen while a caster is alive. Diameter is clamped to the mode's
	 * maximum and rounded, so 200 on a normal barrier becomes 88. Other keys take the caller's
	 * already clamped value. A shape change drops the cached layout before rebuildIfActive runs.
	 */
	private static void setNumericField(ServerPlayer player, String barrierId, String key, double value) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		// Size changes after placement would misalign the shell from its anchor, so they are
		// refused.
		if (isInitialized(barrier) && ("Diameter".equals(key) || "HeightScale".equals(key) || "FloorLevel".equals(key))) {
			return;
		}
		// Hardness is copied onto the caster at creation, so changing it here while a caster is
		// alive is refused.
		if (findActiveBarrierEntity(player, barrier) != null
			&& ("HardnessTotal".equals(key) || "HardnessInsideShare".equals(key))) {
			return;
		}
		if ("FloorLevel".equals(key)) {
			barrier.m_128405_(key, clampFloorLevel((int) Math.round(value)));
		} else if ("Diameter".equals(key)) {
			barrier.m_128347_(key, Math.round(clamp(value, MIN_DIAMETER, getMaxDiameter(barrier))));
		} else {
			barrier.m_128347_(key, value);
		}
		if ("Diameter".equals(key) || "HeightScale".equals(key) || "FloorLevel".equals(key)) {
			clearBarrierShapeLayout(barrier);
		}
		rebuildIfActive(player, barrier);
	}

	/**
	 * Offsets shift the target from resolveBarrierPlacementTarget, which is also the default
	 * teleport destination; they are stored even after placement.
	 */
	private static void setOffset(ServerPlayer player, String barrierId, String key, int value) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		barrier.m_128405_(key, value);
	}

	/**
	 * Flips a boolean field. ShellOnly additionally needs the advanced unlock and an unplaced
	 * definition. Access flags are pushed to a live caster and its blocks immediately.
	 */
	private static void toggleBoolean(ServerPlayer player, String barrierId, String key) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		if ("ShellOnly".equals(key) && !hasAdvancedBarrierUnlock(player)) {
			return;
		}
		if ("ShellOnly".equals(key) && isInitialized(barrier)) {
			return;
		}
		barrier.m_128379_(key, !barrier.m_128471_(key));
		if ("ShellOnly".equals(key)) {
			clearBarrierShapeLayout(barrier);
		}
		syncAccessSettingsIfActive(player, barrier);
	}

	/**
	 * Steps through the modes the player has unlocked, in the order NORMAL, EMPTY, CURTAIN,
	 * wrapping at the end. A current mode missing from the list is treated as index 0, so with
	 * NORMAL and CURTAIN available, EMPTY moves to CURTAIN. Placed definitions cannot change mode.
	 */
	private static void cycleBarrierMode(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null || isInitialized(barrier)) {
			return;
		}
		List<BarrierMode> availableModes = getAvailableBarrierModes(player);
		// With one mode or none there is nothing to cycle to.
		if (availableModes.size() <= 1) {
			return;
		}

		BarrierMode currentMode = getBarrierMode(barrier);
		int currentIndex = availableModes.indexOf(currentMode);
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		int nextIndex = (currentIndex + 1) % availableModes.size();
		setBarrierMode(barrier, availableModes.get(nextIndex));
		// Sanitizing after the switch enforces the limits of the new mode, such as zero offsets
		// for curtains.
		sanitizeBarrierDefinitionForUnlocks(player, barrier);
		clearBarrierShapeLayout(barrier);
	}

	/**
	 * A missing definition is not a curtain, because isCurtain accepts null.
	 */
	private static boolean isCurtainBarrier(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		return isCurtain(barrier);
	}

	private static double getMaxDiameter(CompoundTag barrier) {
		return isCurtain(barrier)
			? MAX_CURTAIN_DIAMETER
			: MAX_STANDARD_DIAMETER;
	}

	/**
	 * Same maximum as getMaxDiameter, but read from the caster's stored outer block.
	 */
	private static double getMaxManagedDiameter(LivingEntity caster) {
		return isCurtainManagedBarrier(caster)
			? MAX_CURTAIN_DIAMETER
			: MAX_STANDARD_DIAMETER;
	}

	/**
	 * A caster counts as a curtain when its stored outer block is the curtain block, which
	 * refreshCasterValues writes for curtain definitions.
	 */
	private static boolean isCurtainManagedBarrier(LivingEntity caster) {
		return caster != null
			&& "jujutsucraft_aurelionite:curtain_barrier".equals(caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_outside"));
	}

	/**
	 * Modes are listed in unlock order; with no unlock at all, NORMAL is still offered.
	 */
	private static List<BarrierMode> getAvailableBarrierModes(ServerPlayer player) {
		List<BarrierMode> modes = new ArrayList<>();
		if (hasSimpleBarrierUnlock(player)) {
			modes.add(BarrierMode.NORMAL);
		}
		if (hasAdvancedBarrierUnlock(player)) {
			modes.add(BarrierMode.EMPTY);
		}
		if (hasVeilsUnlock(player)) {
			modes.add(BarrierMode.CURTAIN);
		}
		if (modes.isEmpty()) {
			modes.add(BarrierMode.NORMAL);
		}
		return modes;
	}

	/**
	 * Toggling the bound barrier unbinds it; toggling another barrier moves the binding there.
	 * Either way any cancel hold in progress is reset.
	 */
	private static void toggleHotkeyBinding(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		if (barrierId.equals(getHotkeyBarrierId(player))) {
			clearHotkeyBarrierBinding(player);
			resetHotkeyCancelHold(player, null);
			return;
		}
		setHotkeyBarrierId(player, barrierId);
		resetHotkeyCancelHold(player, null);
	}

	/**
	 * Enters or leaves build preview for a placed, non-shell-only barrier with no live caster. Any
	 * other preview is undone first, so a player has at most one preview at a time.
	 */
	private static void toggleBuildMode(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null || !isInitialized(barrier) || isShellOnly(barrier) || findActiveBarrierEntity(player, barrier) != null) {
			return;
		}
		if (isBuildModeActive(player, barrier)) {
			clearBuildPreview(player);
			return;
		}
		clearBuildPreview(player);
		enterBuildPreview(player, barrier);
	}

	/**
	 * Empties the blueprint of a definition whose caster is not alive and drops the layout built
	 * from it.
	 */
	private static void clearInterior(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null || findActiveBarrierEntity(player, barrier) != null) {
			return;
		}
		barrier.m_128365_("InteriorBlocks", new ListTag());
		clearBarrierShapeLayout(barrier);
	}

	/**
	 * Re-enters the preview from scratch so that the markers match the current blueprint.
	 */
	private static void rebuildBuildPreview(ServerPlayer player, CompoundTag barrier) {
		if (player == null || barrier == null || !isBuildModeActive(player, barrier)) {
			return;
		}
		clearBuildPreview(player);
		enterBuildPreview(player, barrier);
	}

	/**
	 * Records which barrier and dimension the preview belongs to, then runs three passes: shell
	 * markers, clear markers for interior cells without a blueprint block, and phantom markers for
	 * blueprint cells. The shell pass runs first so the later passes find its entries and leave
	 * those positions alone.
	 */
	private static void enterBuildPreview(ServerPlayer player, CompoundTag barrier) {
		if (player == null || barrier == null || !isInitialized(barrier)) {
			return;
		}
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		Vec3 center = resolveBarrierCenter(player, barrier);
		setBuildModeBarrierId(player, barrier.m_128461_("Id"));
		getRootData(player).m_128359_("BuildModeDimension", level.m_46472_().m_135782_().toString());

		// The list is emptied before refilling; clearBuildPreview must already have restored the
		// world.
		ListTag previewBlocks = getBuildPreviewBlocks(player);
		previewBlocks.clear();
		buildPreviewShell(level, player, barrier, center, previewBlocks);
		buildPreviewEmptyInterior(level, player, barrier, center, previewBlocks);
		buildPreviewInterior(level, player, barrier, center, previewBlocks);
	}

	/**
	 * Restores every block the preview replaced, in the dimension where the preview was made.
	 * Entries are split by whether the old block is fragile; stable blocks go back bottom-up first
	 * so fragile ones find their support, and fragile ones are retried for up to four passes
	 * before the remainder is forced back. The state keys are dropped even when the level cannot
	 * be resolved.
	 */
	private static void clearBuildPreview(ServerPlayer player) {
		if (player == null) {
			return;
		}
		ListTag previewBlocks = getBuildPreviewBlocks(player);
		if (previewBlocks.isEmpty()) {
			clearBuildPreviewState(player);
			return;
		}
		ServerLevel level = resolveBuildPreviewLevel(player);
		if (level == null) {
			clearBuildPreviewState(player);
			return;
		}
		List<CompoundTag> stableEntries = new ArrayList<>();
		List<CompoundTag> fragileEntries = new ArrayList<>();
		for (int index = 0; index < previewBlocks.size(); ++index) {
			CompoundTag entry = previewBlocks.m_128728_(index);
			if (BarrierTerrainRestoreService.isFragileRestoreState(entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"))) {
				fragileEntries.add(entry);
			} else {
				stableEntries.add(entry);
			}
		}
		// Sorting by y puts supporting blocks back before the blocks resting on them.
		stableEntries.sort(Comparator.comparingInt(candidate -> candidate.m_128451_("y")));
		fragileEntries.sort(Comparator.comparingInt(candidate -> candidate.m_128451_("y")));
		restorePreviewEntries(level, stableEntries);
		// Fragile blocks wait for their support; retry a few passes before forcing the rest back.
		for (int pass = 0; pass < 4 && !fragileEntries.isEmpty(); ++pass) {
			List<CompoundTag> remaining = new ArrayList<>();
			for (CompoundTag entry : fragileEntries) {
				BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
				if (!shouldRestorePreviewBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_placed_block"))) {
					continue;
				}
				if (BarrierTerrainRestoreService.shouldDelayFragileRestore(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"))) {
					remaining.add(entry);
					continue;
				}
				restoreTrackedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"));
			}
			fragileEntries = remaining;
		}
		// Whatever fragile entries are still delayed after the passes are restored without
		// waiting.
		restorePreviewEntries(level, fragileEntries);
		clearBuildPreviewState(player);
	}

	private static void restorePreviewEntries(ServerLevel level, List<CompoundTag> entries) {
		for (CompoundTag entry : entries) {
			BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
			if (!shouldRestorePreviewBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_placed_block"))) {
				continue;
			}
			restoreTrackedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"));
		}
	}

	/**
	 * Restores only if the position still shows what the preview placed, or something that counts
	 * as empty: air, in_barrier, a barrier block or a domain hole. A block placed there by
	 * anything else since is left in place.
	 */
	private static boolean shouldRestorePreviewBlock(ServerLevel level, BlockPos pos, String placedBlock) {
		String currentBlock = stateToBlockString(level.m_8055_(pos));
		if (currentBlock.equals(placedBlock)) {
			return true;
		}

		if ("minecraft:air".equals(currentBlock) || "jujutsucraft:in_barrier".equals(currentBlock)) {
			return true;
		}

		return DomainBarrierUtil.isBarrier(level, pos)
			|| DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
	}

	/**
	 * Falls back to the player's current level when no dimension is stored, the stored id does not
	 * parse, or that level is not loaded.
	 */
	private static ServerLevel resolveBuildPreviewLevel(ServerPlayer player) {
		if (player == null || player.f_8924_ == null) {
			return null;
		}
		String dimensionId = getRootData(player).m_128461_("BuildModeDimension");
		if (dimensionId.isBlank()) {
			return player.m_284548_();
		}
		try {
			ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimensionId));
			ServerLevel level = player.f_8924_.m_129880_(dimensionKey);
			return level == null ? player.m_284548_() : level;
		} catch (IllegalArgumentException ignored) {
			return player.m_284548_();
		}
	}

	/**
	 * Turns a right click on a preview block, made with a block item, into a blueprint entry. The
	 * state the item would place in that context is recorded, or its default state when there is
	 * none, and the click is cancelled so no real block is placed. Only editable interior cells
	 * qualify.
	 */
	private static boolean handleBuildModePlace(ServerPlayer player, PlayerInteractEvent.RightClickBlock event) {
		CompoundTag barrier = findBarrierTag(player, getBuildModeBarrierId(player));
		if (barrier == null || !isInitialized(barrier) || findActiveBarrierEntity(player, barrier) != null) {
			return false;
		}
		// Clicks on anything other than a preview block are left to normal handling.
		if (!player.m_9236_().m_8055_(event.getPos()).m_60713_(AurolithBlocks.BARRIER_BUILD_PREVIEW.get())) {
			return false;
		}
		ItemStack stack = event.getItemStack();
		if (!(stack.m_41720_() instanceof BlockItem blockItem)) {
			return false;
		}
		UseOnContext useContext = new UseOnContext(player, event.getHand(), event.getHitVec());
		BlockPlaceContext placeContext = new BlockPlaceContext(useContext);
		BlockPos targetPos = event.getPos();
		Vec3 center = resolveBarrierCenter(player, barrier);
		if (!isValidBuildInteriorPosition(center, barrier, targetPos)) {
			return false;
		}
		BlockState placementState = blockItem.m_40614_().m_5573_(placeContext);
		String blockState = stateToBlockString(placementState == null ? blockItem.m_40614_().m_49966_() : placementState);
		if (blockState.isBlank()) {
			return false;
		}
		// The blueprint entry is stored before the marker updates, so the marker reflects the
		// saved state.
		upsertInteriorBlueprintEntry(barrier, center, targetPos, blockState);
		placeOrUpdatePreviewInteriorPhantomBlock(player.m_284548_(), player, barrier, targetPos, blockState);
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		return true;
	}

	/**
	 * Returns true when the click hit a preview marker and should be consumed. Shell and clear
	 * markers are protected; only phantom markers remove their blueprint entry and revert to a
	 * clear marker.
	 */
	private static boolean handleBuildModeRemove(ServerPlayer player, BlockPos pos) {
		CompoundTag barrier = findBarrierTag(player, getBuildModeBarrierId(player));
		if (barrier == null || pos == null) {
			return false;
		}
		CompoundTag previewEntry = findPreviewBlockEntry(getBuildPreviewBlocks(player), pos);
		if (previewEntry == null) {
			return false;
		}
		// Non-phantom markers still consume the click, so the preview structure cannot be broken.
		if (!"phantom".equals(previewEntry.m_128461_("jujutsucraft_aurelionite:build_preview_kind"))) {
			return true;
		}
		Vec3 center = resolveBarrierCenter(player, barrier);
		if (!removeInteriorBlueprintEntry(barrier, center, pos)) {
			return false;
		}
		placeOrUpdatePreviewInteriorClear(player.m_284548_(), player, barrier, pos);
		return true;
	}

	/**
	 * Adds a player: entry with the player's own UUID; addException ignores duplicates.
	 */
	private static void addSelfException(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		addException(barrier, "player:" + player.m_20148_());
		syncAccessSettingsIfActive(player, barrier);
	}

	/**
	 * Adds the entity the player is aiming at, as a player: or type: entry; nothing happens when
	 * no target is found.
	 */
	private static void addTargetException(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		String targetEntry = resolveTargetExceptionEntry(player);
		if (targetEntry != null) {
			addException(barrier, targetEntry);
			syncAccessSettingsIfActive(player, barrier);
		}
	}

	/**
	 * Adds a whole-group entry such as group:mob after checking it is non-blank.
	 */
	private static void addGroupException(ServerPlayer player, String barrierId, String groupEntry) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		if (groupEntry == null || groupEntry.isBlank()) {
			return;
		}
		addException(barrier, groupEntry);
		syncAccessSettingsIfActive(player, barrier);
	}

	/**
	 * Removes by list index, matching the order of the labels in the snapshot.
	 */
	private static void removeException(ServerPlayer player, String barrierId, int index) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		ListTag exceptions = getExceptions(barrier);
		if (index < 0 || index >= exceptions.size()) {
			return;
		}
		exceptions.remove(index);
		syncAccessSettingsIfActive(player, barrier);
	}

	/**
	 * Linear search by id. For server players every successful lookup also sanitizes the found
	 * definition, so callers always see values consistent with the current unlocks.
	 */
	private static CompoundTag findBarrierTag(Player player, String barrierId) {
		if (barrierId == null || barrierId.isBlank()) {
			return null;
		}
		ListTag barriers = getBarrierList(player);
		for (int index = 0; index < barriers.size(); ++index) {
			CompoundTag barrier = barriers.m_128728_(index);
			if (barrierId.equals(barrier.m_128461_("Id"))) {
				if (player instanceof ServerPlayer serverPlayer) {
					sanitizeBarrierDefinitionForUnlocks(serverPlayer, barrier);
				}
				return barrier;
			}
		}
		return null;
	}

	/**
	 * The limit covers managed and generic barriers together.
	 */
	private static int countOwnedActiveBarrierCasters(ServerPlayer player) {
		return countOwnedManagedBarrierCasters(player)
			+ GenericBarrierService.countOwnedGenericBarrierCasters(player);
	}

	/**
	 * Counts live casters in any phase from 1 to 6 whose stored owner is this player, across all
	 * loaded levels.
	 */
	private static int countOwnedManagedBarrierCasters(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) {
			return 0;
		}
		String ownerId = player.m_20148_().toString();
		int count = 0;
		for (ServerLevel level : player.m_20194_().m_129785_()) {
			for (Entity entity : level.m_8583_()) {
				if (!(entity instanceof LivingEntity caster)) {
					continue;
				}
				if (!caster.m_19880_().contains("aurolith_managed_barrier_caster")) {
					continue;
				}
				if (!ownerId.equals(caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner"))) {
					continue;
				}
				if (!isCountedManagedBarrierPhase(caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase"))) {
					continue;
				}
				++count;
			}
		}
		return count;
	}

	// Phases 1 through 6 count as a live barrier.
	private static boolean isCountedManagedBarrierPhase(int phase) {
		// Phase 0, for a caster that was never set up, is excluded.
		return phase == MANAGED_PHASE_CHARGING
			|| phase == MANAGED_PHASE_BUILDING
			|| phase == MANAGED_PHASE_SEALING
			|| phase == MANAGED_PHASE_ACTIVE
			|| phase == MANAGED_PHASE_BREAKING
			|| phase == MANAGED_PHASE_COLLAPSING;
	}

	private static String getHotkeyBarrierId(Player player) {
		if (player == null) {
			return "";
		}
		return getRootData(player).m_128461_("HotkeyBarrierId");
	}

	/**
	 * A blank or null id removes the key instead of storing an empty string.
	 */
	private static void setHotkeyBarrierId(Player player, String barrierId) {
		if (player == null) {
			return;
		}
		CompoundTag rootData = getRootData(player);
		if (barrierId == null || barrierId.isBlank()) {
			rootData.m_128473_("HotkeyBarrierId");
			return;
		}
		rootData.m_128359_("HotkeyBarrierId", barrierId);
	}

	private static void clearHotkeyBarrierBinding(Player player) {
		setHotkeyBarrierId(player, "");
	}

	/**
	 * Returns the bound id only while its definition still exists; a stale binding is cleared as a
	 * side effect.
	 */
	private static String getValidatedHotkeyBarrierId(Player player) {
		String barrierId = getHotkeyBarrierId(player);
		if (barrierId.isBlank()) {
			return "";
		}
		if (findBarrierTag(player, barrierId) != null) {
			return barrierId;
		}
		clearHotkeyBarrierBinding(player);
		return "";
	}

	private static boolean isBarrierActive(ServerPlayer player, CompoundTag barrier) {
		return findActiveBarrierEntity(player, barrier) != null;
	}

	/**
	 * Coordinates are formatted with no decimals, for example "x 12  y 64  z -3". Locale.ROOT
	 * keeps the output independent of the server locale.
	 */
	private static String buildPositionLabel(ServerPlayer player, CompoundTag barrier) {
		Vec3 center = getDisplayedBarrierCenter(player, barrier);
		return String.format(Locale.ROOT, "x %.0f  y %.0f  z %.0f", center.f_82479_, center.f_82480_, center.f_82481_);
	}

	private static String buildTargetPositionLabel(ServerPlayer player, CompoundTag barrier) {
		Vec3 target = resolveBarrierPlacementTarget(player, barrier);
		return String.format(Locale.ROOT, "x %.0f  y %.0f  z %.0f", target.f_82479_, target.f_82480_, target.f_82481_);
	}

	/**
	 * Builds readable labels in list order. Player UUIDs are cut to their first 8 characters, type
	 * entries show the registry id, and unrecognized strings are shown as stored.
	 */
	private static List<String> buildExceptionLabels(CompoundTag barrier) {
		List<String> labels = new ArrayList<>();
		ListTag exceptions = getExceptions(barrier);
		for (int i = 0; i < exceptions.size(); ++i) {
			String value = exceptions.m_128778_(i);
			if ("group:player".equals(value)) {
				labels.add("All Players");
			} else if ("group:mob".equals(value)) {
				labels.add("All Mobs");
			} else if ("group:entity".equals(value)) {
				labels.add("All Entities");
			} else if (value.startsWith("player:")) {
				labels.add("Player " + value.substring("player:".length(), Math.min(value.length(), "player:".length() + 8)));
			} else if (value.startsWith("type:")) {
				labels.add("Type " + value.substring("type:".length()));
			} else {
				labels.add(value);
			}
		}
		return labels;
	}

	/**
	 * Raw entry strings, in the same order as the labels, so an index from the panel refers to the
	 * same exception.
	 */
	private static List<String> buildExceptionEntries(CompoundTag barrier) {
		List<String> entries = new ArrayList<>();
		ListTag exceptions = getExceptions(barrier);
		for (int i = 0; i < exceptions.size(); ++i) {
			entries.add(exceptions.m_128778_(i));
		}
		return entries;
	}

	// Tag type 9 is a list, 8 a string.
	private static ListTag getExceptions(CompoundTag barrier) {
		if (!barrier.m_128425_("Exceptions", 9)) {
			barrier.m_128365_("Exceptions", new ListTag());
		}
		return barrier.m_128437_("Exceptions", 8);
	}

    /**
     * Effects are a string list created on demand, like the exceptions.
     */
    private static ListTag getEffects(CompoundTag barrier) {
        if (!barrier.m_128425_("Effects", 9)) barrier.m_128365_("Effects", new ListTag());
        return barrier.m_128437_("Effects", 8);
    }

    /**
     * Blank signatures and exact duplicates are ignored, so each entry appears at most once.
     */
    private static void addException(CompoundTag barrier, String signature) {
        if (signature == null || signature.isBlank()) {
            return;
        }
        ListTag exceptions = getExceptions(barrier);
        for (int i = 0; i < exceptions.size(); i++) {
            if (signature.equals(exceptions.m_128778_(i))) {
                return;
            }
        }
        exceptions.add(StringTag.m_129297_(signature));
    }

    /**
     * Each definition gets a random UUID string as its id, which links it to its caster and its
     * hotkey binding.
     */
    private static CompoundTag createBarrierDefinitionTag(Player player, String name) {
        CompoundTag barrier = new CompoundTag();
        barrier.m_128359_("Id", UUID.randomUUID().toString());
        barrier.m_128359_("Name", name);
        applyDefaultConfig(barrier, player);
        return barrier;
    }

    /**
     * Players with veils but not simple barriers start in CURTAIN mode, everyone else in NORMAL.
     * The rest are defaults, and a server player's definition is then sanitized against the
     * unlocks.
     */
    private static void applyDefaultConfig(CompoundTag tag, Player player) {
        if (player instanceof ServerPlayer serverPlayer && !hasSimpleBarrierUnlock(serverPlayer) && hasVeilsUnlock(serverPlayer)) {
            setBarrierMode(tag, BarrierMode.CURTAIN);
        } else {
            setBarrierMode(tag, BarrierMode.NORMAL);
        }
        // The default diameter follows the world's domain expansion radius.
        tag.m_128347_("Diameter", getDefaultDiameter(player.m_9236_()));
        tag.m_128347_("HeightScale", DEFAULT_HEIGHT_SCALE);
        tag.m_128405_("FloorLevel", DEFAULT_FLOOR_LEVEL);
        tag.m_128347_("HardnessTotal", DEFAULT_HARDNESS_TOTAL);
        tag.m_128347_("HardnessInsideShare", 0.5D);
        tag.m_128405_("OffsetRight", 0);
        tag.m_128405_("OffsetUp", 0);
        tag.m_128405_("OffsetForward", 0);
        tag.m_128379_("DefaultPassthrough", false);
        tag.m_128379_("ExceptionBlacklist", false);
        tag.m_128379_("Initialized", false);
        tag.m_128365_("Exceptions", new ListTag());
        tag.m_128365_("Effects", new ListTag());
        tag.m_128365_("InteriorBlocks", new ListTag());
        if (player instanceof ServerPlayer serverPlayer) {
            sanitizeBarrierDefinitionForUnlocks(serverPlayer, tag);
        }
    }

    /**
     * Copies every configuration field from one definition to another, as deep lists, and removes
     * the target's cached layout because the shape may differ.
     */
    private static void copyConfigFields(CompoundTag source, CompoundTag target) {
        clearBarrierShapeLayout(target);
        setBarrierMode(target, getBarrierMode(source));
        target.m_128347_("Diameter", getDiameter(source));
        target.m_128347_("HeightScale", getHeightScale(source));
        target.m_128405_("FloorLevel", getFloorLevel(source));
        target.m_128347_("HardnessTotal", getHardnessTotal(source));
        target.m_128347_("HardnessInsideShare", getHardnessInsideShare(source));
        target.m_128405_("OffsetRight", getOffsetRight(source));
        target.m_128405_("OffsetUp", getOffsetUp(source));
        target.m_128405_("OffsetForward", getOffsetForward(source));
        target.m_128379_("DefaultPassthrough", source.m_128471_("DefaultPassthrough"));
        target.m_128379_("ExceptionBlacklist", source.m_128471_("ExceptionBlacklist"));
        target.m_128365_("Exceptions", getExceptions(source).m_6426_());
        target.m_128365_("Effects", getEffects(source).m_6426_());
        target.m_128365_("InteriorBlocks", getInteriorBlueprint(source).m_6426_());
    }

    /**
     * Fills a candidate derived from the target and merges it into the target only at the very
     * end, so an IllegalArgumentException from writeInteriorBlueprint stops before the merge. The
     * preset's curtain flag wins; otherwise shellOnly maps to NORMAL and its absence to EMPTY.
     */
    private static void applyPresetData(ServerLevel level, CompoundTag target, BarrierControlPresetData preset) {
        CompoundTag candidate = target.m_6426_();
        clearBarrierShapeLayout(candidate);
        setBarrierMode(candidate, preset.curtain() ? BarrierMode.CURTAIN : (preset.shellOnly() ? BarrierMode.NORMAL : BarrierMode.EMPTY));
        // Curtain mode is set on the candidate first, so getMaxDiameter already allows the curtain
        // maximum here.
        candidate.m_128347_("Diameter", Math.round(clamp(preset.diameter(), MIN_DIAMETER, getMaxDiameter(candidate))));
        candidate.m_128347_("HeightScale", clamp(preset.heightScale(), MIN_HEIGHT_SCALE, MAX_HEIGHT_SCALE));
        candidate.m_128405_("FloorLevel", clampFloorLevel(preset.floorLevel()));
        candidate.m_128347_("HardnessTotal", clamp(preset.hardnessTotal(), MIN_HARDNESS_TOTAL, MAX_HARDNESS_TOTAL));
        candidate.m_128347_("HardnessInsideShare", clamp(preset.hardnessInsideShare(), MIN_HARDNESS_SHARE, MAX_HARDNESS_SHARE));
        candidate.m_128405_("OffsetRight", clampOffset(preset.offsetX()));
        candidate.m_128405_("OffsetUp", clampOffset(preset.offsetY()));
        candidate.m_128405_("OffsetForward", clampOffset(preset.offsetZ()));
        candidate.m_128379_("DefaultPassthrough", preset.defaultPassthrough());
        candidate.m_128379_("ExceptionBlacklist", preset.exceptionBlacklist());
        // Blank exception strings from the preset are skipped.
        ListTag exceptions = new ListTag();
        for (String entry : preset.exceptionEntries()) {
            if (entry != null && !entry.isBlank()) {
                exceptions.add(StringTag.m_129297_(entry));
            }
        }
        candidate.m_128365_("Exceptions", exceptions);
        writeInteriorBlueprint(level, candidate, preset.interiorBlocks());
        target.m_128391_(candidate);
    }

    /**
     * Each unlock is a skill tree node with a level above zero; a null player has none.
     */
    private static boolean hasSimpleBarrierUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER) > 0;
    }

    private static boolean hasVeilsUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.VEILS) > 0;
    }

    private static boolean hasAdvancedBarrierUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES) > 0;
    }

    private static boolean hasMasterBarrierUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.MASTER_OF_BARRIERS) > 0;
    }

    /**
     * Makes a definition consistent with the player's current unlocks, writing the changes back.
     * Any change that affects the shape drops the cached layout. findBarrierTag, buildSnapshot and
     * the creation paths all call it, so a definition saved under earlier unlocks is brought into
     * line on first use.
     */
    private static void sanitizeBarrierDefinitionForUnlocks(ServerPlayer player, CompoundTag barrier) {
        if (player == null || barrier == null) {
            return;
        }
        // Veils without simple barriers forces curtain mode; losing veils turns a curtain back
        // into NORMAL.
        if (!hasSimpleBarrierUnlock(player) && hasVeilsUnlock(player) && getBarrierMode(barrier) != BarrierMode.CURTAIN) {
            setBarrierMode(barrier, BarrierMode.CURTAIN);
            clearBarrierShapeLayout(barrier);
        } else if (!hasVeilsUnlock(player) && isCurtain(barrier)) {
            setBarrierMode(barrier, BarrierMode.NORMAL);
            clearBarrierShapeLayout(barrier);
        }
        boolean changedShape = false;
        // Without the advanced unlock, non-curtain barriers fall back to NORMAL at the world's
        // default size with height scale 1, and lose their passthrough settings and exceptions.
        if (!hasAdvancedBarrierUnlock(player)) {
            if (!isCurtain(barrier) && !isShellOnly(barrier)) {
                setBarrierMode(barrier, BarrierMode.NORMAL);
                changedShape = true;
            }
            if (!isCurtain(barrier)) {
                double defaultDiameter = getDefaultDiameter(player.m_9236_());
                // A tolerance of 0.0001 keeps floating-point noise from counting as a change.
                if (Math.abs(getDiameter(barrier) - defaultDiameter) > 0.0001D) {
                    barrier.m_128347_("Diameter", defaultDiameter);
                    changedShape = true;
                }
                if (Math.abs(getHeightScale(barrier) - 1.0D) > 0.0001D) {
                    barrier.m_128347_("HeightScale", 1.0D);
                    changedShape = true;
                }
                if (barrier.m_128471_("DefaultPassthrough")) {
                    barrier.m_128379_("DefaultPassthrough", false);
                }
                if (barrier.m_128471_("ExceptionBlacklist")) {
                    barrier.m_128379_("ExceptionBlacklist", false);
                }
                if (!getExceptions(barrier).isEmpty()) {
                    barrier.m_128365_("Exceptions", new ListTag());
                }
            }
        }
        // Curtains always keep ShellOnly set, sit on the anchor with no offsets, are capped at the
        // curtain diameter and have no interior blueprint.
        if (isCurtain(barrier)) {
            if (!isShellOnly(barrier)) {
                setBarrierMode(barrier, BarrierMode.CURTAIN);
                changedShape = true;
            }
            if (barrier.m_128451_("OffsetRight") != 0) {
                barrier.m_128405_("OffsetRight", 0);
            }
            if (barrier.m_128451_("OffsetUp") != 0) {
                barrier.m_128405_("OffsetUp", 0);
            }
            if (barrier.m_128451_("OffsetForward") != 0) {
                barrier.m_128405_("OffsetForward", 0);
            }
            // The diameter is clamped and rounded; for example 180 becomes 176.
            double clampedCurtainDiameter = Math.round(clamp(getDiameter(barrier), MIN_DIAMETER, MAX_CURTAIN_DIAMETER));
            if (Math.abs(barrier.m_128459_("Diameter") - clampedCurtainDiameter) > 0.0001D) {
                barrier.m_128347_("Diameter", clampedCurtainDiameter);
                changedShape = true;
            }
            if (!getInteriorBlueprint(barrier).isEmpty()) {
                barrier.m_128365_("InteriorBlocks", new ListTag());
                changedShape = true;
            }
        }
        if (changedShape) {
            clearBarrierShapeLayout(barrier);
        }
    }

    /**
     * Names are 1-based, so index 0 gives "Barrier 1".
     */
    private static String nextBarrierName(int index) {
        return "Barrier " + (index + 1);
    }

    /**
     * A blank stored name shows the positional fallback instead.
     */
    private static String getBarrierName(CompoundTag barrier, int fallbackIndex) {
        String name = barrier.m_128461_("Name");
        return name.isBlank() ? nextBarrierName(fallbackIndex) : name;
    }

    /**
     * Trims first, so a name of only spaces counts as blank.
     */
    private static String sanitizeName(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return fallback;
        return trimmed.substring(0, Math.min(trimmed.length(), 32));
    }

    /**
     * A missing diameter reads as 18. The value is clamped to 12..88, or 12..176 for curtains, and
     * rounded, so 17.6 gives 18.
     */
    private static double getDiameter(CompoundTag barrier) {
        double diameter = barrier.m_128425_("Diameter", 6) ? barrier.m_128459_("Diameter") : DEFAULT_DIAMETER;
        return Math.round(clamp(diameter, MIN_DIAMETER, getMaxDiameter(barrier)));
    }

    private static boolean isShellOnly(CompoundTag barrier) {
        return barrier != null && barrier.m_128471_("ShellOnly");
    }

    private static boolean isCurtain(CompoundTag barrier) {
        return barrier != null && barrier.m_128471_("Curtain");
    }

    /**
     * The Curtain flag wins; otherwise ShellOnly set means NORMAL and unset means EMPTY.
     */
    private static BarrierMode getBarrierMode(CompoundTag barrier) {
        if (isCurtain(barrier)) return BarrierMode.CURTAIN;
        return isShellOnly(barrier) ? BarrierMode.NORMAL : BarrierMode.EMPTY;
    }

    /**
     * Writes both flags for every mode, so switching never leaves a stale flag behind.
     */
    private static void setBarrierMode(CompoundTag barrier, BarrierMode mode) {
        if (barrier == null || mode == null) return;
        barrier.m_128379_("ShellOnly", mode != BarrierMode.EMPTY);
        barrier.m_128379_("Curtain", mode == BarrierMode.CURTAIN);
    }

    /**
     * Twice the world's domain expansion radius, clamped to 12..88 and rounded; a radius of 16
     * gives 32.
     */
    private static double getDefaultDiameter(LevelAccessor level) {
        return Math.round(clamp(JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius * 2.0D, MIN_DIAMETER, MAX_STANDARD_DIAMETER));
    }

    /**
     * A missing height scale reads as 1, and stored values are clamped to 0.6..2.4.
     */
    private static double getHeightScale(CompoundTag barrier) {
        return clamp(barrier.m_128425_("HeightScale", 6) ? barrier.m_128459_("HeightScale") : DEFAULT_HEIGHT_SCALE, MIN_HEIGHT_SCALE, MAX_HEIGHT_SCALE);
    }

    private static int getFloorLevel(CompoundTag barrier) {
        return 0;
    }

    /**
     * Scales cost with area times height relative to the default size. For example, diameter 36
     * against a default of 18 with height scale 1.5 gives 2 * 2 * 1.5 = 6. The result never drops
     * below 0.05.
     */
    private static double getBarrierCostMultiplier(LevelAccessor level, CompoundTag barrier) {
        double diameterScale = getDiameter(barrier) / Math.max(getDefaultDiameter(level), 0.0001D);
        double heightScale = getHeightScale(barrier) / 1.0D;
        return Math.max(diameterScale * diameterScale * heightScale, 0.05D);
    }

    /**
     * Multiplies the size, block HP, passthrough, exception and curtain factors, with a floor of
     * 0.005. For example, a size factor of 6 and HP factor of 1 with default passthrough on gives
     * 0.6; as a curtain the same barrier would give 0.06.
     */
    private static double getBarrierUpkeepMultiplier(ServerPlayer player, CompoundTag barrier) {
        double sizeFactor = getBarrierCostMultiplier(player.m_9236_(), barrier);
        double hpFactor = getBarrierHpUpkeepFactor(player, barrier);
        double passthroughFactor = getBarrierPassthroughUpkeepFactor(barrier);
        double exceptionFactor = getBarrierExceptionUpkeepFactor(barrier);
        double curtainFactor = isCurtain(barrier) ? CURTAIN_UPKEEP_MULTIPLIER : 1.0D;
        return Math.max(sizeFactor * hpFactor * passthroughFactor * exceptionFactor * curtainFactor, 0.005D);
    }

    /**
     * Compares the configured total block HP with twice the base HP. Each 1000 HP above the
     * default adds 1 to the factor and each 1000 below subtracts 1, floored at 0.05. For example,
     * base 500 and hardness total 4 give 2000 against 1000, so the factor is 2. A base of zero or
     * less returns 1.
     */
    private static double getBarrierHpUpkeepFactor(ServerPlayer player, CompoundTag barrier) {
        double defaultTotalHp = DomainBarrierUtil.getGenericBarrierBaseHp(player) * 2.0D;
        if (defaultTotalHp <= 0.0001D) return 1.0D;
        double currentTotalHp = getDisplayTotalBlockHp(player, barrier);
        return Math.max(1.0D + ((currentTotalHp - defaultTotalHp) / 1000.0D), 0.05D);
    }

    /**
     * Letting everyone through by default makes upkeep ten times cheaper.
     */
    private static double getBarrierPassthroughUpkeepFactor(CompoundTag barrier) {
        return barrier.m_128471_("DefaultPassthrough") ? 0.1D : 1.0D;
    }

    private static double getBarrierExceptionUpkeepFactor(CompoundTag barrier) {
        return 1.0D;
    }

    /**
     * Definitions without HardnessTotal add up the separate inside and outside values, each
     * reading 1 when missing, so an untouched definition of that kind reads 2.0. The result is
     * clamped to 0.5..8.
     */
    private static double getHardnessTotal(CompoundTag barrier) {
        if (barrier.m_128425_("HardnessTotal", 6)) return clamp(barrier.m_128459_("HardnessTotal"), MIN_HARDNESS_TOTAL, MAX_HARDNESS_TOTAL);
        double legacyInside = Math.max(barrier.m_128425_("InsideHardness", 6) ? barrier.m_128459_("InsideHardness") : 1.0D, 0.0D);
        double legacyOutside = Math.max(barrier.m_128425_("OutsideHardness", 6) ? barrier.m_128459_("OutsideHardness") : 1.0D, 0.0D);
        return clamp(legacyInside + legacyOutside, MIN_HARDNESS_TOTAL, MAX_HARDNESS_TOTAL);
    }

    /**
     * Without a stored share, the share is inside over inside plus outside; for example 3 and 1
     * give 0.75. When both are zero the share is 0.5.
     */
    private static double getHardnessInsideShare(CompoundTag barrier) {
        if (barrier.m_128425_("HardnessInsideShare", 6)) return clamp(barrier.m_128459_("HardnessInsideShare"), MIN_HARDNESS_SHARE, MAX_HARDNESS_SHARE);
        double legacyInside = Math.max(barrier.m_128425_("InsideHardness", 6) ? barrier.m_128459_("InsideHardness") : 1.0D, 0.0D);
        double legacyOutside = Math.max(barrier.m_128425_("OutsideHardness", 6) ? barrier.m_128459_("OutsideHardness") : 1.0D, 0.0D);
        double total = legacyInside + legacyOutside;
        if (total <= 0.0001D) return 0.5D;
        return clamp(legacyInside / total, MIN_HARDNESS_SHARE, MAX_HARDNESS_SHARE);
    }

    private static double getInsideHardness(CompoundTag barrier) {
        return getInsideHardness(barrier, "HardnessTotal", "HardnessInsideShare");
    }

    private static double getOutsideHardness(CompoundTag barrier) {
        return getOutsideHardness(barrier, "HardnessTotal", "HardnessInsideShare");
    }

    /**
     * Inside takes total times share and outside takes the rest; total 2 with share 0.5 gives 1
     * and 1. These keyed reads clamp whatever is stored under the given keys.
     */
    private static double getInsideHardness(CompoundTag tag, String totalKey, String shareKey) {
        double total = getHardnessTotal(tag, totalKey);
        double share = getHardnessShare(tag, shareKey);
        return total * share;
    }

    private static double getOutsideHardness(CompoundTag tag, String totalKey, String shareKey) {
        double total = getHardnessTotal(tag, totalKey);
        double share = getHardnessShare(tag, shareKey);
        return total * (1.0D - share);
    }

    /**
     * Displayed HP is the base HP from DomainBarrierUtil times the matching hardness.
     */
    private static double getDisplayTotalBlockHp(ServerPlayer player, CompoundTag barrier) {
        return DomainBarrierUtil.getGenericBarrierBaseHp(player) * getHardnessTotal(barrier);
    }

    private static double getDisplayInsideBlockHp(ServerPlayer player, CompoundTag barrier) {
        return DomainBarrierUtil.getGenericBarrierBaseHp(player) * getInsideHardness(barrier);
    }

    private static double getDisplayOutsideBlockHp(ServerPlayer player, CompoundTag barrier) {
        return DomainBarrierUtil.getGenericBarrierBaseHp(player) * getOutsideHardness(barrier);
    }

    /**
     * A missing key reads 0 and is clamped up to the minimum 0.5.
     */
    private static double getHardnessTotal(CompoundTag tag, String key) {
        return clamp(tag.m_128459_(key), MIN_HARDNESS_TOTAL, MAX_HARDNESS_TOTAL);
    }

    private static double getHardnessShare(CompoundTag tag, String key) {
        return clamp(tag.m_128459_(key), MIN_HARDNESS_SHARE, MAX_HARDNESS_SHARE);
    }

    private static int getOffsetRight(CompoundTag barrier) {
        return clampOffset(barrier.m_128451_("OffsetRight"));
    }

    private static int getOffsetUp(CompoundTag barrier) {
        return clampOffset(barrier.m_128451_("OffsetUp"));
    }

    private static int getOffsetForward(CompoundTag barrier) {
        if (!barrier.m_128425_("OffsetForward", 3)) return 0;
        return clampOffset(barrier.m_128451_("OffsetForward"));
    }

    /**
     * Advances every owned barrier by one tick. Missing casters increment a miss counter; live
     * ones have offline persistence and chunk loading synced, are collapsed when they overlap an
     * active domain or a restricted zone, and are then dispatched by phase. ACTIVE barriers pay
     * upkeep on their drain timer, keep their domain entity alive and update passthrough phasing.
     */
    private static void tickActiveBarriers(ServerPlayer player) {
        ListTag barriers = getBarrierList(player);
        for (int index = 0; index < barriers.size(); index++) {
            CompoundTag barrier = barriers.m_128728_(index);
            LivingEntity caster = findActiveBarrierEntity(player, barrier);
            if (caster == null) {
                // The counter runs up to the grace limit; then the cached UUID is dropped and the
                // barrier stops showing as active.
                int misses = barrier.m_128451_("ActiveCasterLookupMisses") + 1;
                barrier.m_128405_("ActiveCasterLookupMisses", misses);
                if (misses >= ACTIVE_CASTER_LOOKUP_MISS_GRACE_TICKS) {
                    barrier.m_128473_("ActiveCasterUuid");
                    barrier.m_128473_("ActiveCasterLookupMisses");
                }
                continue;
            }
            // Each tick refreshes offline persistence and the chunk loading for the caster's
            // current radius before any phase work.
            GenericBarrierService.syncOfflineBarrierPersistence(caster, player);
            barrier.m_128473_("ActiveCasterLookupMisses");
            BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
            // Overlapping a domain or sitting in a restricted zone collapses the barrier in any
            // phase.
            if (overlapsActiveDomain(caster)) {
                collapseBarrier(player, barrier.m_128461_("Id"));
                continue;
            }
            BarrierZoneSavedData.Zone blockedZone = getBlockingZone(player, barrier, caster, null);
            if (blockedZone != null) {
                collapseBarrier(player, barrier.m_128461_("Id"));
                player.m_5661_(Component.m_237113_("Barrier collapsed inside restricted zone: " + blockedZone.name()), true);
                continue;
            }
            int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
            if (phase == MANAGED_PHASE_CHARGING) {
                tickManagedCharging(player, caster, barrier);
                continue;
            }
            if (phase == MANAGED_PHASE_BUILDING) {
                tickManagedBuilding(player, caster, barrier);
                continue;
            }
            if (phase == MANAGED_PHASE_SEALING) {
                tickManagedSealing(player, caster, barrier);
                continue;
            }
            // Breaking and collapsing return true once the caster is finalized; only then does the
            // definition forget it.
            if (phase == MANAGED_PHASE_BREAKING) {
                if (tickManagedBreaking(caster)) {
                    barrier.m_128473_("ActiveCasterUuid");
                }
                continue;
            }
            if (phase == MANAGED_PHASE_COLLAPSING) {
                if (tickManagedCollapsing(caster)) {
                    barrier.m_128473_("ActiveCasterUuid");
                }
                continue;
            }
            // A failed upkeep payment collapses the barrier instead of leaving it unpaid.
            if (!GenericBarrierService.tickBarrierDrain(caster, player, "jujutsucraft_aurelionite:managed_barrier_drain_timer", GenericBarrierService.getBarrierDrainIntervalTicks(), GenericBarrierService.getBarrierUpkeepAmount(player.m_9236_(), getBarrierUpkeepMultiplier(player, barrier)))) {
                collapseBarrier(player, barrier.m_128461_("Id"));
                continue;
            }
            if (caster.m_9236_() instanceof ServerLevel serverLevel) {
                GenericBarrierService.sustainBarrierDomainEntity(serverLevel, caster);
                applyPassthroughPlaceholder(serverLevel, caster, barrier);
                applyEffectsPlaceholder(serverLevel, caster, barrier);
            }
        }
    }

    /**
     * Only the hotkey-bound barrier can be cancelled by holding the key; every other path just
     * resets the hold state.
     */
    private static void tickHotkeyBoundBarrier(ServerPlayer player) {
        String barrierId = getValidatedHotkeyBarrierId(player);
        if (barrierId.isBlank()) {
            resetHotkeyCancelHold(player, null);
            return;
        }
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            resetHotkeyCancelHold(player, null);
            return;
        }
        LivingEntity caster = findActiveBarrierEntity(player, barrier);
        if (caster == null) {
            resetHotkeyCancelHold(player, null);
            return;
        }
        tickHotkeyCancelHold(player, caster, barrier);
    }

    /**
     * Counts ticks while the cancel key stays held on a barrier that is not charging; reaching
     * GenericBarrierService.getBarrierHoldTicks collapses it. The progress bar is refreshed every
     * counted tick. Returns true only on the tick that triggered the collapse.
     */
    private static boolean tickHotkeyCancelHold(ServerPlayer player, LivingEntity caster, CompoundTag barrier) {
        int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
        // During charging the same key means keep charging, so it never counts toward cancel.
        if (phase == MANAGED_PHASE_CHARGING) {
            resetHotkeyCancelHold(player, caster);
            return false;
        }
        if (!isHotkeyCancelHeld(player)) {
            resetHotkeyCancelHold(player, caster);
            return false;
        }
        int timer = player.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks") + 1;
        player.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks", timer);
        GenericBarrierService.showBarrierCancelBar(player, timer);
        if (timer < GenericBarrierService.getBarrierHoldTicks()) {
            return false;
        }
        collapseBarrier(player, barrier.m_128461_("Id"));
        resetHotkeyCancelHold(player, null);
        return true;
    }

    /**
     * Starts or continues the collapse of the definition's caster, and forgets the caster UUID
     * once the caster reports it is finished. Casters already breaking or collapsing are advanced
     * one step, so repeated calls also drive them forward.
     */
    private static void collapseBarrier(ServerPlayer player, String barrierId) {
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            return;
        }
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        // No caster found: the stale link is dropped and nothing else happens.
        if (activeCaster == null) {
            barrier.m_128473_("ActiveCasterUuid");
            return;
        }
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
        // Without an explicit target the barrier moves to its placement target, which includes the
        // offsets.
        Vec3 requestedCenter = targetCenter != null ? targetCenter : resolveBarrierPlacementTarget(player, barrier);
        // A NaN or infinite target is rejected before any geometry uses it.
        if (!BarrierInputPolicy.isFinite(requestedCenter.f_82479_, requestedCenter.f_82480_, requestedCenter.f_82481_)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is invalid."), true);
            return;
        }
        ServerLevel serverLevel = player.m_284548_();
        double size = getBarrierRadius(barrier);
        double heightSize = getBarrierHeightRadius(barrier);
        // Height and border checks use the definition's size, not the caster's stored size.
        if (!isWithinBarrierBuildHeight(serverLevel, requestedCenter.f_82480_, heightSize)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is outside build height."), true);
            return;
        }
        if (!isWithinBarrierWorldBorder(serverLevel, requestedCenter, size)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is outside the world border."), true);
            return;
        }
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        // Distance is measured from the live caster's center when one is found, otherwise from
        // the stored anchor, or from the placement target when no anchor is stored yet.
        Vec3 sourceCenter = activeCaster != null ? getBarrierCenter(activeCaster) : resolveBarrierCenter(player, barrier);
        // BarrierInputPolicy decides the distance limit between the source and the requested
        // center.
        if (!BarrierInputPolicy.isWithinTeleportDistance(sourceCenter.f_82479_, sourceCenter.f_82480_, sourceCenter.f_82481_, requestedCenter.f_82479_, requestedCenter.f_82480_, requestedCenter.f_82481_)) {
            player.m_5661_(Component.m_237113_("Barrier teleport target is too far away."), true);
            return;
        }
        // Teleport-specific zones are checked first, then the general restricted zones at the
        // destination.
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
        // Unplaced or inactive barriers only move their stored anchor, which the next creation
        // then uses.
        if (!isInitialized(barrier)) {
            storeBarrierCenter(barrier, requestedCenter);
            return;
        }
        if (activeCaster == null) {
            storeBarrierCenter(barrier, requestedCenter);
            return;
        }
        if (activeCaster.m_9236_() instanceof ServerLevel casterLevel) {
            Vec3 oldCenter = getBarrierCenter(activeCaster);
            // Before ACTIVE a move is free: the caster, its stored values, its anchor and its
            // chunk loading follow the new center without a rebuild.
            if (activeCaster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase") != MANAGED_PHASE_ACTIVE) {
                activeCaster.m_6021_(requestedCenter.f_82479_, requestedCenter.f_82480_, requestedCenter.f_82481_);
                refreshCasterValues(activeCaster, barrier, requestedCenter);
                storeBarrierCenter(barrier, requestedCenter);
                BarrierChunkLoadingService.syncBarrierChunks(activeCaster, getManagedBarrierRadius(activeCaster));
                return;
            }
            // The cost is taken before anything moves; for example, a 12-block move costs 600. If
            // the player check before the payment is false and the payment fails, nothing changes.
            double teleportCost = computeBarrierTeleportCost(oldCenter, requestedCenter);
            if (!player.m_7500_() && !GenericBarrierService.tryConsumeCurseEnergy(player, teleportCost)) {
                player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_no_ce"), true);
                return;
            }
            // Entities inside move by the same delta before the shell is rebuilt at the new
            // center.
            Vec3 delta = requestedCenter.m_82546_(oldCenter);
            moveContainedEntities(casterLevel, activeCaster, oldCenter, barrier, delta);
            rebuildBarrierShell(casterLevel, activeCaster, barrier, oldCenter, requestedCenter);
            storeBarrierCenter(barrier, requestedCenter);
        }
    }

    /**
     * The vertical span must fit between the level's two height bounds, with the top strictly
     * below the upper one; for example, center 64 with height radius 10 needs 54..74 to fit.
     */
    private static boolean isWithinBarrierBuildHeight(ServerLevel level, double centerY, double heightSize) {
        return centerY - heightSize >= (double)level.m_141937_() && centerY + heightSize < (double)level.m_151558_();
    }

    /**
     * The square of half-width size around the center must lie within the border on both
     * horizontal axes.
     */
    private static boolean isWithinBarrierWorldBorder(ServerLevel level, Vec3 center, double size) {
        WorldBorder border = level.m_6857_();
        return center.f_82479_ - size >= border.m_61955_()
            && center.f_82479_ + size <= border.m_61957_()
            && center.f_82481_ - size >= border.m_61956_()
            && center.f_82481_ + size <= border.m_61958_();
    }

    /**
     * Only EMPTY mode passes, because NORMAL and CURTAIN both set ShellOnly.
     */
    private static boolean canTeleportBarrier(CompoundTag barrier) {
        return barrier != null && !isShellOnly(barrier);
    }

    /**
     * Straight-line distance times the per-block cost; a null end gives zero.
     */
    public static double computeBarrierTeleportCost(Vec3 from, Vec3 to) {
        if (from == null || to == null) {
            return 0.0;
        }
        // Cost grows with the distance moved
        return from.m_82554_(to) * TELEPORT_COST_PER_BLOCK;
    }

    /**
     * Does nothing without a live caster; BarrierDestabilizeService does the work.
     */
    private static void destabilizeBarrier(ServerPlayer player, String barrierId) {
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            return;
        }
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster == null) {
            return;
        }
        BarrierDestabilizeService.destabilizeBarrier(player, activeCaster);
    }

    /**
     * A caster that is not yet ACTIVE just takes the new values; an ACTIVE one is rebuilt in
     * place, with the old and new center equal.
     */
    private static void rebuildIfActive(ServerPlayer player, CompoundTag barrier) {
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster == null || !(activeCaster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = getBarrierCenter(activeCaster);
        if (activeCaster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase") != MANAGED_PHASE_ACTIVE) {
            refreshCasterValues(activeCaster, barrier, center);
            return;
        }
        rebuildBarrierShell(level, activeCaster, barrier, center, center);
    }

    /**
     * Pushes the passthrough settings to a live caster and re-tags each tracked block entity with
     * them. Phased blocks are restored first, so those positions hold real barrier blocks to tag
     * again.
     */
    private static void syncAccessSettingsIfActive(ServerPlayer player, CompoundTag barrier) {
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster == null || !(activeCaster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        copyBarrierAccessState(activeCaster, barrier);
        restorePhasedManagedBlocks(level, activeCaster);
        ListTag blocks = activeCaster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
        String barrierId = barrier.m_128461_("Id");
        for (int index = 0; index < blocks.size(); ++index) {
            CompoundTag entry = blocks.m_128728_(index);
            BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            tagManagedBlockEntity(level, pos, activeCaster, barrierId);
        }
    }

    /**
     * Finds the definition's live caster: first by the cached UUID, then by scanning all levels
     * for a tagged caster with a matching id and owner. A hit refreshes the cache and clears the
     * miss counter; a miss leaves the cache for tickActiveBarriers to expire.
     */
    private static LivingEntity findActiveBarrierEntity(ServerPlayer player, CompoundTag barrier) {
        if (barrier.m_128425_("ActiveCasterUuid", 8)) {
            // A malformed stored UUID throws IllegalArgumentException. It is swallowed so the
            // lookup falls through to the scan by definition, as a missing one does.
            try {
                UUID casterId = UUID.fromString(barrier.m_128461_("ActiveCasterUuid"));
                Entity entity = findEntity(player, casterId);
                // The UUID must still belong to a tagged caster, so a reused or unrelated entity
                // is not accepted.
                if (entity instanceof LivingEntity living && entity.m_19880_().contains("aurolith_managed_barrier_caster")) {
                    barrier.m_128473_("ActiveCasterLookupMisses");
                    return living;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The scan also finds casters again after the UUID cache was cleared on respawn or clone.
        LivingEntity fallback = findManagedBarrierEntityByDefinition(player, barrier.m_128461_("Id"));
        if (fallback != null) {
            barrier.m_128359_("ActiveCasterUuid", fallback.m_20148_().toString());
            barrier.m_128473_("ActiveCasterLookupMisses");
            return fallback;
        }
        return null;
    }

    /**
     * Returns the first loaded caster in any level whose stored id and owner both match.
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
     * True while a caster UUID is cached and the miss count is still below the grace limit.
     */
    private static boolean hasTrackedActiveBarrierState(CompoundTag barrier) {
        return barrier != null && barrier.m_128425_("ActiveCasterUuid", 8)
            && barrier.m_128451_("ActiveCasterLookupMisses") < ACTIVE_CASTER_LOOKUP_MISS_GRACE_TICKS;
    }

    /**
     * Checks each loaded level in turn; the first non-null entity wins.
     */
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

    /**
     * Collapses each definition's caster in list order, then resets the hotkey hold.
     */
    private static void collapseAllOwnedBarriers(ServerPlayer player) {
        ListTag barriers = getBarrierList(player);
        for (int index = 0; index < barriers.size(); ++index) {
            collapseBarrier(player, barriers.m_128728_(index).m_128461_("Id"));
        }
        resetHotkeyCancelHold(player, null);
    }

    /**
     * Runs on logout and on login. Casters that are ACTIVE, BREAKING or COLLAPSING survive when
     * the player has offline persistence; every other owned caster, including any still charging
     * or building, is torn down immediately. Definitions whose caster is gone then lose their
     * cached link.
     */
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
            if (allowOffline && (phase == MANAGED_PHASE_ACTIVE || phase == MANAGED_PHASE_BREAKING || phase == MANAGED_PHASE_COLLAPSING)) {
                continue;
            }
            forceCollapseManagedBarrierNow(caster);
        }
        clearInactiveManagedBarrierLinks(player);
        resetHotkeyCancelHold(player, null);
    }

    /**
     * Tears down every owned caster immediately and forgets all caster links.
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

    /**
     * Only definitions whose caster cannot be found lose their link; live links stay.
     */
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

    /**
     * Collects every loaded caster with the managed tag whose stored owner equals this player's
     * UUID, in any level.
     */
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

    /**
     * Tears a caster down in one call instead of over several ticks: snapshot the positions for
     * later cleanup, put phased blocks back, drop damage tracking, run the collapse hook only when
     * a domain entity exists, restore every tracked block, then finalize.
     */
    private static void forceCollapseManagedBarrierNow(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            caster.m_146870_();
            return;
        }
        // The snapshot must come before clearShell, which deletes the tracked list it reads.
        snapshotManagedCleanupBlocks(caster);
        restorePhasedManagedBlocks(level, caster);
        DomainBarrierUtil.clearBarrierDamageTracking(caster);
        if (GenericBarrierService.hasBarrierDomainEntity(level, caster)) {
            GenericBarrierService.runBarrierCollapseHook(caster);
        }
        clearShell(level, caster);
        finalizeManagedBarrierCollapse(level, caster);
    }

    /**
     * Only the UUID cache is dropped; the miss counters stay.
     */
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
     * Clears all three cancel keys. The action bar is cleared only when some cancel state existed,
     * and not while the caster is charging, because the charge bar uses the same bar.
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
        if (caster == null || caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase") != MANAGED_PHASE_CHARGING) {
            GenericBarrierService.clearBarrierActionbar(player);
        }
    }

    /**
     * The base is the stored anchor once placed, otherwise the player's rounded position. The
     * offsets are added as plain world x, y and z, so anchor 10, 64, 10 with offsets 2, 0, -3
     * gives 12, 64, 7.
     */
    private static Vec3 resolveBarrierPlacementTarget(ServerPlayer player, CompoundTag barrier) {
        Vec3 base = isInitialized(barrier) ? getStoredBarrierCenter(barrier) : resolveManagedDefaultBarrierCenter(player);
        return base.m_82520_(
            (double)getOffsetRight(barrier),
            (double)getOffsetUp(barrier),
            (double)getOffsetForward(barrier)
        );
    }

    /**
     * A placed barrier uses its anchor without offsets; an unplaced one uses the offset placement
     * target.
     */
    private static Vec3 resolveBarrierCenter(ServerPlayer player, CompoundTag barrier) {
        if (isInitialized(barrier)) {
            return getStoredBarrierCenter(barrier);
        }
        return resolveBarrierPlacementTarget(player, barrier);
    }

    /**
     * Shows the live caster's center when one exists, otherwise the anchor or the player's rounded
     * position, without offsets.
     */
    private static Vec3 getDisplayedBarrierCenter(ServerPlayer player, CompoundTag barrier) {
        LivingEntity activeCaster = findActiveBarrierEntity(player, barrier);
        if (activeCaster != null) {
            return getBarrierCenter(activeCaster);
        }
        return isInitialized(barrier) ? getStoredBarrierCenter(barrier) : resolveManagedDefaultBarrierCenter(player);
    }

    /**
     * Rounded to whole numbers so that the grid origin derived later matches the player's block.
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

    /**
     * Reads the anchor written by storeBarrierCenter; an unplaced definition reads 0, 0, 0.
     */
    private static Vec3 getStoredBarrierCenter(CompoundTag barrier) {
        return new Vec3(
            barrier.m_128459_("AnchorX"),
            barrier.m_128459_("AnchorY"),
            barrier.m_128459_("AnchorZ")
        );
    }

    /**
     * Writing the anchor also marks the definition as placed, which freezes its shape fields.
     */
    private static void storeBarrierCenter(CompoundTag barrier, Vec3 center) {
        barrier.m_128379_("Initialized", true);
        barrier.m_128347_("AnchorX", center.f_82479_);
        barrier.m_128347_("AnchorY", center.f_82480_);
        barrier.m_128347_("AnchorZ", center.f_82481_);
    }

    private static Vec3 getBarrierCenter(LivingEntity caster) {
        return new Vec3(
            caster.getPersistentData().m_128459_("x_pos_doma"),
            caster.getPersistentData().m_128459_("y_pos_doma"),
            caster.getPersistentData().m_128459_("z_pos_doma")
        );
    }

    private static double getBarrierRadius(CompoundTag barrier) {
        return getDiameter(barrier) * 0.5;
    }

    private static double getBarrierHeightRadius(CompoundTag barrier) {
        return getBarrierRadius(barrier) * getHeightScale(barrier);
    }

    /**
     * Reads the source point stored under the doma2 keys; empty barriers and curtains grow their
     * build outward from it.
     */
    private static Vec3 getBarrierBuildSource(LivingEntity caster) {
        return new Vec3(
            caster.getPersistentData().m_128459_("x_pos_doma2"),
            caster.getPersistentData().m_128459_("y_pos_doma2"),
            caster.getPersistentData().m_128459_("z_pos_doma2")
        );
    }

    /**
     * Rounds each coordinate, so 10.5 becomes 11 and -10.5 becomes -10, giving all layout offsets
     * one shared integer origin.
     */
    public static BlockPos getManagedBarrierGridOrigin(Vec3 center) {
        return new BlockPos(
            (int) Math.round(center.f_82479_),
            (int) Math.round(center.f_82480_),
            (int) Math.round(center.f_82481_)
        );
    }

    /**
     * Uses the shell-only classification, so the preview marks both bands as shell.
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

    /**
     * Cells that a full barrier fills with the inside, floor or underfloor blocks.
     */
    public static boolean isManagedBarrierPreviewWhiteBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        ManagedBlockLayer layer = classifyManagedBlock(pos, center, Math.max(radius, 0.75), Math.max(heightRadius, 0.75), false);
        return layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR || layer == ManagedBlockLayer.UNDERFLOOR_FILL;
    }

    /**
     * Editable means inside the interior volume and in no layer of the full shape, so inner shell
     * and floor cells are excluded.
     */
    public static boolean isManagedBarrierPreviewEditableBlock(Vec3 center, double radius, double heightRadius, BlockPos pos) {
        double safeRadius = Math.max(radius, 0.75);
        double safeHeightRadius = Math.max(heightRadius, 0.75);
        if (!isManagedInteriorVolumeBlock(center, safeRadius, safeHeightRadius, pos)) {
            return false;
        }
        return classifyManagedBlock(pos, center, safeRadius, safeHeightRadius, false) == ManagedBlockLayer.NONE;
    }

    /**
     * Checks a world position against the definition's own size around the given center.
     */
    private static boolean isValidBuildInteriorPosition(Vec3 center, CompoundTag barrier, BlockPos pos) {
        double radius = Math.max(getBarrierRadius(barrier), 0.75);
        double heightRadius = Math.max(getBarrierHeightRadius(barrier), 0.75);
        return isManagedBarrierPreviewEditableBlock(center, radius, heightRadius, pos);
    }

    /**
     * Places a preview marker at every shell-band cell in a box two blocks larger than the radii.
     * Positions already in the preview list are skipped.
     */
    private static void buildPreviewShell(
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
        final Set<Long> tracked = getTrackedPreviewBlockSet(previewBlocks);
        final String barrierId = barrier.m_128461_("Id");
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

    /**
     * Marks every interior cell without a blueprint block with a clear marker. Blueprint cells are
     * collected first, keyed by world position, so the phantom pass owns them.
     */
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
                    // Shell entries already in the list keep their shell marker, because
                    // placeOrUpdatePreviewInteriorClear refuses them.
                    if (!blueprintPositions.contains(pos.m_121878_())
                            && isManagedInteriorVolumeBlock(center, radius, heightRadius, pos)) {
                        placeOrUpdatePreviewInteriorClear(level, player, barrier, pos);
                    }
                }
            }
        }
    }

    /**
     * Places a phantom marker for each blueprint entry whose world cell is still editable at the
     * current center.
     */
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
            if (!isValidBuildInteriorPosition(center, barrier, worldPos)) {
                continue;
            }
            placeOrUpdatePreviewInteriorPhantomBlock(level, player, barrier, worldPos, interiorBlock.blockState());
        }
    }

    /**
     * Places one shell marker and records it, together with the replaced block, so
     * clearBuildPreview can put it back. Nothing is recorded when the marker cannot be placed.
     */
    private static void placePreviewShellBlock(
            final ServerLevel level,
            final ServerPlayer player,
            final BlockPos pos,
            final String barrierId,
            final ListTag previewBlocks,
            final Set<Long> tracked
    ) {
        final long key = pos.m_121878_();
        if (tracked.contains(key)) {
            return;
        }

        // The old block is read before placement, since afterwards the position shows the marker.
        final String oldBlock = stateToBlockString(level.m_8055_(pos));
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
        // An existing preview block is reused only when its entity carries this player's and this
        // barrier's ownership; then only its stored old block is refreshed. A foreign preview
        // block is left alone and the caller records nothing.
        final BlockEntity existingEntity = level.m_7702_(pos);
        if (level.m_8055_(pos).m_60713_(AurolithBlocks.BARRIER_BUILD_PREVIEW.get())) {
            // A preview block without an entity cannot prove ownership, so it is refused.
            if (existingEntity == null) {
                return false;
            }

            final CompoundTag data = existingEntity.getPersistentData();
            if (!data.m_128471_("jujutsucraft_aurelionite:build_preview")
                    || !player.m_20148_().toString().equals(data.m_128461_("jujutsucraft_aurelionite:build_preview_owner"))
                    || !barrierId.equals(data.m_128461_("jujutsucraft_aurelionite:build_preview_barrier_id"))) {
                return false;
            }

            data.m_128359_("old_block", oldBlock);
            existingEntity.m_6596_();
            return true;
        }

        // Ownership tags go on the new block entity, so later passes and other players can tell
        // whose preview it is.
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

        final BlockState state = level.m_8055_(pos);
        level.m_7260_(pos, state, state, 3);
        return true;
    }

    /**
     * Turns a position into a clear marker, adding a list entry when none exists. Shell entries
     * are never converted. An existing entry keeps the old block it first recorded, so repeated
     * edits still restore the original terrain.
     */
    private static void placeOrUpdatePreviewInteriorClear(
            final ServerLevel level,
            final ServerPlayer player,
            final CompoundTag barrier,
            final BlockPos pos
    ) {
        final ListTag previewBlocks = getBuildPreviewBlocks(player);
        CompoundTag existing = findPreviewBlockEntry(previewBlocks, pos);
        if (existing != null && existing.m_128471_("jujutsucraft_aurelionite:build_preview_shell")) {
            return;
        }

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

        existing.m_128359_("jujutsucraft_aurelionite:build_preview_kind", "clear");
        existing.m_128359_("jujutsucraft_aurelionite:build_preview_placed_block", stateToBlockString(AurolithBlocks.BARRIER_BUILD_PREVIEW.get().m_49966_()));
    }

    /**
     * Same as the clear case but marks the entry as phantom, meaning a blueprint block is planned
     * at this cell.
     */
    private static void placeOrUpdatePreviewInteriorPhantomBlock(
            final ServerLevel level,
            final ServerPlayer player,
            final CompoundTag barrier,
            final BlockPos pos,
            final String blockState
    ) {
        final ListTag previewBlocks = getBuildPreviewBlocks(player);
        CompoundTag existing = findPreviewBlockEntry(previewBlocks, pos);
        if (existing != null && existing.m_128471_("jujutsucraft_aurelionite:build_preview_shell")) {
            return;
        }

        if (existing == null) {
            existing = new CompoundTag();
            existing.m_128405_("x", pos.m_123341_());
            existing.m_128405_("y", pos.m_123342_());
            existing.m_128405_("z", pos.m_123343_());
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
     * Linear search by exact coordinates; returns the first match or null.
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
     * Packed positions of every preview entry, used to skip cells that are already marked.
     */
    private static Set<Long> getTrackedPreviewBlockSet(final ListTag previewBlocks) {
        final Set<Long> tracked = new HashSet<>();
        for (int index = 0; index < previewBlocks.size(); index++) {
            final CompoundTag entry = previewBlocks.m_128728_(index);
            tracked.add(BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")));
        }
        return tracked;
    }

    /**
     * Undoes a non-shell preview entry at pos. When the original block was air or unrecorded the
     * entry is dropped from the list; otherwise it is kept, marked clear with air as its placed
     * block, so a later restore still puts the original back.
     */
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
            return;
        }
    }

    /**
     * Adds or updates the blueprint entry for a world position. Offsets are taken relative to the
     * rounded grid origin, matching how the shape layout resolves them. Either path drops the
     * cached layout.
     */
    private static void upsertInteriorBlueprintEntry(
            final CompoundTag barrier,
            final Vec3 center,
            final BlockPos pos,
            final String blockState
    ) {
        final BlockPos origin = getManagedBarrierGridOrigin(center);
        final int dx = pos.m_123341_() - origin.m_123341_();
        final int dy = pos.m_123342_() - origin.m_123342_();
        final int dz = pos.m_123343_() - origin.m_123343_();
        final ListTag blueprint = getInteriorBlueprint(barrier);
        for (int index = 0; index < blueprint.size(); index++) {
            final CompoundTag entry = blueprint.m_128728_(index);
            if (entry.m_128451_("x") == dx && entry.m_128451_("y") == dy && entry.m_128451_("z") == dz) {
                entry.m_128359_("state", blockState);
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

    /**
     * Returns false when no entry matches the position, so the caller can leave the marker as it
     * is.
     */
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
        return false;
    }

    /**
     * Tests a point against the caster's ellipsoid, using the caster's stored and clamped diameter
     * and height scale.
     */
    public static boolean isInsideManagedBarrier(final LivingEntity caster, final Vec3 position) {
        if (caster == null || position == null) {
            return false;
        }

        final double diameter = clamp(
                caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_diameter"),
                MIN_DIAMETER,
                getMaxManagedDiameter(caster)
        );
        final double radius = diameter * 0.5D;
        final double heightRadius = radius * clamp(
                caster.getPersistentData().m_128459_("jujutsucraft_aurelionite:managed_barrier_height_scale"),
                MIN_HEIGHT_SCALE,
                MAX_HEIGHT_SCALE
        );
        return isInsideVolume(getBarrierCenter(caster), radius, heightRadius, position);
    }

    /**
     * Ellipsoid test: (dx² + dz²) / r² + dy² / h² ≤ 1, after a quick vertical range check. For
     * example, with r 9 and h 18, a point 6 across and 12 up gives 36/81 + 144/324 ≈ 0.89, which
     * is inside.
     */
    private static boolean isInsideVolume(final Vec3 center, final double radius, final double heightRadius, final Vec3 position) {
        final double relativeY = position.f_82480_ - center.f_82480_;
        if (relativeY < -heightRadius || relativeY > heightRadius) {
            return false;
        }

        return shellDistance(
                position.f_82479_ - center.f_82479_,
                relativeY,
                position.f_82481_ - center.f_82481_,
                radius,
                heightRadius
        ) <= 1.0D;
    }

    /**
     * Blocks the outer shell always, and the inner shell and floor too unless the barrier is
     * shell-only.
     */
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

        return !shellOnly
                && (layer == ManagedBlockLayer.INSIDE || layer == ManagedBlockLayer.FLOOR);
    }

    /**
     * Radii are floored at a tiny value to avoid division by zero.
     */
    private static double shellDistance(
            final double dx,
            final double dy,
            final double dz,
            final double radius,
            final double heightRadius
    ) {
        final double horizontal = (dx * dx + dz * dz) / Math.max(radius * radius, 1.0E-4D);
        final double vertical = (dy * dy) / Math.max(heightRadius * heightRadius, 1.0E-4D);
        return horizontal + vertical;
    }

    /**
     * Stretches dy by radius over height radius so the ellipsoid can be compared against the
     * horizontal radius as a sphere; with r 10 and h 20, dy 10 becomes 5.
     */
    private static double scaledEllipsoidDistanceSq(
            final double dx,
            final double dy,
            final double dz,
            final double radius,
            final double heightRadius
    ) {
        final double scaledDy = dy * (radius / Math.max(heightRadius, 1.0E-4D));
        return dx * dx + dz * dz + scaledDy * scaledDy;
    }

    /**
     * True inside the outer surface but not more than one block inward.
     */
    private static boolean isManagedOutsideRelative(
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

        final double outsideInnerRadius = Math.max(radius - 1.0D, 0.0D);
        return distanceSq >= outsideInnerRadius * outsideInnerRadius;
    }

    /**
     * Strictly inside the surface one block in from the outer one; with r 9 the scaled distance
     * must be below 8.
     */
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

        final double outsideInnerRadius = Math.max(radius - 1.0D, 0.0D);
        return distanceSq < outsideInnerRadius * outsideInnerRadius;
    }

    /**
     * Uses origin minus position; the squared terms make the sign irrelevant.
     */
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
        return isManagedInteriorVolumeRelative(
                origin.m_123341_() - pos.m_123341_(),
                origin.m_123342_() - pos.m_123342_(),
                origin.m_123343_() - pos.m_123343_(),
                radius,
                heightRadius
        );
    }

    /**
     * Creates and spawns the caster for a definition. It refuses when the player lacks the unlock,
     * a caster already exists, the player is inside an active domain, the center is in a
     * restricted zone, the barrier limit is reached or the startup cost cannot be paid. The caster
     * starts in CHARGING with its values copied from the definition, and the definition caches its
     * UUID.
     */
    private static void createBarrier(final ServerPlayer player, final String barrierId, final boolean requireHeldCharge) {
        final CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null || !hasBarrierUnlock(player) || findActiveBarrierEntity(player, barrier) != null) {
            return;
        }

        // A running preview would otherwise collide with the blocks about to be placed.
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

        // The center uses the anchor once placed, otherwise the offset placement target.
        final Vec3 center = resolveBarrierCenter(player, barrier);
        final BarrierZoneSavedData.Zone blockedZone = getBlockingZone(player, barrier, null, center);
        if (blockedZone != null) {
            player.m_5661_(Component.m_237113_("Barrier blocked by restricted zone: " + blockedZone.name()), true);
            return;
        }

        if (!canCreateAnotherBarrier(player)) {
            return;
        }

        // The startup cost scales with the size multiplier, so larger barriers cost more to raise.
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
        // Energy is already paid at this point; a null caster simply ends the call.
        if (caster == null) {
            return;
        }

        // The anchor is fixed at first creation; later creations reuse it.
        if (!isInitialized(barrier)) {
            storeBarrierCenter(barrier, center);
        }

        caster.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier", true);
        caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_id", barrier.m_128461_("Id"));
        caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_owner", player.m_20148_().toString());
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", MANAGED_PHASE_CHARGING);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
        // Hotkey creation requires the key to stay held through charging. The held flag starts
        // true and handleBoundGenericHotkey updates it from the input.
        caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_charge_require_hold", requireHeldCharge);
        caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_charge_held", requireHeldCharge);
        refreshCasterValues(caster, barrier, center);
        // The hook state gets the player's position as the build source.
        initializeManagedHookState(caster, player.m_20182_());
        level.m_7967_(caster);
        BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
        barrier.m_128359_("ActiveCasterUuid", caster.m_20148_().toString());
    }

	/**
	 * Starts or continues a collapse and returns true once the caster is finished. Charging
	 * casters are removed immediately, casters without a domain entity go straight to block
	 * cleanup, and others enter BREAKING so the domain entity can be dismantled first. A caster
	 * already breaking or collapsing is advanced one step. Anything that is not a living entity in
	 * a server level counts as finished.
	 */
	private static boolean collapseBarrierEntity(Entity entity, CompoundTag barrier) {
		if (entity instanceof LivingEntity living && entity.m_9236_() instanceof ServerLevel level) {
			int phase = living.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
			if (phase == MANAGED_PHASE_BREAKING) {
				return tickManagedBreaking(living);
			}

			if (phase == MANAGED_PHASE_COLLAPSING) {
				return tickManagedCollapsing(living);
			}

			if (phase == MANAGED_PHASE_CHARGING) {
				finalizeManagedBarrierCollapseImmediate(level, living);
				return true;
			}

			if (!GenericBarrierService.hasBarrierDomainEntity(level, living)) {
				return beginManagedBarrierCollapseCleanup(level, living);
			}

			// Phased blocks are restored before the collapse hook runs, so the hook sees the full
			// shell.
			restorePhasedManagedBlocks(level, living);
			GenericBarrierService.runBarrierCollapseHook(living);
			living.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", MANAGED_PHASE_BREAKING);
			living.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
			living.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
			return false;
		}

		if (entity != null) {
			entity.m_146870_();
		}

		return true;
	}

	/**
	 * Gives the domain entity up to MANAGED_BREAK_TIMEOUT_TICKS to disappear. As soon as it is
	 * gone, or the timer reaches 12, block cleanup begins.
	 */
	private static boolean tickManagedBreaking(LivingEntity caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			caster.m_146870_();
			return true;
		}

		int timer = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer") + 1;
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", timer);
		if (GenericBarrierService.hasBarrierDomainEntity(level, caster) && timer < MANAGED_BREAK_TIMEOUT_TICKS) {
			return false;
		}

		return beginManagedBarrierCollapseCleanup(level, caster);
	}

	/**
	 * Snapshots the positions and restores phased blocks. When nothing is tracked, occupants stuck
	 * in blocks are lifted out and the caster is finalized at once. Otherwise the tracked list is
	 * sorted top-down, the phase switches to COLLAPSING with its counters reset, and the first
	 * collapse step runs in the same call.
	 */
	private static boolean beginManagedBarrierCollapseCleanup(ServerLevel level, LivingEntity caster) {
		snapshotManagedCleanupBlocks(caster);
		restorePhasedManagedBlocks(level, caster);
		ListTag placedBlocks = caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
		if (placedBlocks.isEmpty()) {
			rescueCollapsedOccupants(level, getContainedEntities(level, caster, getBarrierCenter(caster), getManagedBarrierRadius(caster), getManagedBarrierHeightRadius(caster)));
			finalizeManagedBarrierCollapse(level, caster);
			return true;
		}

		prepareManagedCollapseOrder(caster);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", MANAGED_PHASE_COLLAPSING);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_clear_index", 0);
		return tickManagedCollapsing(caster);
	}

	/**
	 * Removes one spherical layer of tracked blocks per tick, restoring each block it replaced.
	 * When the list empties, or the tick limit is reached, occupants are lifted out of solid
	 * blocks and the caster is finalized. Returns true only on that final tick.
	 */
	private static boolean tickManagedCollapsing(LivingEntity caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			caster.m_146870_();
			return true;
		}

		restorePhasedManagedBlocks(level, caster);
		Vec3 center = getManagedBarrierCenter(caster);
		double radius = Math.max(getManagedBarrierRadius(caster), 0.75D);
		double heightRadius = Math.max(getManagedBarrierHeightRadius(caster), 0.75D);
		// Shells are measured from the center in plain block distance, so the larger radius bounds
		// how far they must reach.
		double maxExtent = Math.max(radius, heightRadius);
		ListTag placedBlocks = caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
		if (placedBlocks.isEmpty()) {
			caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
			clearTrackedManagedBlockCache(caster);
			rescueCollapsedOccupants(level, getContainedEntities(level, caster, center, radius, heightRadius));
			finalizeManagedBarrierCollapse(level, caster);
			return true;
		}

		// Each tick removes the blocks lying in the next spherical shell outward from the center.
		// The first shell also takes the center cell itself (distance 0).
		int cntBreak = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer") + 1;
		// For example, tick 1 takes squared distances in (-1, 1], tick 2 in (1, 4] and tick 3 in
		// (4, 9].
		double shellSq = cntBreak * cntBreak;
		double prevShellSq = cntBreak == 1 ? -1.0D : (cntBreak - 1) * (cntBreak - 1);
		for (int index = 0; index < placedBlocks.size(); ) {
			CompoundTag entry = placedBlocks.m_128728_(index);
			int x = entry.m_128451_("x");
			int y = entry.m_128451_("y");
			int z = entry.m_128451_("z");
			double dx = x - center.f_82479_;
			double dy = y - center.f_82480_;
			double dz = z - center.f_82481_;
			double distSq = dx * dx + dy * dy + dz * dz;
			// Entries beyond the larger radius plus half a block are not taken by the shell test.
			if (distSq <= shellSq && distSq > prevShellSq && distSq < (maxExtent + 0.5) * (maxExtent + 0.5)) {
				BlockPos pos = new BlockPos(x, y, z);
				// About one removed block in ten emits a broken-glass particle; every removed
				// block plays the sound.
				if (level.f_46441_.m_188501_() < 0.1F) {
					level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BROKEN_GLASS.get(), (double) x + 0.5, (double) y + 0.5, (double) z + 0.5, 1, 0.25, 0.25, 0.25, 0.25);
				}

				level.m_5594_(null, pos, SoundEvents.f_11983_, SoundSource.NEUTRAL, 1.0F, 1.5F);
				// The old block goes back only when the placed block, or something counting as
				// empty, is still there.
				if (shouldRestoreManagedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block"))) {
					restoreTrackedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block"));
				}

				// The index is not advanced after a removal, because the next entry shifts into
				// this slot.
				placedBlocks.remove(index);
				continue;
			}

			index++;
		}

		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", cntBreak);
		// Finishes when everything is gone or after round(2 * maxExtent + 2) ticks, for example 20
		// for radius 9.
		if (placedBlocks.isEmpty() || (double) cntBreak >= Math.round(maxExtent * 2.0D + 2.0D)) {
			caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
			clearTrackedManagedBlockCache(caster);
			rescueCollapsedOccupants(level, getContainedEntities(level, caster, center, radius, heightRadius));
			finalizeManagedBarrierCollapse(level, caster);
			return true;
		}

		// Removals changed the list, so the cached position map must be rebuilt.
		invalidateTrackedManagedBlockCache(caster);
		return false;
	}

	/**
	 * Ticks a caster whose owner cannot drive it. ACTIVE casters collapse on domain overlap or a
	 * restricted zone, and otherwise keep their domain entity and passthrough phasing, reading the
	 * caster's own data. BREAKING and COLLAPSING continue their steps. Every other phase is torn
	 * down at once.
	 */
	private static void tickOfflineManagedBarrier(LivingEntity caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			forceCollapseManagedBarrierNow(caster);
			return;
		}

		BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
		int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
		if (phase == MANAGED_PHASE_ACTIVE) {
			if (overlapsActiveDomain(caster)) {
				collapseBarrierEntity(caster, null);
				return;
			}

			// Without the owner's definition, the zone check uses the caster's stored geometry.
			BarrierZoneSavedData.Zone blockedZone = BarrierZoneSavedData.getBlockingZone(level, getBarrierCenter(caster), Math.max(getManagedBarrierRadius(caster), 0.75D), Math.max(getManagedBarrierHeightRadius(caster), 0.75D));
			if (blockedZone != null) {
				collapseBarrierEntity(caster, null);
				return;
			}

			GenericBarrierService.sustainBarrierDomainEntity(level, caster);
			// The caster's persistent data stands in for the definition, since it carries the
			// passthrough keys.
			applyPassthroughPlaceholder(level, caster, caster.getPersistentData());
			return;
		}

		if (phase == MANAGED_PHASE_BREAKING) {
			tickManagedBreaking(caster);
			return;
		}

		if (phase == MANAGED_PHASE_COLLAPSING) {
			tickManagedCollapsing(caster);
			return;
		}

		// Charging, building or sealing cannot continue without the owner.
		forceCollapseManagedBarrierNow(caster);
	}

	/**
	 * Decides whether onServerTick should drive this caster. Phases other than breaking and
	 * collapsing qualify only when the owner is offline and offline persistence is allowed.
	 * Breaking and collapsing casters qualify when the owner is offline, or online but no longer
	 * holding the caster's definition, since tickActiveBarriers only walks existing definitions.
	 */
	private static boolean shouldTickManagedBarrierServerSide(LivingEntity caster) {
		if (caster == null || !isManagedBarrierCaster(caster)) {
			return false;
		}

		ServerPlayer owner = resolveManagedBarrierOwner(caster);
		int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
		if (phase != MANAGED_PHASE_BREAKING && phase != MANAGED_PHASE_COLLAPSING) {
			return owner == null && GenericBarrierService.allowsOfflineBarrierPersistence(caster);
		}
		if (owner == null) {
			return true;
		}

		String barrierId = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id");
		return barrierId.isBlank() || findBarrierTag(owner, barrierId) == null;
	}

	/**
	 * Finishes a caster: hands the snapshot to tracked cleanup, releases chunk loading, drops the
	 * cache, the build layout and the snapshot key. When no tracked cleanup was scheduled and both
	 * radii are at most 24, an area cleanup around the center is scheduled instead.
	 */
	private static void finalizeManagedBarrierCollapse(ServerLevel level, LivingEntity caster) {
		Vec3 cleanupCenter = getBarrierCenter(caster);
		double cleanupRadius = getManagedBarrierRadius(caster);
		double cleanupHeightRadius = getManagedBarrierHeightRadius(caster);
		// Scheduling reads the snapshot key, so it must run before that key is removed below.
		boolean scheduledTrackedCleanup = scheduleManagedBarrierCleanup(level, caster);
		BarrierChunkLoadingService.clearBarrierChunks(caster);
		clearTrackedManagedBlockCache(caster);
		clearManagedBuildLayout(caster);
		caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_cleanup_blocks");
		if (!scheduledTrackedCleanup && cleanupRadius <= 24.0D && cleanupHeightRadius <= 24.0D) {
			BarrierArtifactCleanupService.scheduleCleanup(level, cleanupCenter, cleanupRadius, cleanupHeightRadius, 20);
		}

		caster.m_146870_();
	}

	/**
	 * Restores every tracked block first, for casters that never reached a shell-by-shell
	 * collapse.
	 */
	private static void finalizeManagedBarrierCollapseImmediate(ServerLevel level, LivingEntity caster) {
		clearShell(level, caster);
		finalizeManagedBarrierCollapse(level, caster);
	}

	/**
	 * Moves a live barrier. Chunks around both centers are loaded, every tracked block is
	 * restored, stray blocks tagged for this caster or barrier around the old center are restored,
	 * the caster and its values move, the full layout is placed in one call at the new center, and
	 * chunk loading shrinks to the new area.
	 */
	private static void rebuildBarrierShell(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 oldCenter, Vec3 newCenter) {
		BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster), oldCenter, newCenter);
		clearShell(level, caster);
		// The orphan scan still reads the old center, because the caster has not moved yet.
		cleanupOrphanedManagedBarrierBlocks(level, caster);
		caster.m_6021_(newCenter.f_82479_, newCenter.f_82480_, newCenter.f_82481_);
		refreshCasterValues(caster, barrier, newCenter);
		buildShell(level, caster, barrier, newCenter);
		BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
	}

	/**
	 * Copies the definition's shape, hardness and access settings onto the caster and stores the
	 * center under the doma keys read by getBarrierCenter. It then sets the skill, select and cnt2
	 * keys, runs GetDomainBlockProcedure, and copies the domain_outside, domain_inside and
	 * domain_floor strings present afterwards into the managed keys. For curtains the outer block
	 * is replaced with the curtain block.
	 */
	private static void refreshCasterValues(LivingEntity caster, CompoundTag barrier, Vec3 center) {
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier", true);
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_id", barrier.m_128461_("Id"));
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_shell_only", isShellOnly(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_diameter", getDiameter(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_height_scale", getHeightScale(barrier));
		caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_floor_level", getFloorLevel(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_hardness_total", getHardnessTotal(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_hardness_inside_share", getHardnessInsideShare(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_inside_hardness", getInsideHardness(barrier));
		caster.getPersistentData().m_128347_("jujutsucraft_aurelionite:managed_barrier_outside_hardness", getOutsideHardness(barrier));
		// The access keys are what tagged block entities and the offline passthrough path read
		// later.
		copyBarrierAccessState(caster, barrier);
		caster.getPersistentData().m_128347_("x_pos_doma", center.f_82479_);
		caster.getPersistentData().m_128347_("y_pos_doma", center.f_82480_);
		caster.getPersistentData().m_128347_("z_pos_doma", center.f_82481_);
		caster.getPersistentData().m_128347_("skill_domain", 44.0D);
		caster.getPersistentData().m_128347_("select", 0.0D);
		caster.getPersistentData().m_128347_("cnt2", -1.0D);
		GetDomainBlockProcedure.execute(caster);
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_domain_outside", isCurtain(barrier) ? "jujutsucraft_aurelionite:curtain_barrier" : caster.getPersistentData().m_128461_("domain_outside"));
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_domain_inside", caster.getPersistentData().m_128461_("domain_inside"));
		caster.getPersistentData().m_128359_("jujutsucraft_aurelionite:managed_barrier_domain_floor", caster.getPersistentData().m_128461_("domain_floor"));
	}

	/**
	 * Copies the passthrough default, blacklist flag and exception list; the list is copied so
	 * later edits to the definition do not alias the caster's data.
	 */
	private static void copyBarrierAccessState(LivingEntity caster, CompoundTag barrier) {
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_access_default", barrier.m_128471_("DefaultPassthrough"));
		caster.getPersistentData().m_128379_("jujutsucraft_aurelionite:managed_barrier_access_blacklist", barrier.m_128471_("ExceptionBlacklist"));
		caster.getPersistentData().m_128365_("jujutsucraft_aurelionite:managed_barrier_access_exceptions", getExceptions(barrier).m_6426_());
	}

	/**
	 * Places the entire shape layout in one call, with repair on for positions already tracked.
	 */
	private static void buildShell(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center) {
		ListTag shapeLayout = getOrCreateBarrierShapeLayout(barrier);
		ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
		Map<Long, CompoundTag> trackedEntries = getTrackedManagedBlockMap(caster, placedBlocks);
		placeManagedLayoutBatch(level, caster, barrier, center, shapeLayout, placedBlocks, trackedEntries, 0, Integer.MAX_VALUE, true);
	}

	/**
	 * Seal pass: walks the given layout with repair on, so tracked blocks that were broken get
	 * placed again.
	 */
	private static int repairShellBatch(ServerLevel level, LivingEntity caster, CompoundTag barrier, ListTag shapeLayout, ListTag placedBlocks, Map<Long, CompoundTag> trackedEntries, int startIndex, int batchSize) {
		return placeManagedLayoutBatch(level, caster, barrier, getBarrierCenter(caster), shapeLayout, placedBlocks, trackedEntries, startIndex, batchSize, true);
	}

	/**
	 * Variant that resolves the layout and tracked blocks itself; without repair it uses an empty
	 * map and ignores existing entries.
	 */
	private static int placeManagedLayoutBatch(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, int startIndex, int batchSize, boolean allowRepair) {
		ListTag shapeLayout = getOrCreateBarrierShapeLayout(barrier);
		ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
		Map<Long, CompoundTag> trackedEntries = allowRepair ? getTrackedManagedBlockMap(caster, placedBlocks) : new HashMap<>();
		return placeManagedLayoutBatch(level, caster, barrier, center, shapeLayout, placedBlocks, trackedEntries, startIndex, batchSize, allowRepair);
	}

	// Returns the next layout index to place, or -1 once the whole layout has been placed.
	private static int placeManagedLayoutBatch(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, ListTag shapeLayout, ListTag placedBlocks, Map<Long, CompoundTag> trackedEntries, int startIndex, int batchSize, boolean allowRepair) {
		// For example, start 300 with batch 96 on a 350-entry layout places entries 300 to 349 and
		// returns -1. At least one entry is placed per call.
		String barrierId = barrier.m_128461_("Id");
		int safeStart = Math.max(startIndex, 0);
		int endExclusive = Math.min(shapeLayout.size(), safeStart + Math.max(batchSize, 1));
		BlockPos origin = getManagedBarrierGridOrigin(center);
		for (int index = safeStart; index < endExclusive; index++) {
			CompoundTag entry = shapeLayout.m_128728_(index);
			BlockPos pos = origin.m_7918_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
			ManagedBlockLayer layer = ManagedBlockLayer.values()[entry.m_128451_("layer")];
			String explicitBlockState = entry.m_128461_("state");
			placeManagedBlock(level, pos, caster, barrierId, layer, explicitBlockState, placedBlocks, trackedEntries, allowRepair);
		}

		return endExclusive >= shapeLayout.size() ? -1 : endExclusive;
	}

	/**
	 * Variant that resolves the shape layout and tracked blocks itself.
	 */
	private static int placeManagedLayoutUntilRank(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, int startIndex, double maxRank, boolean allowRepair, int maxPlacements) {
		ListTag shapeLayout = getOrCreateBarrierShapeLayout(barrier);
		ListTag placedBlocks = getOrCreateTrackedBlocks(caster);
		Map<Long, CompoundTag> trackedEntries = allowRepair ? getTrackedManagedBlockMap(caster, placedBlocks) : new HashMap<>();
		return placeManagedLayoutUntilRank(level, caster, barrier, center, shapeLayout, placedBlocks, trackedEntries, startIndex, maxRank, allowRepair, maxPlacements);
	}

	// Places layout entries in order until one ranks above maxRank or maxPlacements is reached.
	private static int placeManagedLayoutUntilRank(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center, ListTag shapeLayout, ListTag placedBlocks, Map<Long, CompoundTag> trackedEntries, int startIndex, double maxRank, boolean allowRepair, int maxPlacements) {
		String barrierId = barrier.m_128461_("Id");
		// An empty layout or an index past the end is already complete.
		if (shapeLayout.isEmpty()) {
			return -1;
		}

		int index = Math.max(startIndex, 0);
		if (index >= shapeLayout.size()) {
			return -1;
		}

		int placements = 0;
		BlockPos origin = getManagedBarrierGridOrigin(center);
		while (index < shapeLayout.size() && placements < Math.max(maxPlacements, 1)) {
			CompoundTag entry = shapeLayout.m_128728_(index);
			// The small tolerance keeps entries whose rank rounds just above maxRank in the
			// current step.
			if (getLayoutEntryRank(entry) > maxRank + 1.0E-6D) {
				break;
			}

			BlockPos pos = origin.m_7918_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
			ManagedBlockLayer layer = ManagedBlockLayer.values()[entry.m_128451_("layer")];
			String explicitBlockState = entry.m_128461_("state");
			placeManagedBlock(level, pos, caster, barrierId, layer, explicitBlockState, placedBlocks, trackedEntries, allowRepair);
			index++;
			placements++;
		}

		return index >= shapeLayout.size() ? -1 : index;
	}

	/**
	 * Creates the tracked list when it is missing and stores it on the caster, so additions
	 * persist.
	 */
	private static ListTag getOrCreateTrackedBlocks(LivingEntity caster) {
		CompoundTag data = caster.getPersistentData();
		if (!data.m_128425_("jujutsucraft_aurelionite:managed_barrier_blocks", 9)) {
			ListTag placedBlocks = new ListTag();
			data.m_128365_("jujutsucraft_aurelionite:managed_barrier_blocks", placedBlocks);
			return placedBlocks;
		}

		return data.m_128437_("jujutsucraft_aurelionite:managed_barrier_blocks", 10);
	}

	/**
	 * Packed positions of every entry in a list.
	 */
	private static Set<Long> getTrackedManagedBlockSet(ListTag placedBlocks) {
		Set<Long> tracked = new HashSet<>();
		for (int index = 0; index < placedBlocks.size(); index++) {
			CompoundTag entry = placedBlocks.m_128728_(index);
			tracked.add(BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")));
		}

		return tracked;
	}

	// Reuses the cached position map while the tracked block revision and size are unchanged.
	static Map<Long, CompoundTag> getTrackedManagedBlockMap(LivingEntity caster, ListTag placedBlocks) {
		// Without a caster there is nothing to key a cache on, so a fresh map is returned.
		if (caster == null) {
			return getTrackedManagedBlockMap(placedBlocks);
		}

		int revision = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_blocks_revision");
		ManagedTrackedBlockCache cached = MANAGED_TRACKED_BLOCK_CACHE.get(caster.m_20148_());
		// The cached map is shared: placeManagedBlock adds to both the list and this map together,
		// so sizes stay equal and the cache stays valid after placements.
		if (cached != null && cached.revision() == revision && cached.entries().size() == placedBlocks.size()) {
			return cached.entries();
		}

		Map<Long, CompoundTag> tracked = getTrackedManagedBlockMap(placedBlocks);
		MANAGED_TRACKED_BLOCK_CACHE.put(caster.m_20148_(), new ManagedTrackedBlockCache(revision, tracked));
		return tracked;
	}

    /**
     * Later entries at the same position overwrite earlier ones in the map.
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
     * Bumping the stored revision and dropping the map forces the next lookup to rebuild.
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
     * Used when the tracked list is removed entirely, so the revision key goes too.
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
     * Replaces the tracked list with a reordered copy and invalidates the cache, because the
     * cached map points at the entry objects of the old list.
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

        persistentData.m_128365_("jujutsucraft_aurelionite:managed_barrier_blocks", reordered);
        invalidateTrackedManagedBlockCache(player);
    }

    /**
     * Restores and removes up to maxRemovals non-shell entries, walking backward from the end of
     * the list; shell entries stay. An empty result drops the list key and the cache.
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
        int budget = Math.max(maxRemovals, 1);
        // Walking backward keeps removals from shifting entries not yet visited.
        for (int i = placedBlocks.size() - 1; i >= 0 && removed < budget; i--) {
            CompoundTag entry = placedBlocks.m_128728_(i);
            String currentState = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
            if (isManagedShellBlockString(currentState)) {
                continue;
            }

            BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            if (shouldRestoreManagedBlock(world, pos, currentState)) {
                String currentBlock = entry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block");
                restoreTrackedBlock(world, pos, currentBlock);
            }
            placedBlocks.remove(i);
            removed++;
        }

        if (placedBlocks.isEmpty()) {
            persistentData.m_128473_("jujutsucraft_aurelionite:managed_barrier_blocks");
            clearTrackedManagedBlockCache(player);
            return;
        }

        // The cache is only invalidated when something was removed.
        if (removed > 0) {
            invalidateTrackedManagedBlockCache(player);
        }
    }

    /**
     * Restores every tracked block at once and drops the tracked list. As in clearBuildPreview,
     * stable originals go back bottom-up first, and fragile ones are retried for up to four passes
     * and then forced.
     */
    private static void clearShell(ServerLevel world, LivingEntity player) {
        // Phased cells are put back first, so each tracked position shows its placed block again.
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

        // Fragile entries still delayed after the passes are restored without waiting.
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
     * Scans the box around the caster's current center for barrier blocks. Stale tagged blocks
     * whose caster is gone and untagged orphans are handled by the two helpers. Remaining blocks
     * tagged with this barrier's id or this caster's UUID get their old block back.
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
                    // Blocks belonging to other barriers or casters are left alone.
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
     * Places or claims a jujutsu barrier block at pos for this barrier. A barrier block already
     * there is first checked for orphan status. A block with this barrier's id is re-tagged, a
     * native barrier block is adopted, and one that is not a replaceable placeholder refuses the
     * placement. Otherwise a new barrier block is set and its entity is tagged with the old block,
     * caster, barrier id and layer.
     */
    private static boolean placeManagedBarrierBlock(ServerLevel world, BlockPos pos, LivingEntity player,
            String barrierId, String oldBlock) {
        BlockEntity existingEntity = world.m_7702_(pos);
        if (DomainBarrierUtil.isBarrier(world, pos)) {
            // After an orphan is cleared the block entity is read again, since the old one may be
            // gone.
            if (clearBlockingOrphanBarrierArtifact(world, pos, existingEntity)) {
                existingEntity = world.m_7702_(pos);
            }

            if (DomainBarrierUtil.isBarrier(world, pos)) {
                if (existingEntity != null && barrierId
                        .equals(existingEntity.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id"))) {
                    existingEntity.getPersistentData().m_128359_("caster", player.m_20148_().toString());
                    existingEntity.getPersistentData().m_128359_("old_block", oldBlock);
                    applyManagedBlockEntityData(existingEntity, player, barrierId, ManagedBlockLayer.OUTSIDE);
                    return true;
                }
                // Native barrier blocks keep working as this barrier's blocks instead of being
                // overwritten.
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

        Block barrierBlock = ForgeRegistries.BLOCKS
                .getValue(ResourceLocation.parse("jujutsucraft:jujutsu_barrier"));
        // Without the registered barrier block nothing can be placed.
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
     * A barrier block may be overwritten when it carries this barrier's id, this caster's UUID, or
     * the same owner string as the caster.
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
     * A barrier block that records an old block but carries no managed markers belongs to native
     * barrier code and can be taken over.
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
     * Prefers the old block an existing barrier block recorded, so replacing that barrier later
     * restores the original terrain rather than the barrier.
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
     * Runs each tick for ACTIVE barriers. It finds permitted entities near the shell, collects the
     * shell blocks their motion-stretched boxes overlap, and lets updatePhasedManagedBlocks swap
     * those to in_barrier while putting back any no longer needed. event is either a definition or
     * the caster's own data; both carry the passthrough keys.
     */
    private static void applyPassthroughPlaceholder(ServerLevel world, LivingEntity player, CompoundTag event) {
        if (world == null || player == null || event == null) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        // With nothing tracked, any leftover phased cells are restored and the pass ends.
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
        double searchRadius = horizontalRadius + MANAGED_PASSTHROUGH_SEARCH_PADDING;
        double searchHeight = heightRadius + MANAGED_PASSTHROUGH_SEARCH_PADDING;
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

        // Definitions carry Id; caster data carries the managed id key.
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
     * First restores phased positions no longer wanted, iterating backward so removals do not skip
     * entries, then phases newly wanted positions. Only positions whose swap succeeded are
     * recorded, and an empty list drops the key.
     */
    private static void updatePhasedManagedBlocks(ServerLevel world, LivingEntity player, Set<Long> occludedKeys,
            ListTag placedBlocks, String barrierId) {
        ListTag phasedBlocks = getOrCreatePhasedBlocks(player);
        Map<Long, CompoundTag> trackedByKey = getTrackedManagedBlockMap(player, placedBlocks);
        // The set of already phased keys is taken before removal, so newly wanted keys are
        // compared with the starting state.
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
            if (phaseManagedBlock(world, pos)) {
                CompoundTag phasedEntry = new CompoundTag();
                phasedEntry.m_128405_("x", pos.m_123341_());
                phasedEntry.m_128405_("y", pos.m_123342_());
                phasedEntry.m_128405_("z", pos.m_123343_());
                phasedBlocks.add(phasedEntry);
            }
        }

        if (phasedBlocks.isEmpty()) {
            player.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_phased_blocks");
        }
    }

    /**
     * Puts every phased position back to its tracked block and drops the phased list. Callers use
     * it before collapsing, rebuilding or re-tagging, so the tracked blocks are real again.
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
     * Keeps an existing non-empty snapshot, so repeated collapse calls keep the first one.
     * Positions from the tracked and phased lists are merged without duplicates.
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

    /**
     * Copies only the coordinates; the cleanup service works from positions.
     */
    private static void appendManagedCleanupSnapshotEntries(ListTag target, Set<Long> seenBlocks, ListTag source) {
        if (target == null || seenBlocks == null || source == null || source.isEmpty()) {
            return;
        }

        for (int i = 0; i < source.size(); i++) {
            CompoundTag entry = source.m_128728_(i);
            long key = BlockPos.m_121882_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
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
     * Hands the snapshot over and returns false when there was none, which lets finalize fall back
     * to an area cleanup.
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
     * Swaps a shell cell to the in_barrier block.
     */
    private static boolean phaseManagedBlock(ServerLevel level, BlockPos pos) {
        return placeSimpleManagedBlock(level, pos, "jujutsucraft:in_barrier");
    }

    /**
     * Puts back what the tracked entry records: curtain blocks as plain blocks, jujutsu barrier
     * blocks through placeManagedBarrierBlock so their entity is tagged again, and anything else
     * as recorded. Untracked positions are ignored.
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
     * Only entities spawned by the barrier's owner or allowed by the passthrough rules phase the
     * shell, and only when near or inside the padded volume.
     */
    private static boolean shouldPhaseManagedBarrierForEntity(LivingEntity caster, CompoundTag barrier, Entity entity,
            Vec3 center, double radius, double heightRadius) {
        if (caster == null || barrier == null || entity == null || center == null) return false;
        if (!isTechniqueSpawnOwnedByBarrier(caster, entity) && !allowsPassthrough(barrier, entity)) return false;
        // Bounding box stretched along the current motion so fast entities phase the shell ahead of contact
        AABB expandedBox = entity.m_20191_()
                .m_82369_(entity.m_20184_().m_82490_(MANAGED_PASSTHROUGH_PREDICT_SCALE))
                .m_82400_(MANAGED_PASSTHROUGH_BOX_INFLATION);
        return intersectsBarrierVolume(center, radius + MANAGED_PASSTHROUGH_SEARCH_PADDING, heightRadius + MANAGED_PASSTHROUGH_SEARCH_PADDING, expandedBox)
                || isInsideVolume(center, radius + MANAGED_PASSTHROUGH_SEARCH_PADDING, heightRadius + MANAGED_PASSTHROUGH_SEARCH_PADDING, entity.m_20182_());
    }

    private static boolean isExceptionListed(CompoundTag barrier, Entity entity) {
        if (barrier == null) return false;
        return isExceptionListed(getExceptions(barrier), entity,
                barrier.m_128471_("ExceptionBlacklist"), barrier.m_128471_("DefaultPassthrough"));
    }

    /**
     * Example: whitelist mode (blacklist false) with default false lets listed entities through
     * and blocks the rest; blacklist true with default true blocks only the listed ones; blacklist
     * false with default true lets everyone through.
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
     * Same rule as the ListTag variant, for plain string lists taken from snapshots and tagged
     * data.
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
     * group:entity matches anything, group:player players, group:mob mobs that are not players,
     * player:<uuid> one player, and type:<registry id> one entity type.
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
     * Collects tracked shell positions inside an entity's stretched, inflated box, and only when
     * that box reaches the padded barrier volume. Non-shell blocks are never phased.
     */
    private static void collectPhasedManagedBlocks(Entity entity, Vec3 center, double radius, double heightRadius,
            Map<Long, CompoundTag> trackedEntries, Set<Long> desiredPhased) {
        AABB phaseBox = entity.m_20191_()
                .m_82369_(entity.m_20184_().m_82490_(MANAGED_PASSTHROUGH_PREDICT_SCALE))
                .m_82400_(MANAGED_PASSTHROUGH_BOX_INFLATION);
        if (!intersectsBarrierVolume(center, radius + MANAGED_PASSTHROUGH_SEARCH_PADDING, heightRadius + MANAGED_PASSTHROUGH_SEARCH_PADDING, phaseBox)
                && !isInsideVolume(center, radius + MANAGED_PASSTHROUGH_SEARCH_PADDING, heightRadius + MANAGED_PASSTHROUGH_SEARCH_PADDING, entity.m_20182_())) {
            return;
        }

        // The box corners are floored to block coordinates, so partially covered cells count.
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
                    if (desiredPhased.size() >= MANAGED_MAX_PASSTHROUGH_PHASE_BLOCKS) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * One charging tick. A hold-required charge whose key was released collapses at once.
     * Otherwise the timer rises, the player is held still and the charge bar shows progress; when
     * the timer reaches the hold ticks the caster moves to BUILDING with its counters reset, a
     * fresh build layout and its domain entity set up.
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
        // The player cannot move while the charge is running.
        holdPlayerStill(player);
        showChargeBar(player, timer);
        if (timer < GenericBarrierService.getBarrierHoldTicks()) return;

        clearActionbar(player);
        // Charge complete: switch to the building phase
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", MANAGED_PHASE_BUILDING);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_drain_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_build_index", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_seal_index", 0);
        caster.getPersistentData().m_128347_("cnt1", 0.0D);
        caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_charge_require_hold");
        caster.getPersistentData().m_128473_("jujutsucraft_aurelionite:managed_barrier_charge_held");
        clearManagedBuildLayout(caster);
        if (caster.m_9236_() instanceof ServerLevel level) {
            GenericBarrierService.ensureBarrierDomainEntity(level, caster);
            GenericBarrierService.sustainBarrierDomainEntity(level, caster);
        }
    }

    /**
     * One building tick. Upkeep is paid first and failure collapses the barrier. Empty barriers
     * grow outward from the build source one block of radius per tick. The other modes place
     * layout entries at an even rate over the target build ticks. Either path starts sealing once
     * every entry has been placed.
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
        // The stored build index is where this tick resumes in the build layout.
        int currentIndex = Math.max(caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_build_index"), 0);
        // Entities caught below the new floor are moved up onto it each tick.
        if (!isShellOnly(barrier)) {
            liftContainedEntitiesAboveFloor(level, caster, barrier, center);
        }

        if (isEmptyBarrier(barrier)) {
            if (currentIndex >= buildLayout.size()) {
                beginManagedBarrierSealing(caster);
                return;
            }

            // Grow the barrier outward from the build source (clamped onto the shell), one block of radius per tick
            double rad = Math.max(getBarrierRadius(barrier), 0.75D);
            double hRad = Math.max(getBarrierHeightRadius(barrier), 0.75D);
            BlockPos gridOrigin = getManagedBarrierGridOrigin(center);
            // Without a stored source the build starts from the center.
            Vec3 effSource = (source == null) ? center : source;
            Vec3 rel = effSource.m_82546_(center);
            double sDy = rel.f_82480_ * (rad / Math.max(hRad, 0.0001D));
            double sDistSq = rel.f_82479_ * rel.f_82479_ + rel.f_82481_ * rel.f_82481_ + sDy * sDy;
            double bx, by, bz;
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
            // Source offsets are rounded to the grid, to match the integer offsets in the layout.
            int boX = Math.round((float) bx) - gridOrigin.m_123341_();
            int boY = Math.round((float) by) - gridOrigin.m_123342_();
            int boZ = Math.round((float) bz) - gridOrigin.m_123343_();
            // The timer holds the current growth radius. Each tick takes the layout entries whose
            // squared distance to the source is at most timer squared: tick 0 takes only the
            // source cell, tick 3 everything within 3 blocks. The layout is sorted by that
            // distance, so scanning stops at the first entry beyond it.
            int buildStep = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer");
            double shellSq = (double) buildStep * buildStep;
            int targetIdx = currentIndex;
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
            caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_build_index", nextIdx < 0 ? buildLayout.size() : nextIdx);
            buildStep++;
            caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", buildStep);
            caster.getPersistentData().m_128347_("cnt1", (double) buildStep);
            if (nextIdx < 0 || currentIndex >= buildLayout.size()) {
                beginManagedBarrierSealing(caster);
            }
            return;
        }

        // Other modes spread placement evenly: with 1000 entries and 20 target ticks the target
        // index rises by 50 per tick, capped per call by the batch size.
        int targetTicks = Math.max(getManagedBuildTicks(level, caster, barrier), Mth.m_14165_((double) buildLayout.size() / Math.max(MANAGED_MAX_BUILD_BATCH_SIZE, 1)));
        int buildStep = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_timer");
        if (buildStep < targetTicks) {
            buildStep++;
            caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", buildStep);
            caster.getPersistentData().m_128347_("cnt1", (double) buildStep);
        }

        // Target index is ceil(size * step / targetTicks), clamped to the layout size.
        int targetIndex = Mth.m_14045_(Mth.m_14165_((double) buildLayout.size() * Math.max(buildStep, 0) / Math.max(targetTicks, 1)), 0, buildLayout.size());
        int pendingPlacements = Math.max(targetIndex - currentIndex, 0);
        int nextIndex = pendingPlacements <= 0
                ? currentIndex
                : placeManagedLayoutBatch(level, caster, barrier, center, buildLayout, placedBlocks, trackedEntries, currentIndex, Math.min(pendingPlacements, getManagedBuildBatchSize(buildLayout, targetTicks)), true);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_build_index", nextIndex < 0 ? buildLayout.size() : nextIndex);
        // Sealing starts only after the full build time has elapsed and the last entry is placed.
        if (buildStep >= targetTicks && nextIndex < 0) {
            beginManagedBarrierSealing(caster);
        }
    }

    /**
     * One sealing tick. Upkeep is paid again, then the build layout is walked in batches with
     * repair on, placing back any tracked block that no longer matches. When the walk reaches the
     * end the barrier turns ACTIVE.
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
     * Resets the timer and the seal counters so sealing walks the layout from its start.
     */
    private static void beginManagedBarrierSealing(LivingEntity caster) {
        if (caster == null) return;
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", MANAGED_PHASE_SEALING);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_timer", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_seal_index", 0);
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_seal_pass", 0);
    }

    /**
     * Active barriers keep no build or seal counters and no build layout; the upkeep drain starts
     * from zero.
     */
    private static void activateManagedBarrier(LivingEntity caster) {
        if (caster == null) return;
        caster.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_phase", MANAGED_PHASE_ACTIVE);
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
     * Center priority: explicit override, then the live caster's center, then the definition's
     * center. The definition's size is used in every case.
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

    private static BarrierTeleportZoneSavedData.Zone getTeleportBlockingZone(ServerPlayer player, CompoundTag barrier, Vec3 overrideCenter) {
        if (player == null || barrier == null || !(player.m_9236_() instanceof ServerLevel level)) return null;
        // Defaults to the placement target, offsets included.
        Vec3 center = overrideCenter == null ? resolveBarrierPlacementTarget(player, barrier) : overrideCenter;
        return BarrierTeleportZoneSavedData.getBlockingZone(level, center, Math.max(getBarrierRadius(barrier), 0.75D), Math.max(getBarrierHeightRadius(barrier), 0.75D));
    }

    private static void initializeManagedHookState(LivingEntity caster, Vec3 source) {
        GenericBarrierService.initializeBarrierHookState(caster, getBarrierCenter(caster), source, 44.0D);
    }

    /**
     * Build duration grows with the distance from the source to the far side of the barrier. For
     * example, source 10 blocks off in x with radius and height radius 9 gives 21, 11 and 11 per
     * axis, sqrt(683) rounded up to 27, plus 1 is 28. The result never drops below the generic
     * build ticks.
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
     * For example, 2000 entries give 125 per tick, and 800 entries give the minimum 96.
     */
    private static int getManagedSealBatchSize(ListTag buildLayout) {
        int layoutSize = buildLayout == null ? 0 : buildLayout.size();
        if (layoutSize <= 0) return MANAGED_MIN_SEAL_BATCH_SIZE;
        return Mth.m_14045_(layoutSize / 16, MANAGED_MIN_SEAL_BATCH_SIZE, MANAGED_MAX_SEAL_BATCH_SIZE);
    }

    /**
     * Entries per tick for an even build, clamped to 96..320; 1000 entries over 20 ticks gives 50,
     * raised to 96.
     */
    private static int getManagedBuildBatchSize(ListTag buildLayout, int targetTicks) {
        int layoutSize = buildLayout == null ? 0 : buildLayout.size();
        if (layoutSize <= 0) return MANAGED_MIN_BUILD_BATCH_SIZE;
        if (targetTicks <= 0) return MANAGED_MAX_BUILD_BATCH_SIZE;
        return Mth.m_14045_(Mth.m_14165_((double) layoutSize / (double) targetTicks), MANAGED_MIN_BUILD_BATCH_SIZE, MANAGED_MAX_BUILD_BATCH_SIZE);
    }

    private static ManagedBlockLayer classifyManagedBlock(BlockPos pos, Vec3 center, double radius, double heightRadius) {
        return classifyManagedBlock(pos, center, radius, heightRadius, false);
    }

	/**
	 * Offsets are origin minus position, matching createManagedLayoutEntry's negated dy; the floor
	 * level is fixed at 0.
	 */
	private static ManagedBlockLayer classifyManagedBlock(BlockPos pos, Vec3 center, double radius, double heightRadius,
			boolean shellOnly) {
		if (pos != null && center != null) {
			BlockPos origin = getManagedBarrierGridOrigin(center);
			double dx = origin.m_123341_() - pos.m_123341_();
			double dy = origin.m_123342_() - pos.m_123342_();
			double dz = origin.m_123343_() - pos.m_123343_();
			return classifyManagedSample(dx, dy, dz, radius, heightRadius, 0, shellOnly);
		}
		return ManagedBlockLayer.NONE;
	}

	private static ManagedBlockLayer classifyManagedSample(double dx, double dy, double dz, double radius,
			double heightRadius, int floorLevel, boolean shellOnly) {
		return classifyManagedSample(dx, dy, dz, radius, heightRadius, floorLevel, shellOnly, 1.0D, 1.0D);
	}

	// Outer shell first, then the inner shell, then the floor slice; everything else is left untouched.
	private static ManagedBlockLayer classifyManagedSample(double dx, double dy, double dz, double radius,
			double heightRadius, int floorLevel, boolean shellOnly, double outsideShellThickness,
			double insideShellThickness) {
		// With radius 9 and both thicknesses 1: scaled distance squared of 81 or more is NONE,
		// 64..81 OUTSIDE, 49..64 INSIDE (OUTSIDE when shell-only), and below 49 FLOOR only on the
		// floor row.
		double distanceSq = scaledEllipsoidDistanceSq(dx, dy, dz, radius, heightRadius);
		double outerRadiusSq = radius * radius;
		if (distanceSq >= outerRadiusSq) {
			return ManagedBlockLayer.NONE;
		}
		double outsideInnerRadius = Math.max(radius - outsideShellThickness, 0.0D);
		if (distanceSq >= outsideInnerRadius * outsideInnerRadius) {
			return ManagedBlockLayer.OUTSIDE;
		}
		double insideInnerRadius = Math.max(radius - outsideShellThickness - insideShellThickness, 0.0D);
		if (shellOnly) {
			return distanceSq >= insideInnerRadius * insideInnerRadius ? ManagedBlockLayer.OUTSIDE
					: ManagedBlockLayer.NONE;
		}
		if (distanceSq >= insideInnerRadius * insideInnerRadius) {
			return ManagedBlockLayer.INSIDE;
		}
		// With floor level 0 the floor is the row where rounded dy is 0, the center row.
		int floorDy = clampFloorLevel(floorLevel);
		int roundedDy = (int) Math.round(dy);
		if (roundedDy >= floorDy && roundedDy < floorDy + 1) {
			return ManagedBlockLayer.FLOOR;
		}
		return ManagedBlockLayer.NONE;
	}

	/**
	 * EMPTY mode: neither the curtain nor the shell-only flag.
	 */
	private static boolean isEmptyBarrier(CompoundTag barrier) {
		return barrier != null && !isCurtain(barrier) && !isShellOnly(barrier);
	}

	/**
	 * Caster-side check of the same mode, from the stored outer block and shell-only flag.
	 */
	private static boolean isEmptyManagedBarrier(LivingEntity caster) {
		return caster != null && !isCurtainManagedBarrier(caster)
				&& !caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only");
	}

	/**
	 * Orders the layout by distance from a build origin: the source itself when it lies inside the
	 * ellipsoid, otherwise the point where the line from center to source meets the surface. Ties
	 * go to cells farther from the center row, then lower y, then x and z.
	 */
	private static ListTag buildNativeStyleEmptyBarrierLayout(ListTag baseLayout, Vec3 center, Vec3 source,
			double radius, double heightRadius) {
		if (baseLayout != null && !baseLayout.isEmpty()) {
			BlockPos origin = getManagedBarrierGridOrigin(center == null ? Vec3.f_82478_ : center);
			Vec3 effectiveSource = source == null ? center : source;
			Vec3 rel = effectiveSource.m_82546_(center);
			double scaledDy = rel.f_82480_ * (radius / Math.max(heightRadius, 0.0001D));
			double scaledDistSq = rel.f_82479_ * rel.f_82479_ + rel.f_82481_ * rel.f_82481_ + scaledDy * scaledDy;
			// A source outside the ellipsoid is pulled back onto its surface.
			Vec3 buildOrigin;
			if (scaledDistSq < radius * radius) {
				buildOrigin = effectiveSource;
			} else {
				double scaledDist = Math.sqrt(scaledDistSq);
				double t = radius / scaledDist;
				buildOrigin = center.m_82520_(rel.f_82479_ * t, rel.f_82480_ * t, rel.f_82481_ * t);
			}
			// Rounded build origin as an offset from the grid origin, in the same frame as the
			// layout entries.
			int buildOffsetX = Math.round((float) buildOrigin.f_82479_) - origin.m_123341_();
			int buildOffsetY = Math.round((float) buildOrigin.f_82480_) - origin.m_123342_();
			int buildOffsetZ = Math.round((float) buildOrigin.f_82481_) - origin.m_123343_();
			List<CompoundTag> orderedEntries = new ArrayList<>(baseLayout.size());
			for (int index = 0; index < baseLayout.size(); index++) {
				orderedEntries.add(baseLayout.m_128728_(index).m_6426_());
			}
			orderedEntries.sort(Comparator.comparingDouble((CompoundTag layoutEntry) -> layoutEntrySourceDistanceSq(
					layoutEntry, buildOffsetX, buildOffsetY, buildOffsetZ))
					.thenComparingInt(layoutEntry -> -Math.abs(layoutEntry.m_128451_("y")))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("y"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("x"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("z")));
			ListTag reordered = new ListTag();
			for (CompoundTag entry : orderedEntries) {
				reordered.add(entry);
			}
			return reordered;
		}
		return new ListTag();
	}

	/**
	 * Orders a curtain layout by rank first, which runs top-down; within equal rank by distance
	 * from the source, then by angle around the center, then by the same y, x and z tiebreaks.
	 */
	private static ListTag buildCurtainStyleBuildLayout(ListTag baseLayout, Vec3 center, Vec3 source) {
		if (baseLayout != null && !baseLayout.isEmpty()) {
			BlockPos origin = getManagedBarrierGridOrigin(center == null ? Vec3.f_82478_ : center);
			Vec3 effectiveSource = source == null ? center : source;
			int sourceOffsetX = Math.round((float) effectiveSource.f_82479_) - origin.m_123341_();
			int sourceOffsetY = Math.round((float) effectiveSource.f_82480_) - origin.m_123342_();
			int sourceOffsetZ = Math.round((float) effectiveSource.f_82481_) - origin.m_123343_();
			List<CompoundTag> orderedEntries = new ArrayList<>(baseLayout.size());
			for (int index = 0; index < baseLayout.size(); index++) {
				orderedEntries.add(baseLayout.m_128728_(index).m_6426_());
			}
			orderedEntries.sort(Comparator.comparingDouble(BarrierControlService::getLayoutEntryRank)
					.thenComparingDouble(layoutEntry -> layoutEntrySourceDistanceSq(layoutEntry, sourceOffsetX,
							sourceOffsetY, sourceOffsetZ))
					.thenComparingDouble(BarrierControlService::layoutEntryAngularPhase)
					.thenComparingInt(layoutEntry -> -Math.abs(layoutEntry.m_128451_("y")))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("y"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("x"))
					.thenComparingInt(layoutEntry -> layoutEntry.m_128451_("z")));
			ListTag reordered = new ListTag();
			for (CompoundTag entry : orderedEntries) {
				reordered.add(entry);
			}
			return reordered;
		}
		return new ListTag();
	}

	/**
	 * Squared distance from an entry's offset to a source offset, in blocks.
	 */
	private static double layoutEntrySourceDistanceSq(CompoundTag entry, int sourceOffsetX, int sourceOffsetY,
			int sourceOffsetZ) {
		int dx = entry.m_128451_("x") - sourceOffsetX;
		int dy = entry.m_128451_("y") - sourceOffsetY;
		int dz = entry.m_128451_("z") - sourceOffsetZ;
		return dx * dx + dy * dy + dz * dz;
	}

	private static double layoutEntryCenterDistanceSq(CompoundTag entry) {
		int dx = entry.m_128451_("x");
		int dy = entry.m_128451_("y");
		int dz = entry.m_128451_("z");
		return dx * dx + dy * dy + dz * dz;
	}

	// Horizontal angle around the center, normalized to the range 0..1.
	private static double layoutEntryAngularPhase(CompoundTag entry) {
		return (Math.atan2(entry.m_128451_("z"), entry.m_128451_("x")) + 3.141592653589793D) / 6.283185307179586D;
	}

	/**
	 * Works on tracked entries, which hold world positions, by subtracting the grid origin first.
	 */
	private static double trackedEntrySourceDistanceSq(CompoundTag entry, BlockPos origin, int sourceOffsetX,
			int sourceOffsetY, int sourceOffsetZ) {
		int dx = entry.m_128451_("x") - origin.m_123341_() - sourceOffsetX;
		int dy = entry.m_128451_("y") - origin.m_123342_() - sourceOffsetY;
		int dz = entry.m_128451_("z") - origin.m_123343_() - sourceOffsetZ;
		return dx * dx + dy * dy + dz * dz;
	}

	private static double trackedEntryCenterDistanceSq(CompoundTag entry, BlockPos origin) {
		int dx = entry.m_128451_("x") - origin.m_123341_();
		int dy = entry.m_128451_("y") - origin.m_123342_();
		int dz = entry.m_128451_("z") - origin.m_123343_();
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Lower ranks are placed first, starting from the top pole. Rank is the distance from the pole
	 * row plus a quarter of the horizontal distance plus a layer bias; curtains use a fifth and no
	 * bias. For example, with height radius 9 a top OUTSIDE cell at y 9 has rank 0, and an OUTSIDE
	 * cell at y 0, x 9 has rank 11.25.
	 */
	private static double layoutBuildRank(int dx, int dy, int dz, double radius, double heightRadius, boolean curtain,
			ManagedBlockLayer layer) {
		int poleOffsetY = Mth.m_14165_(heightRadius);
		double distanceFromTop = Math.abs(poleOffsetY - dy);
		double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
		if (curtain) {
			return distanceFromTop + horizontalDistance * 0.2D;
		}
		double bias;
		switch (layer) {
			case OUTSIDE:
				bias = 0.0D;
				break;
			case INSIDE:
				bias = 0.3D;
				break;
			case FLOOR:
			case UNDERFLOOR_FILL:
				bias = 0.45D;
				break;
			case CUSTOM:
				bias = 0.55D;
				break;
			case CLEAR:
				bias = 0.65D;
				break;
			case NONE:
				bias = 1.0D;
				break;
			default:
				throw new IncompatibleClassChangeError();
		}
		double layerBias = bias;
		return distanceFromTop + horizontalDistance * 0.25D + layerBias;
	}

	/**
	 * Entries without a stored rank count as 0.
	 */
	private static double getLayoutEntryRank(CompoundTag entry) {
		return entry.m_128425_("rank", 6) ? entry.m_128459_("rank") : 0.0D;
	}

	/**
	 * The last entry holds the largest rank, because the shape layout is sorted by rank first.
	 */
	private static double getMaxLayoutRank(ListTag shapeLayout) {
		if (shapeLayout != null && !shapeLayout.isEmpty()) {
			return getLayoutEntryRank(shapeLayout.m_128728_(shapeLayout.size() - 1));
		}
		return 0.0D;
	}

	/**
	 * The two block strings that form the outer shell; only these are phased and restored through
	 * the shell paths.
	 */
	private static boolean isManagedShellBlockString(String placedBlock) {
		return "jujutsucraft:jujutsu_barrier".equals(placedBlock)
				|| "jujutsucraft_aurelionite:curtain_barrier".equals(placedBlock);
	}

	/**
	 * Tiebreak on equal rank, ascending: CLEAR first, then floor and fill, inside, outside,
	 * custom.
	 */
	private static int layerBuildPriority(ManagedBlockLayer layer) {
		int priority;
		switch (layer) {
			case OUTSIDE:
				priority = 3;
				break;
			case INSIDE:
				priority = 2;
				break;
			case FLOOR:
				priority = 1;
				break;
			case UNDERFLOOR_FILL:
				priority = 1;
				break;
			case CUSTOM:
				priority = 4;
				break;
			case CLEAR:
				priority = 0;
				break;
			case NONE:
				priority = 5;
				break;
			default:
				throw new IncompatibleClassChangeError();
		}
		return priority;
	}

	/**
	 * Places one layout entry and records it. A tracked position is only repaired, and only when
	 * repair is on and the entry still expects the same block. An untracked position first has its
	 * old block resolved, then gets a barrier block, curtain block or plain block depending on the
	 * layer. The new entry is added to both the list and the map, which keeps the cached map
	 * valid.
	 */
	private static void placeManagedBlock(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId,
			ManagedBlockLayer layer, String explicitBlockState, ListTag placedBlocks,
			Map<Long, CompoundTag> trackedEntries, boolean allowRepair) {
		long posKey = pos.m_121878_();
		// An explicit blueprint state wins over the layer's default block.
		String blockName = explicitBlockState != null && !explicitBlockState.isBlank() ? explicitBlockState
				: resolveManagedLayerBlock(caster, layer);
		if (blockName.isBlank()) {
			return;
		}
		BlockState currentState = level.m_8055_(pos);
		BlockEntity existingEntity = level.m_7702_(pos);
		CompoundTag trackedEntry = trackedEntries.get(posKey);
		if (trackedEntry != null) {
			if (!allowRepair) {
				return;
			}
			String trackedBlock = trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
			if (!trackedBlock.equals(blockName)) {
				return;
			}
			if (matchesManagedBlock(level, pos, trackedBlock)) {
				return;
			}
			repairManagedBlock(level, pos, caster, barrierId, trackedEntry);
			return;
		}
		// Underfloor fill only goes into empty cells, so existing ground is kept as the floor
		// fill.
		if (layer == ManagedBlockLayer.UNDERFLOOR_FILL && !canPlaceManagedUnderfloorFill(currentState)) {
			return;
		}
		boolean replaceableBarrierPlaceholder = isReplaceableManagedBarrierPlaceholder(existingEntity, caster,
				barrierId) || isAdoptableNativeBarrierBlock(existingEntity);
		String oldBlock = resolveManagedOldBlock(currentState, existingEntity);
		boolean placed;
		if (layer == ManagedBlockLayer.OUTSIDE) {
			if ("jujutsucraft:jujutsu_barrier".equals(blockName)) {
				placed = placeManagedBarrierBlock(level, pos, caster, barrierId, oldBlock);
			} else {
				// Curtains stop at solid terrain instead of cutting into it.
				if ("jujutsucraft_aurelionite:curtain_barrier".equals(blockName)
						&& isCurtainShellBlockedByTerrain(level, pos, currentState)) {
					return;
				}
				// A foreign barrier block stays unless it is a placeholder of this barrier or an
				// orphan that can be cleared.
				if (DomainBarrierUtil.isBarrier(level, pos) && !replaceableBarrierPlaceholder
						&& !clearBlockingOrphanBarrierArtifact(level, pos, existingEntity)) {
					return;
				}
				placed = placeSimpleManagedBlock(level, pos, blockName);
			}
		} else {
			if (DomainBarrierUtil.isBarrier(level, pos) && !replaceableBarrierPlaceholder) {
				if (!clearBlockingOrphanBarrierArtifact(level, pos, existingEntity)) {
					return;
				}
				// After an orphan is cleared the cell is re-read, so the recorded old block is the
				// real terrain.
				currentState = level.m_8055_(pos);
				existingEntity = level.m_7702_(pos);
				oldBlock = resolveManagedOldBlock(currentState, existingEntity);
			}
			placed = placeSimpleManagedBlock(level, pos, blockName);
			// Non-shell blocks get their entity tagged with the layer, for passthrough and
			// ownership checks.
			if (placed) {
				tagManagedBlockEntity(level, pos, caster, barrierId, layer);
			}
		}
		if (!placed) {
			return;
		}
		CompoundTag entry = new CompoundTag();
		entry.m_128405_("x", pos.m_123341_());
		entry.m_128405_("y", pos.m_123342_());
		entry.m_128405_("z", pos.m_123343_());
		entry.m_128359_("jujutsucraft_aurelionite:managed_barrier_placed_block", blockName);
		entry.m_128359_("jujutsucraft_aurelionite:managed_barrier_old_block", oldBlock);
		entry.m_128359_("jujutsucraft_aurelionite:managed_barrier_layer", layer.name());
		placedBlocks.add(entry);
		trackedEntries.put(posKey, entry);
	}

	/**
	 * Compares the current block string with the recorded one, properties included.
	 */
	private static boolean matchesManagedBlock(ServerLevel level, BlockPos pos, String placedBlock) {
		return stateToBlockString(level.m_8055_(pos)).equals(placedBlock);
	}

	/**
	 * True when some layout cell does not show its expected block, using the same tolerances as
	 * the placement rules.
	 */
	private static boolean hasPendingManagedLayoutRepairs(ServerLevel level, LivingEntity caster, CompoundTag barrier,
			Vec3 center, ListTag shapeLayout) {
		if (shapeLayout != null && !shapeLayout.isEmpty()) {
			BlockPos origin = getManagedBarrierGridOrigin(center);
			for (int index = 0; index < shapeLayout.size(); index++) {
				CompoundTag entry = shapeLayout.m_128728_(index);
				ManagedBlockLayer layer = ManagedBlockLayer.values()[entry.m_128451_("layer")];
				String expectedBlock = getManagedLayoutExpectedBlock(caster, layer, entry.m_128461_("state"));
				if (!expectedBlock.isBlank()) {
					BlockPos pos = origin.m_7918_(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
					if (!isManagedLayoutPositionSatisfied(level, pos, layer, expectedBlock)) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	private static String getManagedLayoutExpectedBlock(LivingEntity caster, ManagedBlockLayer layer,
			String explicitBlockState) {
		return explicitBlockState != null && !explicitBlockState.isBlank() ? explicitBlockState
				: resolveManagedLayerBlock(caster, layer);
	}

	/**
	 * A cell is satisfied when it shows the expected block, when it is a curtain cell blocked by
	 * terrain, or when it is an underfloor cell holding something other than air, in_barrier, a
	 * barrier block or a domain hole.
	 */
	private static boolean isManagedLayoutPositionSatisfied(ServerLevel level, BlockPos pos, ManagedBlockLayer layer,
			String expectedBlock) {
		if (matchesManagedBlock(level, pos, expectedBlock)) {
			return true;
		}
		if (layer == ManagedBlockLayer.OUTSIDE && "jujutsucraft_aurelionite:curtain_barrier".equals(expectedBlock)
				&& isCurtainShellBlockedByTerrain(level, pos, level.m_8055_(pos))) {
			return true;
		}
		if (layer != ManagedBlockLayer.UNDERFLOOR_FILL) {
			return false;
		}
		BlockState currentState = level.m_8055_(pos);
		if (canPlaceManagedUnderfloorFill(currentState)) {
			return false;
		}
		return !DomainBarrierUtil.isBarrier(level, pos)
				&& !DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(currentState.m_60734_()));
	}

	/**
	 * Underfloor fill may replace only air or the in_barrier block.
	 */
	private static boolean canPlaceManagedUnderfloorFill(BlockState currentState) {
		return currentState != null
				&& (currentState.m_60795_() || "jujutsucraft:in_barrier".equals(stateToBlockString(currentState)));
	}

	// Solid terrain that is neither a barrier nor a domain hole keeps the curtain shell from being placed.
	private static boolean isCurtainShellBlockedByTerrain(ServerLevel level, BlockPos pos, BlockState currentState) {
		if (level != null && pos != null && currentState != null) {
			if (!currentState.m_60795_() && !"jujutsucraft:in_barrier".equals(stateToBlockString(currentState))) {
				if (DomainBarrierUtil.isBarrier(level, pos)) {
					return false;
				}
				if (DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(currentState.m_60734_()))) {
					return false;
				}
				// The test relies on the collision shape at pos being non-empty.
				return !currentState.m_60812_(level, pos).m_83281_();
			}
			return false;
		}
		return false;
	}

	/**
	 * Places a tracked block back the way it was recorded. Curtain blocks stay out of terrain,
	 * jujutsu barrier blocks go through placeManagedBarrierBlock, and other blocks may replace a
	 * barrier block only when it is this barrier's placeholder, a native block or a clearable
	 * orphan.
	 */
	private static void repairManagedBlock(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId,
			CompoundTag trackedEntry) {
		String placedBlock = trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_placed_block");
		if (isManagedShellBlockString(placedBlock)) {
			if ("jujutsucraft_aurelionite:curtain_barrier".equals(placedBlock)) {
				if (isCurtainShellBlockedByTerrain(level, pos, level.m_8055_(pos))) {
					return;
				}
				placeSimpleManagedBlock(level, pos, placedBlock);
			} else {
				placeManagedBarrierBlock(level, pos, caster, barrierId,
						trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_old_block"));
			}
			return;
		}
		if (DomainBarrierUtil.isBarrier(level, pos)) {
			BlockEntity existingEntity = level.m_7702_(pos);
			if (!isReplaceableManagedBarrierPlaceholder(existingEntity, caster, barrierId)
					&& !isAdoptableNativeBarrierBlock(existingEntity)
					&& !clearBlockingOrphanBarrierArtifact(level, pos, existingEntity)) {
				return;
			}
		}
		if (placeSimpleManagedBlock(level, pos, placedBlock)) {
			// The layer for re-tagging is inferred again, since the entry is rewritten from the
			// tracked data.
			tagManagedBlockEntity(level, pos, caster, barrierId, inferManagedLayer(level, pos, caster));
		}
	}

	// Removes a barrier block that no caster or managed barrier claims; returns whether the position was cleared.
	private static boolean clearBlockingOrphanBarrierArtifact(ServerLevel level, BlockPos pos,
			BlockEntity existingEntity) {
		// A barrier block without an entity is always removed. One whose entity still records a
		// managed flag, a barrier id, a caster or an old block is kept, because removing it would
		// lose what it must restore.
		if (level != null && pos != null && DomainBarrierUtil.isBarrier(level, pos)) {
			if (existingEntity == null) {
				level.m_7471_(pos, false);
				return true;
			}
			// A tagged block whose caster is gone gets its old block back, which also clears the
			// position.
			if (restoreStaleTaggedBarrierArtifact(level, pos, existingEntity)) {
				return true;
			}
			if (isAdoptableNativeBarrierBlock(existingEntity)) {
				return false;
			}
			CompoundTag data = existingEntity.getPersistentData();
			if (data.m_128471_("jujutsucraft_aurelionite:managed_barrier")) {
				return false;
			}
			if (data.m_128425_("jujutsucraft_aurelionite:managed_barrier_block_id", 8)
					&& !data.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id").isBlank()) {
				return false;
			}
			if (!data.m_128461_("caster").isBlank()) {
				return false;
			}
			if (data.m_128425_("old_block", 8) && !data.m_128461_("old_block").isBlank()) {
				return false;
			}
			level.m_7471_(pos, false);
			return true;
		}
		return false;
	}

	/**
	 * Restores the old block of a barrier block that carries barrier tags but whose caster is no
	 * longer live. Returns true when it did so.
	 */
	private static boolean restoreStaleTaggedBarrierArtifact(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
		if (level != null && pos != null && blockEntity != null) {
			CompoundTag data = blockEntity.getPersistentData();
			if (!looksLikeTaggedBarrierArtifact(data)) {
				return false;
			}
			LivingEntity taggedCaster = resolveTaggedBarrierCaster(level, data.m_128461_("caster"));
			if (isLiveTaggedBarrierCaster(taggedCaster, data)) {
				return false;
			}
			restoreTrackedBlock(level, pos, data.m_128461_("old_block"));
			return true;
		}
		return false;
	}

	/**
	 * Any managed flag, id, owner, caster or stored old block marks the block as barrier-made.
	 */
	private static boolean looksLikeTaggedBarrierArtifact(CompoundTag blockData) {
		if (blockData == null) {
			return false;
		}
		if (blockData.m_128471_("jujutsucraft_aurelionite:managed_barrier")) {
			return true;
		}
		if (!blockData.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id").isBlank()) {
			return true;
		}
		if (!blockData.m_128461_("jujutsucraft_aurelionite:managed_barrier_owner").isBlank()) {
			return true;
		}
		if (!blockData.m_128461_("caster").isBlank()) {
			return true;
		}
		return blockData.m_128425_("old_block", 8) && !blockData.m_128461_("old_block").isBlank();
	}

	private static LivingEntity resolveTaggedBarrierCaster(ServerLevel level, String casterId) {
		if (level == null || casterId == null || casterId.isBlank()) {
			return null;
		}
		try {
			return level.m_8791_(UUID.fromString(casterId)) instanceof LivingEntity livingEntity ? livingEntity : null;
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * A caster is live when it is alive and still holds a barrier: a managed caster with a
	 * constructed volume and a matching or unset id, a generic caster with a constructed volume,
	 * or any entity with the domain expansion effect.
	 */
	private static boolean isLiveTaggedBarrierCaster(LivingEntity taggedCaster, CompoundTag blockData) {
		if (taggedCaster == null || !taggedCaster.m_6084_()) {
			return false;
		}
		if (isManagedBarrierCaster(taggedCaster)) {
			if (!hasConstructedBarrierVolume(taggedCaster)) {
				return false;
			}
			String expectedBarrierId = blockData == null ? "" : blockData.m_128461_("jujutsucraft_aurelionite:managed_barrier_block_id");
			return expectedBarrierId.isBlank() || expectedBarrierId.equals(taggedCaster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id"));
		}
		if (GenericBarrierService.isGenericBarrierCaster(taggedCaster)) {
			return GenericBarrierService.hasConstructedBarrierVolume(taggedCaster);
		}
		return taggedCaster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
	}

	/**
	 * Default blocks for a caster with no domain block stored: jujutsu_barrier outside,
	 * domain_white inside, on the floor and below it. CUSTOM and NONE have no default.
	 */
	private static String resolveManagedLayerBlock(LivingEntity caster, ManagedBlockLayer layer) {
		CompoundTag data = caster.getPersistentData();
		return switch (layer) {
			case OUTSIDE -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_outside"),
					"jujutsucraft:jujutsu_barrier"
			);
			case INSIDE -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_inside"),
					"jujutsucraft:domain_white"
			);
			case FLOOR -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_floor"),
					"jujutsucraft:domain_white"
			);
			case UNDERFLOOR_FILL -> valueOrDefault(
					data.m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_floor"),
					"jujutsucraft:domain_white"
			);
			case CLEAR -> "jujutsucraft:in_barrier";
			case CUSTOM, NONE -> "";
		};
	}

	private static String valueOrDefault(String value, String fallback) {
		return value != null && !value.isBlank() ? value : fallback;
	}

	/**
	 * BarrierBlockStateService parses and places the block string; its return value reports
	 * success.
	 */
	private static boolean placeSimpleManagedBlock(ServerLevel level, BlockPos pos, String blockString) {
		return BarrierBlockStateService.applyBlockString(level, pos, blockString);
	}

	private static void tagManagedBlockEntity(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId) {
		tagManagedBlockEntity(level, pos, caster, barrierId, inferManagedLayer(level, pos, caster));
	}

	private static void tagManagedBlockEntity(ServerLevel level, BlockPos pos, LivingEntity caster, String barrierId, ManagedBlockLayer layer) {
		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity == null) {
			return;
		}
		applyManagedBlockEntityData(blockEntity, caster, barrierId, layer);
	}

	/**
	 * Writes the passthrough settings under the definition-style keys that
	 * allowsManagedBarrierPassthrough reads first, so canEntityPassThroughManagedBarrier can
	 * decide from the block entity without finding the caster.
	 */
	private static void applyManagedBlockEntityData(BlockEntity blockEntity, LivingEntity caster, String barrierId, ManagedBlockLayer layer) {
		if (blockEntity == null || caster == null) {
			return;
		}
		CompoundTag data = blockEntity.getPersistentData();
		data.m_128379_("jujutsucraft_aurelionite:managed_barrier", true);
		data.m_128359_("jujutsucraft_aurelionite:managed_barrier_block_id", barrierId);
		data.m_128359_("caster", caster.m_20148_().toString());
		// The owner is copied only when the caster has one, so
		// isTechniqueSpawnOwnedByBarrier-style checks can match it.
		String ownerId = caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner");
		if (!ownerId.isBlank()) {
			data.m_128359_("jujutsucraft_aurelionite:managed_barrier_owner", ownerId);
		}
		data.m_128379_("DefaultPassthrough", caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_access_default"));
		data.m_128379_("ExceptionBlacklist", caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_access_blacklist"));
		data.m_128365_("Exceptions", caster.getPersistentData().m_128437_("jujutsucraft_aurelionite:managed_barrier_access_exceptions", 8).m_6426_());
		data.m_128359_("jujutsucraft_aurelionite:managed_barrier_layer", layer.name());
		blockEntity.m_6596_();
	}

	/**
	 * A stored layer name wins. Otherwise a jujutsu barrier block is OUTSIDE, and anything else is
	 * reclassified from the caster's geometry; with no caster the result is NONE.
	 */
	private static ManagedBlockLayer inferManagedLayer(ServerLevel level, BlockPos pos, LivingEntity caster) {
		if (level == null || pos == null) {
			return ManagedBlockLayer.NONE;
		}
		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity != null) {
			String storedLayer = blockEntity.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_layer");
			if (!storedLayer.isBlank()) {
				try {
					return ManagedBlockLayer.valueOf(storedLayer);
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		String blockString = stateToBlockString(level.m_8055_(pos));
		if ("jujutsucraft:jujutsu_barrier".equals(blockString)) {
			return ManagedBlockLayer.OUTSIDE;
		}
		if (caster == null) {
			return ManagedBlockLayer.NONE;
		}
		return classifyManagedBlockForCaster(caster, pos);
	}

	/**
	 * Classifies pos using the caster's stored center, size and mode.
	 */
	private static ManagedBlockLayer classifyManagedBlockForCaster(LivingEntity caster, BlockPos pos) {
		if (caster == null || pos == null) {
			return ManagedBlockLayer.NONE;
		}
		Vec3 center = getBarrierCenter(caster);
		double radius = Math.max(getManagedBarrierRadius(caster), 0.75);
		double heightRadius = Math.max(getManagedBarrierHeightRadius(caster), 0.75);
		// The outer thickness is 1 and the inner 0, so only the outer band is OUTSIDE.
		if (isCurtainManagedBarrier(caster)) {
			// Curtains are a shell with no floor: one block of outer layer and no inner layer.
			BlockPos origin = getManagedBarrierGridOrigin(center);
			return classifyManagedSample(
					origin.m_123341_() - pos.m_123341_(),
					origin.m_123342_() - pos.m_123342_(),
					origin.m_123343_() - pos.m_123343_(),
					radius,
					heightRadius,
					0,
					true,
					1.0D,
					0.0D
			);
		}
		return classifyManagedBlock(
				pos,
				center,
				radius,
				heightRadius,
				caster.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only")
		);
	}

	/**
	 * Falls back to inference when the tracked entry has no usable layer name.
	 */
	private static ManagedBlockLayer resolveTrackedManagedLayer(LivingEntity caster, BlockPos pos, CompoundTag trackedEntry) {
		if (trackedEntry != null) {
			String storedLayer = trackedEntry.m_128461_("jujutsucraft_aurelionite:managed_barrier_layer");
			if (!storedLayer.isBlank()) {
				try {
					return ManagedBlockLayer.valueOf(storedLayer);
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		return inferManagedLayer(caster.m_9236_() instanceof ServerLevel level ? level : null, pos, caster);
	}

	/**
	 * Same rule as the preview restore check: the recorded block or anything counting as empty may
	 * be overwritten.
	 */
	private static boolean shouldRestoreManagedBlock(ServerLevel level, BlockPos pos, String placedBlock) {
		String currentBlock = stateToBlockString(level.m_8055_(pos));
		if (currentBlock.equals(placedBlock)) {
			return true;
		}
		if ("minecraft:air".equals(currentBlock) || "jujutsucraft:in_barrier".equals(currentBlock)) {
			return true;
		}
		return DomainBarrierUtil.isBarrier(level, pos)
				|| DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
	}

	/**
	 * A blank or missing old block restores air.
	 */
	private static void restoreTrackedBlock(ServerLevel level, BlockPos pos, String oldBlock) {
		String restore = oldBlock == null || oldBlock.isBlank() ? "minecraft:air" : oldBlock;
		applyBlockString(level, pos, restore);
	}

	private static void applyBlockString(ServerLevel level, BlockPos pos, String blockString) {
		BarrierBlockStateService.applyBlockString(level, pos, blockString == null || blockString.isBlank() ? "minecraft:air" : blockString);
	}

	public static String toBlockStateString(BlockState state) {
		return stateToBlockString(state);
	}

	// Turns "Block{namespace:id}[props]" into "namespace:id[props]".
	private static String stateToBlockString(BlockState state) {
		return String.valueOf(state).replace("}", "").replace("Block{", "");
	}

	private static boolean isInsideActiveDomain(ServerPlayer player) {
		return GenericBarrierService.isInsideActiveDomain(player);
	}

	private static boolean overlapsActiveDomain(LivingEntity caster) {
		return GenericBarrierService.overlapsActiveDomain(caster, getManagedBarrierRadius(caster));
	}

	/**
	 * Picks the entity the player is aiming at within 24 blocks and turns it into an exception
	 * string, player:<uuid> or type:<registry id>. Returns null when nothing qualifies.
	 */
	private static String resolveTargetExceptionEntry(ServerPlayer player) {
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_().m_82541_();
		// The search box follows the look vector for 24 blocks and is widened by 2 blocks.
		AABB searchBox = player.m_20191_().m_82369_(look.m_82490_(24.0D)).m_82400_(2.0D);
		Entity targetEntity = null;
		double bestDistance = Double.MAX_VALUE;
		for (Entity candidate : player.m_9236_().m_6443_(
				Entity.class,
				searchBox,
				entity -> entity != player && entity.m_6084_()
		)) {
			Vec3 toTarget = candidate.m_20191_().m_82399_().m_82546_(eye);
			double distance = toTarget.m_82553_();
			if (distance > 24.0D || distance < 0.001D) {
				continue;
			}
			double alignment = toTarget.m_82541_().m_82526_(look);
			// alignment is the cosine between the look vector and the direction to the candidate's
			// box center; 0.94 or more counts as aimed at, and the nearest such candidate wins.
			if (alignment < 0.94D || !(distance < bestDistance)) {
				continue;
			}
			bestDistance = distance;
			targetEntity = candidate;
		}
		if (targetEntity == null) {
			return null;
		}
		if (targetEntity instanceof Player targetPlayer) {
			return "player:" + targetPlayer.m_20148_();
		}
		ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(targetEntity.m_6095_());
		return typeId == null ? null : "type:" + typeId;
	}

	/**
	 * Moves every entity inside the old volume by the teleport delta, keeping the floor rule for
	 * non-shell barriers. Targets are collected first and moved afterwards, so moving does not
	 * disturb the query.
	 */
	private static void moveContainedEntities(ServerLevel level, LivingEntity caster, Vec3 oldCenter, CompoundTag barrier, Vec3 delta) {
		double radius = getBarrierRadius(barrier);
		double heightRadius = getBarrierHeightRadius(barrier);
		AABB bounds = new AABB(
				oldCenter.f_82479_ - radius - 1.0D,
				oldCenter.f_82480_ - heightRadius - 1.0D,
				oldCenter.f_82481_ - radius - 1.0D,
				oldCenter.f_82479_ + radius + 1.0D,
				oldCenter.f_82480_ + heightRadius + 1.0D,
				oldCenter.f_82481_ + radius + 1.0D
		);
		List<Entity> targetsToMove = new ArrayList<>();
		for (Entity target : level.m_6443_(
				Entity.class,
				bounds,
				entity -> entity != caster && entity.m_6084_()
		)) {
			if (!intersectsBarrierVolume(oldCenter, radius, heightRadius, target.m_20191_())
					&& !isInsideVolume(oldCenter, radius, heightRadius, target.m_20182_())) {
				continue;
			}
			targetsToMove.add(target);
		}

		for (Entity target : targetsToMove) {
			Vec3 destination = target.m_20182_().m_82549_(delta);
			if (!isShellOnly(barrier)) {
				// In non-shell barriers nothing lands below the floor surface at the new center.
				double minY = getBarrierFloorSurfaceY(oldCenter.m_82549_(delta), barrier);
				if (destination.f_82480_ < minY) {
					destination = new Vec3(destination.f_82479_, minY, destination.f_82481_);
				}
			}
			teleportContainedEntity(target, destination);
		}
	}

	private static void evacuateContainedEntitiesForCollapse(ServerLevel level, LivingEntity caster) {
		rescueCollapsedOccupants(
				level,
				getContainedEntities(
						level,
						caster,
						getBarrierCenter(caster),
						getManagedBarrierRadius(caster),
						getManagedBarrierHeightRadius(caster)
				)
		);
	}

	/**
	 * Moves living entities that are below the floor surface or stuck in blocks within the barrier
	 * onto the floor. When the floor position is blocked, the first free position up to 24 blocks
	 * higher is used, and otherwise the snapped position.
	 */
	private static void liftContainedEntitiesAboveFloor(ServerLevel level, LivingEntity caster, CompoundTag barrier, Vec3 center) {
		if (isShellOnly(barrier)) {
			return;
		}
		double radius = getBarrierRadius(barrier);
		double heightRadius = getBarrierHeightRadius(barrier);
		double floorSurfaceY = getBarrierFloorSurfaceY(center, barrier);
		// The box only reaches two blocks above the floor surface, so entities higher up are
		// ignored.
		AABB bounds = new AABB(
				center.f_82479_ - radius - 1.0D,
				center.f_82480_ - heightRadius - 1.0D,
				center.f_82481_ - radius - 1.0D,
				center.f_82479_ + radius + 1.0D,
				floorSurfaceY + 2.0D,
				center.f_82481_ + radius + 1.0D
		);
		for (LivingEntity target : level.m_6443_(
				LivingEntity.class,
				bounds,
				entity -> entity != caster && entity.m_6084_()
						&& (entity.m_20191_().f_82289_ + 0.001D < floorSurfaceY
								|| !level.m_45756_(entity, entity.m_20191_()))
		)) {
			if (!intersectsBarrierVolume(center, radius, heightRadius, target.m_20191_())
					&& !isInsideVolume(center, radius, heightRadius, target.m_20182_())) {
				continue;
			}
			boolean belowFloor = target.m_20191_().f_82289_ + 0.001D < floorSurfaceY;
			boolean colliding = !level.m_45756_(target, target.m_20191_());
			if (!belowFloor && !colliding) {
				continue;
			}
			Vec3 snappedPosition = new Vec3(target.m_20185_(), floorSurfaceY, target.m_20189_());
			AABB snappedBounds = target.m_20191_().m_82383_(snappedPosition.m_82546_(target.m_20182_()));
			Vec3 safePosition = snappedPosition;
			if (!level.m_45756_(target, snappedBounds)) {
				Vec3 rescuedPosition = findFirstFreePositionAbove(level, target, snappedPosition, 24);
				if (rescuedPosition != null) {
					safePosition = rescuedPosition;
				}
			}
			teleportContainedEntity(target, safePosition);
		}
	}

	/**
	 * One above the origin row minus the floor level; for example, origin y 64 with floor level 0
	 * gives 65, the top face of the floor row.
	 */
	private static double getBarrierFloorSurfaceY(Vec3 center, CompoundTag barrier) {
		BlockPos origin = getManagedBarrierGridOrigin(center);
		return origin.m_123342_() - getFloorLevel(barrier) + 1.0D;
	}

	/**
	 * Entities whose box meets the volume or whose position is inside it, excluding the caster
	 * itself.
	 */
	private static List<Entity> getContainedEntities(ServerLevel level, LivingEntity caster, Vec3 center, double radius, double heightRadius) {
		AABB bounds = new AABB(
				center.f_82479_ - radius - 1.0D,
				center.f_82480_ - heightRadius - 1.0D,
				center.f_82481_ - radius - 1.0D,
				center.f_82479_ + radius + 1.0D,
				center.f_82480_ + heightRadius + 1.0D,
				center.f_82481_ + radius + 1.0D
		);
		List<Entity> occupants = new ArrayList<>();
		for (Entity target : level.m_6443_(
				Entity.class,
				bounds,
				entity -> entity != caster && entity.m_6084_()
		)) {
			if (!intersectsBarrierVolume(center, radius, heightRadius, target.m_20191_())
					&& !isInsideVolume(center, radius, heightRadius, target.m_20182_())) {
				continue;
			}
			occupants.add(target);
		}
		return occupants;
	}

	/**
	 * Lifts each occupant that is stuck in blocks to the first free position within 24 blocks
	 * above it; occupants with no free position found stay where they are.
	 */
	private static void rescueCollapsedOccupants(ServerLevel level, List<Entity> occupants) {
		for (Entity occupant : occupants) {
			if (occupant == null || !occupant.m_6084_() || level.m_45756_(occupant, occupant.m_20191_())) {
				continue;
			}
			Vec3 safePosition = findFirstFreePositionAbove(
					level,
					occupant,
					new Vec3(occupant.m_20185_(), occupant.m_20186_(), occupant.m_20189_()),
					24
			);
			if (safePosition != null) {
				teleportContainedEntity(occupant, safePosition);
			}
		}
	}

	/**
	 * Y starts from the floor of base's y and rises one block at a time up to maxOffset; base 64.7
	 * tries 64, 65 and so on up to 88.
	 */
	private static Vec3 findFirstFreePositionAbove(ServerLevel level, Entity target, Vec3 base, int maxOffset) {
		if (target == null || base == null) {
			return null;
		}
		Vec3 current = target.m_20182_();
		for (int offset = 0; offset <= Math.max(maxOffset, 0); offset++) {
			Vec3 candidate = new Vec3(base.f_82479_, Math.floor(base.f_82480_) + offset, base.f_82481_);
			AABB movedBox = target.m_20191_().m_82383_(candidate.m_82546_(current));
			if (level.m_45756_(target, movedBox)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * A box meets the volume when the box point nearest the center is inside it, or when the box
	 * center is.
	 */
	private static boolean intersectsBarrierVolume(Vec3 center, double radius, double heightRadius, AABB bounds) {
		if (center == null || bounds == null) {
			return false;
		}
		Vec3 closestPoint = new Vec3(
				Mth.m_14008_(center.f_82479_, bounds.f_82288_, bounds.f_82291_),
				Mth.m_14008_(center.f_82480_, bounds.f_82289_, bounds.f_82292_),
				Mth.m_14008_(center.f_82481_, bounds.f_82290_, bounds.f_82293_)
		);
		if (isInsideVolume(center, radius, heightRadius, closestPoint)) {
			return true;
		}
		return isInsideVolume(center, radius, heightRadius, bounds.m_82399_());
	}

	/**
	 * Velocity read before the move is set again afterwards; players take a separate path from
	 * other entities.
	 */
	private static void teleportContainedEntity(Entity target, Vec3 destination) {
		Vec3 velocity = target.m_20184_();
		if (target instanceof ServerPlayer serverPlayer) {
			serverPlayer.f_8906_.m_9774_(
					destination.f_82479_,
					destination.f_82480_,
					destination.f_82481_,
					target.m_146908_(),
					target.m_146909_()
			);
			serverPlayer.m_20256_(velocity);
			serverPlayer.f_19812_ = true;
			serverPlayer.f_19864_ = true;
			return;
		}
		target.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
		target.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, target.m_146908_(), target.m_146909_());
		target.m_20256_(velocity);
		target.f_19812_ = true;
		target.f_19864_ = true;
		if (target instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}
	}

}

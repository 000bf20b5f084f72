package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Incomplete Domain "skin + stamp" mechanic.
 *
 * <p>While an incomplete domain is gated open (build window active or effect still applied), this
 * service sweeps the barrier bubble round-robin, spread across ticks via {@link DomainBuildPacing},
 * and for every exposed solid block inside it: (a) remembers the block's real identity in
 * {@code old_block}, (b) replaces it via {@link BarrierBlockStateService#applyBlockString}, and
 * (c) stamps the caster UUID and barrier HP onto the {@link BlockEntity} through
 * {@link #stampPlacedBlock}.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IncompleteDomainDrapeService {

    /**
     * NBT keys on the block entity's persistent data. Renaming them orphans the values already
     * stored in the world.
     */
    private static final String DOMAIN_FLOOR_KEY = "domain_floor";
    /**
     * Holds the pre-drape block state string. skinCell writes it only after a replacement has
     * succeeded.
     */
    private static final String OLD_BLOCK_KEY = "old_block";
    /**
     * Owner UUID string. stampPlacedBlock only sets it when it is absent or the caster has Cover;
     * advanceContestedHandoff rewrites it.
     */
    private static final String CASTER_KEY = "caster";
    /** Block entity NBT key holding the caster's domain id. */
    private static final String DOMAIN_ID_KEY = "aurolith:domain_id";
    /** Fallback column budget per tick for the sweep. */
    private static final int COLUMNS_PER_TICK_FALLBACK = 64;

    /** Per-caster round-robin column cursor (column index in deterministic radial order). */
    private static final Map<UUID, Integer> SWEEP_CURSORS = new HashMap<>();
    /** Cache of the deterministic column order per integer radius: packed {dx,dz} ints. */
    private static final Map<Integer, int[]> COLUMN_ORDER_CACHE = new HashMap<>();
    /** Per-caster round-robin column cursor for the contested handoff. */
    private static final Map<UUID, Integer> HANDOFF_CURSORS = new HashMap<>();
    /** Column budget per tick for the contested handoff. */
    private static final int HANDOFF_COLUMNS_PER_TICK = 128;

    /**
     * Cursor maps are dropped when a caster stops being incomplete, when its gate closes or its
     * pass ends, and on player logout.
     */
    private IncompleteDomainDrapeService() {
    }

    /**
     * Vegetation and snow layers that must never be replaced by a domain drape; these are
     * preserved in place.
     */
    public static boolean isPreservedVegetation(BlockState state) {
        // Two block tags, six specific blocks, and any BushBlock or SnowLayerBlock subclass count
        // as preserved.
        if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)) {
            return true;
        }
        if (state.m_60713_(Blocks.f_50081_)
                || state.m_60713_(Blocks.f_50082_)
                || state.m_60713_(Blocks.f_50139_)
                || state.m_60713_(Blocks.f_50140_)
                || state.m_60713_(Blocks.f_50681_)
                || state.m_60713_(Blocks.f_50682_)) {
            return true;
        }
        Block block = state.m_60734_();
        if (block instanceof BushBlock) {
            return true;
        }
        if (block instanceof SnowLayerBlock) {
            return true;
        }
        return false;
    }

    /**
     * Stamps a placed barrier block's {@link BlockEntity} with the caster UUID, the caster's domain
     * id and, for damageable barrier blocks, its HP. An existing owner is kept unless the stamping
     * caster has {@code Cover} active.
     */
    public static void stampPlacedBlock(ServerLevel level, BlockPos pos, Entity caster, String casterUuid) {
        // A null or blank UUID leaves the block untouched, so an empty owner is never written.
        if (level == null || pos == null || casterUuid == null || casterUuid.isBlank()) {
            return;
        }
        // A block without a block entity cannot carry a stamp, so nothing is written.
        BlockEntity be = level.m_7702_(pos);
        if (be == null) {
            return;
        }
        CompoundTag data = be.getPersistentData();
        // The first stamp wins. A later caster only takes over ownership while it has Cover set.
        if (!data.m_128441_(CASTER_KEY)) {
            data.m_128359_(CASTER_KEY, casterUuid);
        } else if (caster != null && caster.getPersistentData().m_128471_("Cover")) {
            data.m_128359_(CASTER_KEY, casterUuid);
        }
        // Stamp the caster's domain id (select, falling back to skill_domain) on every sweep;
        // only resend the block entity to players when the value actually changed.
        if (caster != null) {
            CompoundTag cd = caster.getPersistentData();
            double selectDomain = cd.m_128459_("select");
            // select wins only when positive. Zero or a missing tag falls back to skill_domain,
            // which may itself read 0.
            double domainId = selectDomain > 0.0 ? selectDomain : cd.m_128459_("skill_domain");
            double previous = data.m_128459_(DOMAIN_ID_KEY);
            // Comparing raw bits avoids a resend when nothing changed. Because a missing key reads
            // 0.0, a domain id of 0.0 never triggers a resend.
            if (Double.doubleToLongBits(previous) != Double.doubleToLongBits(domainId)) {
                data.m_128347_(DOMAIN_ID_KEY, domainId);
                be.m_6596_();
                Packet<?> update = be.m_58483_();
                if (update != null) {
                    // The update packet goes to every player in the level, not only to nearby
                    // ones.
                    for (ServerPlayer player : level.m_6907_()) {
                        player.f_8906_.m_9829_(update);
                    }
                }
            }
        }
        // Only damageable barrier blocks get HP. A caster that is not a LivingEntity gets the
        // owner stamp but no HP.
        if (caster instanceof LivingEntity living && DomainBarrierUtil.isDamageableBarrierBlock(level, pos)) {
            BarrierBlockHp.ensureMaxHp(be, living, DomainBarrierUtil.resolveBarrierMaxHp(level, pos, living));
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // The ServerLevel casts below depend on this guard filtering out the client side.
        if (living == null || !living.m_6084_() || living.m_9236_().m_5776_()) {
            return;
        }
        // Dropping both cursors here means the next incomplete cast restarts both passes from
        // column 0.
        if (!IncompleteDomainUtil.isIncompleteDomain(living)) {
            SWEEP_CURSORS.remove(living.m_20148_());
            HANDOFF_CURSORS.remove(living.m_20148_());
            return;
        }
        // This is checked before the build gate, so the handoff keeps running after the domain
        // effect ends.
        if (living.getPersistentData().m_128471_("DomainDefeated")) {
            // A defeated caster stops draping and hands its stamped blocks over to any other
            // live domain owner at those positions.
            SWEEP_CURSORS.remove(living.m_20148_());
            advanceContestedHandoff((ServerLevel) living.m_9236_(), living);
            return;
        }
        // Sweeping continues while either the build window is open or the domain effect is
        // applied. Otherwise the cursor resets and the next open gate starts again from the
        // centre.
        if (!DomainBuildWindowService.isBuildWindowOpen(living)
                && !living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            SWEEP_CURSORS.remove(living.m_20148_());
            return;
        }
        advanceSweep((ServerLevel) living.m_9236_(), living);
    }

    @SubscribeEvent
    public static void aurolith$onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Non-player entities never reach this handler. Their cursors are only removed by the
        // checks in onLivingTick.
        UUID id = event.getEntity().m_20148_();
        SWEEP_CURSORS.remove(id);
        HANDOFF_CURSORS.remove(id);
    }

    /**
     * Continues this caster's round-robin skin/stamp sweep in the bubble around its domain center,
     * resuming from the per-caster cursor within this tick's column budget.
     */
    private static void advanceSweep(ServerLevel level, LivingEntity caster) {
        CompoundTag data = caster.getPersistentData();
        // A blank floor string means there is nothing to place.
        String floorString = data.m_128461_(DOMAIN_FLOOR_KEY);
        if (floorString == null || floorString.isBlank()) {
            return;
        }
        double radius = GenericBarrierService.getBarrierRadius(level);
        if (radius <= 0.0D) {
            return;
        }
        // Rounds up so the disc covers the whole barrier; for example, radius 4.3 gives
        // columnRadius 5.
        int columnRadius = (int) Math.ceil(radius);
        double cx = data.m_128459_("x_pos_doma");
        double cz = data.m_128459_("z_pos_doma");
        double floorY = data.m_128459_("y_pos_doma");
        // An all-zero centre is treated as unset.
        if (Math.abs(cx) <= 0.0001D && Math.abs(cz) <= 0.0001D && Math.abs(floorY) <= 0.0001D) {
            return;
        }
        // A floor height near zero falls back to the caster's current Y.
        if (Math.abs(floorY) <= 0.001D) {
            floorY = caster.m_20186_();
        }

        int[] order = columnOrder(columnRadius);
        UUID id = caster.m_20148_();
        int cursor = SWEEP_CURSORS.getOrDefault(id, 0);
        // Removing a finished cursor means the next tick with an open gate starts a new pass from
        // column 0.
        if (cursor >= order.length) {
            // Already fully swept.
            SWEEP_CURSORS.remove(id);
            return;
        }

        int remainingBuildTicks = DomainBuildWindowService.remainingTicks(caster);
        // The budget is derived from the columns still to sweep and the build ticks left, with 64
        // as the fallback.
        int columnsPerTick = DomainBuildPacing.columnsPerTick(order.length - cursor, remainingBuildTicks, COLUMNS_PER_TICK_FALLBACK);
        // A zero budget resets the cursor, so the next budgeted tick restarts from column 0.
        if (columnsPerTick <= 0) {
            // Nothing budgeted this tick: drop the cursor.
            SWEEP_CURSORS.remove(id);
            return;
        }
        int end = Math.min(order.length, cursor + columnsPerTick);

        int baseX = (int) Math.floor(cx);
        int baseZ = (int) Math.floor(cz);
        // The vertical span is floorY ± columnRadius, clamped to the level's limits. For example,
        // floor 64 with radius 5 scans y 59..69.
        int minY = Math.max(level.m_141937_(), (int) Math.floor(floorY) - columnRadius);
        int maxY = Math.min(level.m_151558_() - 1, (int) Math.floor(floorY) + columnRadius);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        for (int i = cursor; i < end; i++) {
            int packed = order[i];
            // The short casts sign-extend each 16-bit half, which recovers negative offsets. For
            // example, dx=-1, dz=2 is packed as 0xFFFF0002.
            int dx = (short) (packed >> 16);
            int dz = (short) (packed & 0xFFFF);
            skinColumn(level, caster, floorString, baseX + dx, baseZ + dz, minY, maxY, pos, neighbor);
        }

        if (end >= order.length) {
            SWEEP_CURSORS.remove(id);
        } else {
            SWEEP_CURSORS.put(id, end);
        }
    }

    private static void skinColumn(ServerLevel level, LivingEntity caster, String floorString,
            int x, int z, int minY, int maxY, BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos neighbor) {
        for (int y = minY; y <= maxY; y++) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            // Only blocks touching air or vegetation are replaced, so buried blocks stay intact.
            if (state.m_60795_() || isPreservedVegetation(state)) {
                continue;
            }
            if (DomainBarrierUtil.isBarrier(level, pos)) {
                continue;
            }
            if (!isExposed(level, pos, neighbor)) {
                continue;
            }
            // pos is reused for the next y, so an independent position is handed on.
            skinCell(level, caster, floorString, pos.m_7949_(), state);
        }
    }

    /**
     * Returns true if any of the six neighbors is air or a preserved vegetation block.
     */
    private static boolean isExposed(ServerLevel level, BlockPos pos, BlockPos.MutableBlockPos neighbor) {
        for (Direction direction : Direction.values()) {
            // A single mutable neighbor is reused for all six directions to avoid allocating per
            // check.
            neighbor.m_122159_(pos, direction);
            BlockState neighborState = level.m_8055_(neighbor);
            if (neighborState.m_60795_() || isPreservedVegetation(neighborState)) {
                return true;
            }
        }
        return false;
    }

    private static void skinCell(ServerLevel level, LivingEntity caster, String floorString,
            BlockPos pos, BlockState current) {
        // A cell owned by another still-live caster belongs to them - never steal their block.
        if (DomainBarrierUtil.hasOtherLiveDomainOwnerAt(level, pos, caster.m_20149_())) {
            return;
        }
        // Already the configured floor block: only refresh the stamp, don't replace the block.
        Block floorBlock = resolveFloorBlock(floorString);
        // If the floor string does not resolve, this returns null and the block is always
        // reapplied.
        if (floorBlock != null && current.m_60734_() == floorBlock) {
            stampPlacedBlock(level, pos, caster, caster.m_20149_());
            return;
        }

        // Capture the current identity before replacing the block.
        String before = toOldBlockString(current);
        // A failed placement leaves old_block and the stamp unwritten.
        if (!BarrierBlockStateService.applyBlockString(level, pos, floorString)) {
            return;
        }

        BlockEntity be = level.m_7702_(pos);
        // A floor block with no block entity keeps no old_block or owner.
        if (be == null) {
            return;
        }
        // old_block is only written on a real replacement, so the refresh path above keeps the
        // original value.
        be.getPersistentData().m_128359_(OLD_BLOCK_KEY, before);
        stampPlacedBlock(level, pos, caster, caster.m_20149_());
    }

    /**
     * Serialises a block state to the {@code "minecraft:stone"} /
     * {@code "minecraft:oak_stairs[facing=north]"} form stored in {@code old_block}.
     */
    private static String toOldBlockString(BlockState state) {
        // Relies on BlockState's text form. For example, Block{minecraft:oak_stairs}[facing=north]
        // becomes minecraft:oak_stairs[facing=north].
        return String.valueOf(state).replace("}", "").replace("Block{", "");
    }

    private static Block resolveFloorBlock(String floorString) {
        if (floorString == null || floorString.isBlank()) {
            return null;
        }
        // The property suffix is dropped, so "minecraft:oak_stairs[facing=north]" looks up
        // "minecraft:oak_stairs".
        int cut = floorString.indexOf('[');
        String id = (cut >= 0 ? floorString.substring(0, cut) : floorString).trim();
        try {
            // A malformed id is turned into null rather than thrown.
            return ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(id));
        } catch (Exception e) {
            return null;
        }
    }

    private static void advanceContestedHandoff(ServerLevel level, LivingEntity loser) {
        UUID id = loser.m_20148_();
        CompoundTag data = loser.getPersistentData();
        double cx = data.m_128459_("x_pos_doma");
        double cy = data.m_128459_("y_pos_doma");
        double cz = data.m_128459_("z_pos_doma");
        double radius = GenericBarrierService.getBarrierRadius(level);
        // Unlike the sweep, a Y of zero is accepted here. Only x and z both near zero count as
        // unset.
        if (radius <= 0.0D || (Math.abs(cx) <= 0.0001D && Math.abs(cz) <= 0.0001D)) {
            HANDOFF_CURSORS.remove(id);
            return;
        }
        int[] order = columnOrder((int) Math.ceil(radius));
        int cursor = HANDOFF_CURSORS.getOrDefault(id, 0);
        if (cursor >= order.length) {
            HANDOFF_CURSORS.remove(id);
            return;
        }
        String loserId = loser.m_20149_();
        int baseX = (int) Math.floor(cx);
        int baseZ = (int) Math.floor(cz);
        int minY = Math.max(level.m_141937_(), (int) Math.floor(cy) - (int) Math.ceil(radius));
        int maxY = Math.min(level.m_151558_() - 1, (int) Math.floor(cy) + (int) Math.ceil(radius));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Uses a fixed budget of 128 columns per tick, independent of the build window.
        int end = Math.min(order.length, cursor + HANDOFF_COLUMNS_PER_TICK);
        for (int i = cursor; i < end; i++) {
            int packed = order[i];
            int dx = (short) (packed >> 16);
            int dz = (short) (packed & 0xFFFF);
            for (int y = minY; y <= maxY; y++) {
                pos.m_122178_(baseX + dx, y, baseZ + dz);
                // Positions failing the level check are skipped and not retried in this pass.
                if (!level.m_46749_(pos)) {
                    continue;
                }
                BlockEntity be = level.m_7702_(pos);
                if (be == null) {
                    continue;
                }
                CompoundTag blockData = be.getPersistentData();
                if (!loserId.equals(blockData.m_128461_(CASTER_KEY))) {
                    continue;
                }
                LivingEntity claimant = DomainBarrierUtil.resolveOtherLiveDomainOwnerAt(level, pos, loserId);
                // With no other live owner, the block stays stamped with the loser.
                if (claimant != null) {
                    blockData.m_128359_(CASTER_KEY, claimant.m_20149_());
                }
            }
        }
        if (end >= order.length) {
            HANDOFF_CURSORS.remove(id);
        } else {
            HANDOFF_CURSORS.put(id, end);
        }
    }

    /**
     * Deterministic column order for a circular radius: all {dx,dz} with dx^2+dz^2 <= radius^2,
     * ordered by dist^2, then dx, then dz, packed as (dx<<16 | dz&0xFFFF).
     * Cached per radius so the round-robin order is stable across ticks.
     */
    private static int[] columnOrder(int columnRadius) {
        // One array per radius is cached for the life of the process. Both cursors index into it,
        // so it must not be modified.
        return COLUMN_ORDER_CACHE.computeIfAbsent(columnRadius, radius -> {
            List<int[]> cells = new ArrayList<>();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Radius 1 gives 5 columns: the centre first, then (-1,0), (0,-1), (0,1),
                    // (1,0).
                    if (dx * dx + dz * dz <= radius * radius) {
                        cells.add(new int[] {dx, dz});
                    }
                }
            }
            cells.sort((a, b) -> {
                int distA = a[0] * a[0] + a[1] * a[1];
                int distB = b[0] * b[0] + b[1] * b[1];
                if (distA != distB) {
                    return Integer.compare(distA, distB);
                }
                if (a[0] != b[0]) {
                    return Integer.compare(a[0], b[0]);
                }
                return Integer.compare(a[1], b[1]);
            });
            int[] packed = new int[cells.size()];
            for (int i = 0; i < cells.size(); i++) {
                // Each offset is masked to 16 bits, so only radii up to 32767 round-trip.
                packed[i] = (cells.get(i)[0] & 0xFFFF) << 16 | (cells.get(i)[1] & 0xFFFF);
            }
            return packed;
        });
    }
}

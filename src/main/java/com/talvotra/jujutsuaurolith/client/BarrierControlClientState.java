/*
 * Caches the server's barrier control snapshot on the client and keeps a local build session per
 * barrier, so the player can edit a barrier's interior blocks in a preview before sending them.
 * Snapshots arrive through handleSnapshot, which refreshes or opens BarrierControlScreen and
 * reconciles sessions against the barriers the server still reports. While a preview is visible,
 * handleBuildModeUse and handleBuildModeAttack cast a stepped view ray against it to place or
 * remove blocks in the session's map. Edits stay marked dirty and only reach the server through
 * the commit methods or when build mode is toggled off. All state is static and is cleared on
 * logout.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.domain.BarrierControlEntrySnapshot;
import com.talvotra.jujutsuaurolith.domain.BarrierControlService;
import com.talvotra.jujutsuaurolith.domain.BarrierControlSnapshot;
import com.talvotra.jujutsuaurolith.domain.BarrierInteriorBlockData;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierControlClientState {
    /**
     * Last snapshot from the server; openCachedScreen shows it before a fresh one arrives, and the
     * passthrough check reads its barriers.
     */
    private static BarrierControlSnapshot latestSnapshot = BarrierControlSnapshot.empty();
    /**
     * Passed as the initial selection whenever a new screen is built; the empty string means
     * nothing was remembered.
     */
    private static String lastSelectedBarrierId = "";
    /**
     * One session per barrier id, in insertion order; that order decides which session wins when
     * previews overlap in findPreviewHit and the order of the views returned to callers.
     */
    private static final Map<String, LocalBuildSession> buildSessions = new LinkedHashMap<>();

    private BarrierControlClientState() {
    }

    /**
     * An already open BarrierControlScreen is given the cached snapshot instead of being replaced,
     * so its current state is kept.
     */
    public static void openCachedScreen() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof BarrierControlScreen existing) {
            existing.updateSnapshot(latestSnapshot);
            return;
        }
        minecraft.m_91152_(new BarrierControlScreen(latestSnapshot, lastSelectedBarrierId));
    }

    /**
     * Sessions are reconciled before the screen is touched, so the screen's follow-up queries see
     * the updated sessions. An open screen is updated first; with openScreen true a new screen is
     * then set even if one was open, and with openScreen false and no screen open nothing is
     * shown.
     */
    public static void handleSnapshot(BarrierControlSnapshot snapshot, boolean openScreen) {
        latestSnapshot = snapshot;
        reconcileBuildSessions(snapshot);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof BarrierControlScreen existing) {
            existing.updateSnapshot(snapshot);
            if (!openScreen) {
                return;
            }
        }
        if (openScreen) {
            minecraft.m_91152_(new BarrierControlScreen(snapshot, lastSelectedBarrierId));
        }
    }

    public static void rememberSelectedBarrier(String barrierId) {
        // Null becomes the empty string, so the screen is never handed a null selection.
        lastSelectedBarrierId = barrierId == null ? "" : barrierId;
    }

    /**
     * True only while a session exists and its preview is shown; a hidden session still holds its
     * edits.
     */
    public static boolean isLocalBuildModeActive(String barrierId) {
        LocalBuildSession session = buildSessions.get(barrierId);
        return session != null && session.previewVisible;
    }

    public static boolean hasDirtyBuildSession(String barrierId) {
        LocalBuildSession session = buildSessions.get(barrierId);
        return session != null && session.dirty;
    }

    public static boolean hasLocalBuildSession(String barrierId) {
        return barrierId != null && !barrierId.isBlank() && buildSessions.containsKey(barrierId);
    }

    /**
     * Once a session exists its local blocks replace the server's list, even while the preview is
     * hidden, so unsent edits stay visible in the screen.
     */
    public static List<BarrierInteriorBlockData> getDisplayedInteriorBlocks(BarrierControlEntrySnapshot barrier) {
        if (barrier == null) {
            return List.of();
        }
        LocalBuildSession session = buildSessions.get(barrier.id());
        return session == null ? barrier.interiorBlocks() : session.toInteriorBlockList();
    }

    /**
     * Hidden sessions are skipped; each view is built from the session's latest barrier entry, so
     * position and size follow the newest snapshot.
     */
    public static List<BuildPreviewBarrierView> getVisibleBuildPreviews() {
        List<BuildPreviewBarrierView> previews = new ArrayList<>();
        for (LocalBuildSession session : buildSessions.values()) {
            if (!session.previewVisible) {
                continue;
            }
            previews.add(new BuildPreviewBarrierView(
                    session.barrier.id(),
                    session.center(),
                    session.barrier.diameter(),
                    session.barrier.heightScale(),
                    session.toInteriorBlockList()));
        }
        return List.copyOf(previews);
    }

    /**
     * The first call creates a session and sends nothing; later calls flip visibility. Barriers
     * that are active, uninitialized or shell-only are ignored.
     */
    public static void toggleLocalBuildMode(BarrierControlEntrySnapshot barrier) {
        if (!canUseBuildMode(barrier)) {
            return;
        }
        LocalBuildSession session = buildSessions.get(barrier.id());
        // A new session starts with its preview shown.
        if (session == null) {
            buildSessions.put(barrier.id(), new LocalBuildSession(barrier));
            return;
        }
        // Refresh the stored entry so the commit and later geometry use the caller's latest
        // barrier.
        session.barrier = barrier;
        // Leaving build mode sends any pending interior edits to the server
        if (session.previewVisible && session.dirty) {
            AurolithNetwork.sendBarrierControlApplyInterior(barrier.id(), session.toInteriorBlockList());
            session.dirty = false;
        }
        session.previewVisible = !session.previewVisible;
    }

    public static void clearLocalInterior(BarrierControlEntrySnapshot barrier) {
        if (!canUseBuildMode(barrier)) {
            return;
        }
        // Creates the session if needed, so clearing works without first entering build mode;
        // dirty is set only when something was removed, so clearing an already empty interior
        // sends nothing later.
        LocalBuildSession session = buildSessions.computeIfAbsent(barrier.id(), ignored -> new LocalBuildSession(barrier));
        session.barrier = barrier;
        if (!session.interiorBlocks.isEmpty()) {
            session.interiorBlocks.clear();
            session.dirty = true;
        }
        session.previewVisible = true;
    }

    /**
     * Drops local edits without sending them; a later session reloads the server's blocks.
     */
    public static void discardLocalBuildSession(String barrierId) {
        if (barrierId == null || barrierId.isBlank()) {
            return;
        }
        buildSessions.remove(barrierId);
    }

    /**
     * Sends the session's whole block list, not a diff, and clears dirty so a repeat call sends
     * nothing until the next edit.
     */
    public static void commitBarrierInteriorIfNeeded(String barrierId) {
        if (barrierId == null || barrierId.isBlank()) {
            return;
        }
        LocalBuildSession session = buildSessions.get(barrierId);
        if (session == null || !session.dirty) {
            return;
        }
        AurolithNetwork.sendBarrierControlApplyInterior(barrierId, session.toInteriorBlockList());
        session.dirty = false;
    }

    /**
     * Only the first barrier in snapshot order with a hotkey assigned is committed.
     */
    public static void commitHotkeyBarrierInteriorIfNeeded() {
        for (BarrierControlEntrySnapshot barrier : latestSnapshot.barriers()) {
            if (barrier.hotkeyAssigned()) {
                commitBarrierInteriorIfNeeded(barrier.id());
                return;
            }
        }
    }

    /**
     * Covers every session, visible or hidden, sending each dirty one.
     */
    public static void commitAllDirtyBuildSessions() {
        for (Map.Entry<String, LocalBuildSession> entry : buildSessions.entrySet()) {
            if (!entry.getValue().dirty) {
                continue;
            }
            AurolithNetwork.sendBarrierControlApplyInterior(entry.getKey(), entry.getValue().toInteriorBlockList());
            entry.getValue().dirty = false;
        }
    }

    /**
     * Returns true only when a block state was recorded in a session; false when there is no
     * player, the main-hand item is not a BlockItem, no preview hit is found, or the state string
     * is blank.
     */
    public static boolean handleBuildModeUse() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return false;
        }
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof BlockItem blockItem)) {
            return false;
        }

        PreviewHit hit = findPreviewHit(player, true);
        if (hit == null) {
            return false;
        }

        BlockState placementState = resolvePlacementState(player, blockItem, hit);
        String blockState = BarrierControlService.toBlockStateString(placementState == null ? blockItem.m_40614_().m_49966_() : placementState);
        if (blockState.isBlank()) {
            return false;
        }
        // The block goes into the empty interior cell in front of the support block, not into the
        // support itself.
        hit.session().setWorldBlock(hit.targetPos(), blockState);
        return true;
    }

    /**
     * Removes the first stored block the view ray meets and returns false when it meets none.
     */
    public static boolean handleBuildModeAttack() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return false;
        }
        PreviewHit hit = findPreviewHit(player, false);
        if (hit == null) {
            return false;
        }
        return hit.session().removeWorldBlock(hit.targetPos());
    }

    /**
     * Applies only to the local player and to active barriers in the latest snapshot whose
     * passthrough rule allows that player. Both radii have a 0.75 floor: diameter 10 with
     * heightScale 0.5 gives radius 5 and height radius 2.5, while diameter 1 with heightScale 1
     * gives 0.75 for both.
     */
    public static boolean canLocalPlayerPassThroughManagedBarrier(Entity entity, BlockPos pos) {
        if (!(entity instanceof Player player) || pos == null || !isLocalPlayer(player)) {
            return false;
        }
        for (BarrierControlEntrySnapshot barrier : latestSnapshot.barriers()) {
            if (!barrier.active() || !BarrierControlService.allowsSnapshotPassthrough(barrier, player)) {
                continue;
            }
            double radius = Math.max(barrier.diameter() * 0.5D, 0.75D);
            double heightRadius = Math.max(radius * barrier.heightScale(), 0.75D);
            Vec3 center = new Vec3(barrier.positionX(), barrier.positionY(), barrier.positionZ());
            if (BarrierControlService.isManagedBarrierOutsideBlock(center, radius, heightRadius, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sessions whose barrier is gone from the snapshot or can no longer be built in (now active,
     * uninitialized or shell-only) are dropped together with their unsent edits.
     */
    private static void reconcileBuildSessions(BarrierControlSnapshot snapshot) {
        Map<String, BarrierControlEntrySnapshot> currentBarriers = new LinkedHashMap<>();
        for (BarrierControlEntrySnapshot barrier : snapshot.barriers()) {
            currentBarriers.put(barrier.id(), barrier);
        }
        buildSessions.entrySet().removeIf(entry -> {
            BarrierControlEntrySnapshot currentBarrier = currentBarriers.get(entry.getKey());
            if (!canUseBuildMode(currentBarrier)) {
                return true;
            }
            // The entry is refreshed even for dirty sessions; offsets are stored relative to the
            // grid origin, so kept edits follow the barrier's new center.
            entry.getValue().barrier = currentBarrier;
            // Unsaved local edits win over the server's copy
            if (!entry.getValue().dirty) {
                entry.getValue().loadFromBarrier(currentBarrier);
            }
            return false;
        });
    }

    /**
     * Build mode needs a barrier that exists, is initialized, and is neither active nor
     * shell-only.
     */
    private static boolean canUseBuildMode(BarrierControlEntrySnapshot barrier) {
        return barrier != null && barrier.initialized() && !barrier.active() && !barrier.shellOnly();
    }

    /**
     * With place true the hit is the empty editable cell just before the ray enters a support
     * block (a stored block, or a shell or white preview block); with place false it is the first
     * cell holding a stored block. Reach is 8 when player.m_7500_() is true and 6 otherwise,
     * sampled every 0.05. Visible sessions are tried in map order at each sample and the first
     * match wins.
     */
    private static PreviewHit findPreviewHit(LocalPlayer player, boolean place) {
        if (buildSessions.isEmpty()) {
            return null;
        }
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        double reach = player.m_7500_() ? 8.0D : 6.0D;
        BlockPos lastPos = null;
        // March along the view ray in small steps, checking each newly entered block
        for (double distance = 0.0D; distance <= reach; distance += 0.05D) {
            Vec3 sample = eye.m_82549_(look.m_82490_(distance));
            BlockPos pos = BlockPos.m_274446_(sample);
            // Repeated samples inside one block are skipped, so each block is tested once and
            // lastPos stays the previous distinct block.
            if (lastPos != null && lastPos.equals(pos)) {
                continue;
            }
            for (LocalBuildSession session : buildSessions.values()) {
                if (!session.previewVisible) {
                    continue;
                }
                if (place) {
                    if (session.isPlacementSupport(pos) && lastPos != null && session.isEditableInteriorPosition(lastPos) && !session.hasWorldBlock(lastPos)) {
                        // The face points from the support toward the target: support (11,64,5)
                        // and target (10,64,5) give dx -1, so WEST. If the ray crossed diagonally
                        // between two blocks the face is null and that sample gives no hit.
                        Direction face = directionToward(pos, lastPos);
                        if (face != null) {
                            return new PreviewHit(session, lastPos, pos, face);
                        }
                    }
                } else if (session.hasWorldBlock(pos)) {
                    // Removal needs no face; UP only fills the record.
                    return new PreviewHit(session, pos, pos, Direction.UP);
                }
            }
            lastPos = pos;
        }
        return null;
    }

    /**
     * Builds a click half a block out from the support's center along the face and asks the block
     * for its placement state, so direction-dependent blocks come out as if placed against that
     * face. A null state falls back to the block's default state.
     */
    private static BlockState resolvePlacementState(LocalPlayer player, BlockItem blockItem, PreviewHit hit) {
        Vec3 faceCenter = Vec3.m_82512_(hit.clickedPos()).m_82520_(
                hit.face().m_122429_() * 0.5D,
                hit.face().m_122430_() * 0.5D,
                hit.face().m_122431_() * 0.5D);
        BlockHitResult hitResult = new BlockHitResult(faceCenter, hit.face(), hit.clickedPos(), false);
        UseOnContext useContext = new UseOnContext(player, InteractionHand.MAIN_HAND, hitResult);
        BlockPlaceContext placeContext = new BlockPlaceContext(useContext);
        BlockState placementState = blockItem.m_40614_().m_5573_(placeContext);
        return placementState == null ? blockItem.m_40614_().m_49966_() : placementState;
    }

    /**
     * Each axis delta is clamped to -1..1, and a direction comes back only for a step along
     * exactly one axis; diagonal or zero deltas give null.
     */
    private static Direction directionToward(BlockPos from, BlockPos to) {
        int dx = Mth.m_14045_(to.m_123341_() - from.m_123341_(), -1, 1);
        int dy = Mth.m_14045_(to.m_123342_() - from.m_123342_(), -1, 1);
        int dz = Mth.m_14045_(to.m_123343_() - from.m_123343_(), -1, 1);
        if (dx == 1 && dy == 0 && dz == 0) {
            return Direction.EAST;
        }
        if (dx == -1 && dy == 0 && dz == 0) {
            return Direction.WEST;
        }
        if (dx == 0 && dy == 1 && dz == 0) {
            return Direction.UP;
        }
        if (dx == 0 && dy == -1 && dz == 0) {
            return Direction.DOWN;
        }
        if (dx == 0 && dy == 0 && dz == 1) {
            return Direction.SOUTH;
        }
        if (dx == 0 && dy == 0 && dz == -1) {
            return Direction.NORTH;
        }
        return null;
    }

    private static boolean isLocalPlayer(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Identity comparison with the client's own player instance.
        return minecraft.f_91074_ != null && minecraft.f_91074_ == player;
    }

    /**
     * Resets all cached state so nothing carries into the next connection; unsent edits are
     * dropped, not committed.
     */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        latestSnapshot = BarrierControlSnapshot.empty();
        lastSelectedBarrierId = "";
        buildSessions.clear();
    }

    /**
     * Data handed out by getVisibleBuildPreviews, holding an unmodifiable block list.
     */
    public record BuildPreviewBarrierView(String barrierId, Vec3 center, double diameter, double heightScale, List<BarrierInteriorBlockData> interiorBlocks) {
    }

    /**
     * targetPos is the cell to edit; clickedPos is the block the ray entered, equal to targetPos
     * for removal; face is used only to build the placement context.
     */
    private record PreviewHit(LocalBuildSession session, BlockPos targetPos, BlockPos clickedPos, Direction face) {
    }

    /**
     * Local editable copy of one barrier's interior: dirty marks edits not yet sent, and
     * previewVisible controls whether ray hits and preview views include it.
     */
    private static final class LocalBuildSession {
        private BarrierControlEntrySnapshot barrier;
        // Keyed by the packed offset relative to the barrier grid origin
        private final Map<Long, String> interiorBlocks = new LinkedHashMap<>();
        private boolean previewVisible;
        private boolean dirty;

        private LocalBuildSession(BarrierControlEntrySnapshot barrier) {
            this.barrier = barrier;
            this.previewVisible = true;
            loadFromBarrier(barrier);
        }

        /**
         * Replaces all local blocks with the barrier's list, skipping null entries and null or
         * blank states; a repeated offset keeps the later state.
         */
        private void loadFromBarrier(BarrierControlEntrySnapshot barrier) {
            interiorBlocks.clear();
            if (barrier == null) {
                return;
            }
            for (BarrierInteriorBlockData block : barrier.interiorBlocks()) {
                if (block == null || block.blockState() == null || block.blockState().isBlank()) {
                    continue;
                }
                interiorBlocks.put(relativeKey(block.offsetX(), block.offsetY(), block.offsetZ()), block.blockState());
            }
        }

        private Vec3 center() {
            return new Vec3(barrier.positionX(), barrier.positionY(), barrier.positionZ());
        }

        /**
         * Recomputed from the current center on every call, so stored offsets move with the
         * barrier.
         */
        private BlockPos origin() {
            return BarrierControlService.getManagedBarrierGridOrigin(center());
        }

        /**
         * Uses the same 0.75-floored radii as the passthrough check.
         */
        private boolean isEditableInteriorPosition(BlockPos worldPos) {
            double radius = Math.max(barrier.diameter() * 0.5D, 0.75D);
            double heightRadius = Math.max(radius * barrier.heightScale(), 0.75D);
            return BarrierControlService.isManagedBarrierPreviewInteriorBlock(center(), radius, heightRadius, worldPos);
        }

        private boolean hasWorldBlock(BlockPos worldPos) {
            BlockPos origin = origin();
            return interiorBlocks.containsKey(relativeKey(
                    worldPos.m_123341_() - origin.m_123341_(),
                    worldPos.m_123342_() - origin.m_123342_(),
                    worldPos.m_123343_() - origin.m_123343_()));
        }

        /**
         * A cell supports placement if it already holds a stored block or belongs to the preview
         * shell or white layer, so new blocks can be stacked on earlier placements.
         */
        private boolean isPlacementSupport(BlockPos worldPos) {
            if (hasWorldBlock(worldPos)) {
                return true;
            }
            double radius = Math.max(barrier.diameter() * 0.5D, 0.75D);
            double heightRadius = Math.max(radius * barrier.heightScale(), 0.75D);
            Vec3 center = center();
            return BarrierControlService.isManagedBarrierPreviewShellBlock(center, radius, heightRadius, worldPos)
                    || BarrierControlService.isManagedBarrierPreviewWhiteBlock(center, radius, heightRadius, worldPos);
        }

        /**
         * Overwrites any state at that cell; an overwritten key keeps its original position in the
         * LinkedHashMap, so list order is unchanged.
         */
        private void setWorldBlock(BlockPos worldPos, String blockState) {
            BlockPos origin = origin();
            interiorBlocks.put(relativeKey(
                    worldPos.m_123341_() - origin.m_123341_(),
                    worldPos.m_123342_() - origin.m_123342_(),
                    worldPos.m_123343_() - origin.m_123343_()), blockState);
            dirty = true;
            previewVisible = true;
        }

        /**
         * Returns whether a block was there; dirty is set only on an actual removal.
         */
        private boolean removeWorldBlock(BlockPos worldPos) {
            BlockPos origin = origin();
            boolean removed = interiorBlocks.remove(relativeKey(
                    worldPos.m_123341_() - origin.m_123341_(),
                    worldPos.m_123342_() - origin.m_123342_(),
                    worldPos.m_123343_() - origin.m_123343_())) != null;
            if (removed) {
                dirty = true;
                previewVisible = true;
            }
            return removed;
        }

        /**
         * Unpacks each key back into x, y, z offsets in insertion order and returns an
         * unmodifiable list.
         */
        private List<BarrierInteriorBlockData> toInteriorBlockList() {
            List<BarrierInteriorBlockData> blocks = new ArrayList<>(interiorBlocks.size());
            for (Map.Entry<Long, String> entry : interiorBlocks.entrySet()) {
                BlockPos relative = BlockPos.m_122022_(entry.getKey());
                blocks.add(new BarrierInteriorBlockData(relative.m_123341_(), relative.m_123342_(), relative.m_123343_(), entry.getValue()));
            }
            return List.copyOf(blocks);
        }

        /**
         * Packs the offset with BlockPos's long encoding, which toInteriorBlockList reverses.
         */
        private long relativeKey(int x, int y, int z) {
            return new BlockPos(x, y, z).m_121878_();
        }
    }
}

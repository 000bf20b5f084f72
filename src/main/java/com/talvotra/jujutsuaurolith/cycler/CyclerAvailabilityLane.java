package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.cycler.cost.CyclerCostCalculator;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerEditorDisplayValues;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server half of the cycler availability bit-lane: per tick it advances a
 * per-player state machine, detects relevant-input changes, and syncs a
 * changed bool array plus changed display rows only when something actually
 * changed.
 *
 * <p>Availability comes from {@link CyclerMoveListService#getOrderedMoves},
 * matched by id against the editor-ordered list.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyclerAvailabilityLane {

    /** Ticks between re-evaluations even when the signature is unchanged. */
    static final int RECONCILE_INTERVAL_TICKS = 20;

    /**
     * Keyed by player UUID; an entry stays until clear() removes it. Plain HashMap, so tick and
     * clear must run on the same thread.
     */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();

    private CyclerAvailabilityLane() {
    }

    private static final class PlayerState {
        long signature;
        boolean signatureKnown;
        byte[] sentBits = new byte[0];
        int sentBitCount;
        int sentOrderHash;
        // Per-row display values last sent; the delta diff compares the freshly
        // computed rows to this.
        Map<String, DisplayRow> sentDisplay = new HashMap<>();
        long lastReconcileTick = Long.MIN_VALUE;
    }

    /** All dynamic state a row can change on; a delta is emitted when this
     * differs from what was last sent. */
    private record DisplayRow(String name, int cost, boolean physical, boolean passive) {
    }

    /** Per-server-tick driver. */
    public static void tick(ServerPlayer player) {
        if (player.m_213877_() || !player.m_6084_()) {
            return;
        }
        int techniqueId = CyclerDisplayService.getCurrentTechniqueId(player);
        long signature = CyclerAvailabilitySignature.of(player, techniqueId);

        PlayerState state = STATES.computeIfAbsent(player.m_20148_(), key -> new PlayerState());
        long now = player.f_19797_;
        // The first tick for a player always evaluates because signatureKnown starts false.
        boolean signatureMoved = !state.signatureKnown || state.signature != signature;
        // With a steady signature, a full pass still runs every RECONCILE_INTERVAL_TICKS ticks,
        // picking up inputs the signature does not hash.
        boolean reconcileDue = now < state.lastReconcileTick
                || (now - state.lastReconcileTick) >= RECONCILE_INTERVAL_TICKS;
        if (!signatureMoved && !reconcileDue) {
            return;
        }
        // Recorded before the early returns below, so an empty list or a reorder still counts as
        // this interval's evaluation.
        state.signature = signature;
        state.signatureKnown = true;
        state.lastReconcileTick = now;

        // Editor-ordered list carries the display names and costs the panel
        // renders; the available list is the gate, matched per entry by id.
        List<CyclerMoveEntry> editorMoves = CyclerMoveListService.getEditorOrderedMoves(
                player, player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                techniqueId);
        // With no moves nothing is sent and the previously sent state is kept.
        if (editorMoves.isEmpty()) {
            return;
        }
        int orderHash = CyclerAvailabilityBits.orderHash(editorMoves.stream().map(CyclerMoveEntry::id).toList());
        // A new move order resets everything known to be sent; the full frame
        // goes out on a later evaluation.
        if (orderHash != state.sentOrderHash) {
            // sentOrderHash starts at 0, so a player's first evaluation normally lands here and
            // sends nothing. After this reset sentBitCount is 0 and sentDisplay is empty, so the
            // next pass sends the bits and every row.
            state.sentOrderHash = orderHash;
            state.sentBits = new byte[0];
            state.sentBitCount = 0;
            state.sentDisplay = new HashMap<>();
            return;
        }

        // Set lookup keeps the match linear in list length; duplicate ids collapse into one entry.
        Set<String> availableIds = new HashSet<>();
        for (CyclerMoveEntry move : CyclerMoveListService.getOrderedMoves(
                player, player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), techniqueId)) {
            availableIds.add(move.id());
        }
        // Bit i mirrors editorMoves index i, the same order that orderHash was computed from.
        BitSet bits = new BitSet(editorMoves.size());
        for (int i = 0; i < editorMoves.size(); i++) {
            if (availableIds.contains(editorMoves.get(i).id())) {
                bits.set(i);
            }
        }

        // Rows are recomputed on every evaluation; a row only rides the wire
        // when it differs from what was last sent.
        Map<String, DisplayRow> display = new HashMap<>(editorMoves.size());
        List<AurolithNetwork.CyclerDisplayDelta> deltas = new ArrayList<>();
        for (CyclerMoveEntry move : editorMoves) {
            CyclerEditorDisplayValues displayValues = CyclerEditorDisplayValues.resolve(
                    techniqueId, move, MoveBalanceConfigManager.activeResolver());
            // Rounded half-up before the row comparison, so cost changes that do not move the
            // integer neither show nor trigger a delta. For example, 12.4 gives 12 and 12.5 gives
            // 13.
            int reducedCost = (int) Math.round(CyclerCostCalculator.computeDisplayCost(player, move, displayValues.displayCost()));
            DisplayRow row = new DisplayRow(move.displayName(), reducedCost, move.physical(), move.passive());
            display.put(move.id(), row);
            // A row that was never sent compares against null and always becomes a delta.
            if (!row.equals(state.sentDisplay.get(move.id()))) {
                deltas.add(new AurolithNetwork.CyclerDisplayDelta(
                        move.id(), row.name(), row.cost(), row.physical(), row.passive()));
            }
        }

        byte[] encoded = CyclerAvailabilityBits.toBytes(bits);
        // The count has to be compared too, because toBytes trims trailing zeros: a list that grew
        // by unavailable moves encodes to the same bytes.
        boolean bitsChanged = state.sentBitCount != editorMoves.size()
                || !Arrays.equals(state.sentBits, encoded);
        // The sent state is updated even when nothing goes out below, so the next diff runs
        // against this pass.
        state.sentBits = encoded;
        state.sentBitCount = editorMoves.size();
        state.sentDisplay = display;

        // Send only when the bits (or their count) changed or at least one row
        // changed; the bits always ride along with any delta.
        if (bitsChanged || !deltas.isEmpty()) {
            AurolithNetwork.syncCyclerAvailability(
                    player, techniqueId, orderHash, editorMoves.size(), encoded, deltas);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && !player.m_9236_().m_5776_()) {
            // A technique switch resends the snapshot first, so the bits below match its rows.
            CyclerCustomizationService.syncIfTechniqueContextChanged(player);
            tick(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    public static void clear(ServerPlayer player) {
        // Drops the player's sent state; the next tick evaluates as if it were the first.
        STATES.remove(player.m_20148_());
    }
}

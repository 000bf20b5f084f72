/*
 * Holds the client's copy of the cycler state sent by the server and answers HUD and screen
 * queries from it. handleSnapshot replaces the move list and stamps the client game time, so
 * displayed cooldowns count down locally between snapshots. handleAvailability then layers
 * per-move usability bits and display overrides on top, but only when its technique id and
 * move-order hash match the stored snapshot. resolveUsable and resolveMove fall back to the
 * snapshot's own values whenever no matching availability update is in effect, and a logout clears
 * the snapshot.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.CustomButton;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerAvailabilityBits;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.CyclerSnapshot;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The class is registered on the Forge event bus for the client side only, which is what makes
 * onClientLogout fire.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
/**
 * Keeps the latest cycler snapshot (and availability deltas) for the UI.
 */
public final class CyclerClientState {
    private static CyclerSnapshot latestSnapshot = CyclerSnapshot.empty();
    /**
     * Client level game time when the latest snapshot arrived; Long.MIN_VALUE means unknown and
     * makes the elapsed-tick count 0.
     */
    private static long snapshotClientGameTime = Long.MIN_VALUE;
    private static List<String> displayedCooldownNames = List.of();
    private static int availabilityTechniqueId = Integer.MIN_VALUE;
    /**
     * Usability by move id from the last accepted availability packet, consulted only while
     * availabilityValid is true.
     */
    private static Map<String, Boolean> availabilityById = new HashMap<>();
    /**
     * Per-move copies carrying the server's current name, cost, physical and passive flags, also
     * gated by availabilityValid.
     */
    private static Map<String, CyclerMoveSnapshot> displayOverrides = new HashMap<>();
    private static boolean availabilityValid;

    private CyclerClientState() {
    }

    /** Applies a fresh availability bitmask from the server. */
    public static void handleAvailability(int techniqueId, int orderHash, int bitCount, byte[] bits,
            List<AurolithNetwork.CyclerDisplayDelta> displayDeltas) {
        List<CyclerMoveSnapshot> moves = latestSnapshot.moves();
        // Bits are indexed by move position, so an update for another technique, or for a move
        // list in another order, cannot be mapped and is rejected; this also disables any update
        // accepted earlier.
        if (techniqueId != latestSnapshot.techniqueId()) {
            availabilityValid = false;
            return;
        }
        int expectedHash = CyclerAvailabilityBits.orderHash(moves.stream().map(CyclerMoveSnapshot::id).toList());
        if (orderHash != expectedHash) {
            availabilityValid = false;
            return;
        }
        Map<String, Boolean> byId = new HashMap<>();
        // Bit i belongs to the i-th move of the stored snapshot, so bit 2 sets the entry for
        // moves.get(2).id().
        for (int i = 0; i < moves.size(); i++) {
            byId.put(moves.get(i).id(), CyclerAvailabilityBits.get(bits, bitCount, i));
        }
        availabilityById = byId;

        Map<String, CyclerMoveSnapshot> overrides = new HashMap<>();
        // Each delta replaces only the name, cost, physical and passive fields of the matching
        // baked move. Cooldowns, hotkeys and selection stay from the snapshot, and deltas naming
        // no stored move are dropped.
        for (AurolithNetwork.CyclerDisplayDelta delta : displayDeltas) {
            CyclerMoveSnapshot baked = null;
            for (CyclerMoveSnapshot move : moves) {
                if (move.id().equals(delta.moveId())) {
                    baked = move;
                    break;
                }
            }
            if (baked == null) {
                continue;
            }
            overrides.put(delta.moveId(), new CyclerMoveSnapshot(baked.id(), delta.name(),
                    delta.cost(), baked.cooldownTicks(), baked.remainingCooldownTicks(),
                    baked.hotkeyCode(), baked.enabled(), baked.usable(),
                    baked.selected(), delta.physical(), delta.passive(), baked.custom(),
                    baked.mainHotkey(), baked.pendingCooldownTicks()));
        }
        // Both maps are replaced rather than mutated, and the flag is set only after both are in
        // place.
        displayOverrides = overrides;
        availabilityTechniqueId = techniqueId;
        availabilityValid = true;
    }

    /**
     * The server bit wins when present; a move absent from the map, or any move while no update is
     * valid, uses the snapshot's usable flag.
     */
    public static boolean resolveUsable(CyclerMoveSnapshot move) {
        if (!availabilityValid) {
            return move.usable();
        }
        Boolean fresh = availabilityById.get(move.id());
        return fresh == null ? move.usable() : fresh;
    }

    /** Returns the snapshot with fresh display names/costs when availability has applied, otherwise the baked snapshot. */
    public static CyclerMoveSnapshot resolveMove(CyclerMoveSnapshot move) {
        if (!availabilityValid) {
            return move;
        }
        CyclerMoveSnapshot override = displayOverrides.get(move.id());
        return override == null ? move : override;
    }

    /** Stores the snapshot and opens/updates the screen as appropriate. */
    public static void handleSnapshot(CyclerSnapshot snapshot, boolean openScreen) {
        Minecraft minecraft = Minecraft.m_91087_();
        latestSnapshot = snapshot;
        // Stamping the arrival time here lets getElapsedSnapshotTicks subtract the ticks that
        // passed locally from the snapshot's cooldowns.
        snapshotClientGameTime = resolveClientGameTime(minecraft);
        displayedCooldownNames = snapshot.displayedCooldownNames();
        // A new move list invalidates the position-based availability bits, so overrides are
        // dropped until the next matching availability packet.
        availabilityValid = false;
        availabilityById = new HashMap<>();
        displayOverrides = new HashMap<>();
        // An open cycler screen is refreshed in place; if openScreen is also true, a new screen
        // built from the same snapshot still replaces it below.
        if (minecraft.f_91080_ instanceof CyclerScreenRefined cyclerScreen) {
            cyclerScreen.updateSnapshot(snapshot);
            if (!openScreen) {
                return;
            }
        }
        if (openScreen) {
            minecraft.m_91152_(new CyclerScreenRefined(snapshot));
        }
    }

    /** Optimistic switch: immediately merges copy moves for {@code newTechId} into the snapshot
     *  so the HUD reflects the change without waiting for a server round-trip. */
    public static void optimisticCopyTechniqueSwitch(int newTechId) {
        // Only latestSnapshot is swapped; the arrival time and availability maps are left as they
        // are, so the next server snapshot overwrites this local guess.
        CyclerSnapshot current = latestSnapshot;
        // Keep every move that is not a copied technique move.
        List<CyclerMoveSnapshot> baseMoves = new ArrayList<>();
        for (CyclerMoveSnapshot move : current.moves()) {
            String id = move.id();
            if (!id.startsWith("copy:") && !id.startsWith("copy_ext:")) {
                baseMoves.add(move);
            }
        }

        List<CyclerMoveSnapshot> tempCopyMoves = new ArrayList<>();
        List<CopyClientState.MoveDisplayInfo> newInfos = CopyClientState.getMoveInfos(newTechId);
        for (CopyClientState.MoveDisplayInfo info : newInfos) {
            // Ids follow "copy:<technique>:<select>", so technique 7 with select 3 gives
            // "copy:7:3". The same id is the key for the hotkey lookup, where -1 marks no hotkey.
            String moveId = "copy:" + newTechId + ":" + info.select();
            int hk = CopyClientState.getCopyMoveHotkeys().getOrDefault(moveId, -1);
            // Each placeholder starts with no cooldown, enabled and usable, not selected, not
            // physical or passive, not the main hotkey, and flagged custom.
            tempCopyMoves.add(new CyclerMoveSnapshot(moveId, info.name(), info.cost(), 0, 0, hk, true, true, false, false, false, true, false, 0));
        }

        List<CyclerMoveSnapshot> merged = new ArrayList<>(baseMoves);
        merged.addAll(tempCopyMoves);
        latestSnapshot = new CyclerSnapshot(current.techniqueId(), current.secondTechnique(),
                current.techniqueLabel(), current.overlayVisible(), merged, current.displayedCooldownNames());
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaves an empty snapshot, so every getter below reports no selection, blank strings and
        // zero cooldowns until the next snapshot.
        latestSnapshot = CyclerSnapshot.empty();
        snapshotClientGameTime = Long.MIN_VALUE;
        displayedCooldownNames = List.of();
    }

    public static boolean isOverlayVisible() {
        return latestSnapshot.overlayVisible();
    }

    public static boolean hasSelectedMove() {
        return getSelectedMove().isPresent();
    }

    public static Optional<CyclerMoveSnapshot> getSelectedMoveSnapshot() {
        return getSelectedMove();
    }

    /**
     * The selected-move getters return "" or 0 when no move in the snapshot is flagged selected;
     * if several are flagged, the first one wins.
     */
    public static String getSelectedMoveId() {
        return getSelectedMove().map(CyclerMoveSnapshot::id).orElse("");
    }

    public static String getSelectedMoveDisplayName() {
        return getSelectedMove().map(CyclerMoveSnapshot::displayName).orElse("");
    }

    public static int getSelectedMoveDisplayCost() {
        return getSelectedMove().map(CyclerMoveSnapshot::displayCost).orElse(0);
    }

    public static Optional<CyclerMoveSnapshot> getMove(String moveId) {
        if (moveId == null || moveId.isBlank()) {
            return Optional.empty();
        }
        return latestSnapshot.moves().stream().filter(move -> move.id().equals(moveId)).findFirst();
    }

    public static Optional<CyclerMoveSnapshot> getMainMove() {
        return latestSnapshot.moves().stream().filter(CyclerMoveSnapshot::mainHotkey).findFirst();
    }

    /** Returns the displayed cooldown name at the index; empty string when the index is out of range. */
    public static String getDisplayedCooldownName(int hotkeyIndex) {
        if (hotkeyIndex < 0 || hotkeyIndex >= displayedCooldownNames.size()) {
            return "";
        }
        return displayedCooldownNames.get(hotkeyIndex);
    }

    /** The first displayed cooldown name (the shortest remaining), for the single-slot effect. */
    public static String getDisplayedCooldownName() {
        return getDisplayedCooldownName(0);
    }

    /**
     * The icon predicates sort the selected move into domain ("native:20"), default (physical with
     * native select 0 to 2), other physical, passive, and cursed, which is whatever matches none
     * of the others.
     */
    public static boolean isSelectedMoveDomainIcon() {
        return getSelectedMove().map(move -> "native:20".equals(move.id())).orElse(false);
    }

    public static boolean isSelectedMoveDefaultIcon() {
        return getSelectedMove().map(move -> move.physical() && isNativeSelectInRange(move.id(), 0, 2)).orElse(false);
    }

    public static boolean isSelectedMovePhysicalIcon() {
        return getSelectedMove().map(move -> move.physical() && !isNativeSelectInRange(move.id(), 0, 2)).orElse(false);
    }

    public static boolean isSelectedMovePassiveIcon() {
        return getSelectedMove().map(CyclerMoveSnapshot::passive).orElse(false);
    }

    public static boolean isSelectedMoveCursedIcon() {
        return getSelectedMove().map(move -> !isDomainMove(move) && !isDefaultPhysicalMove(move) && !move.physical() && !move.passive()).orElse(false);
    }

    /** Mirrors cycler cooldown sources without constructing a full display model. */
    public static int getSelectedMoveCooldownTicks() {
        return getSelectedMove().map(CyclerClientState::getDisplayedRemainingCooldownTicks).orElse(0);
    }

    public static int getSelectedPhysicalMoveCooldownTicks() {
        return getSelectedMove()
            .filter(CyclerMoveSnapshot::physical)
            .map(CyclerClientState::getDisplayedRemainingCooldownTicks)
            .orElse(0);
    }

    /**
     * A negative code means unbound and never matches; among moves sharing a code, the first in
     * snapshot order wins.
     */
    public static String getMoveIdForHotkey(int hotkeyCode) {
        if (hotkeyCode < 0) {
            return "";
        }
        Optional<String> match = latestSnapshot.moves().stream()
            .filter(move -> move.hotkeyCode() == hotkeyCode)
            .map(CyclerMoveSnapshot::id)
            .findFirst();
        return match.orElse("");
    }

    /**
     * One HUD row: display fields come from resolveMove, remainingTicks from the baked move, and
     * usable from resolveUsable.
     */
    public record HudOffMoveEntry(String displayName, int remainingTicks, boolean selected, String bindingLabel, int hotkeyCode, boolean mainHotkey, boolean usable, int displayCost, CyclerMoveDisplayType displayType, int pendingCooldownTicks) {}

    public static List<HudOffMoveEntry> getHudOffMoveEntries() {
        List<HudOffMoveEntry> entries = new ArrayList<>();
        for (CyclerMoveSnapshot move : latestSnapshot.moves()) {
            int remainingTicks = getDisplayedRemainingCooldownTicks(move);
            // Unbound moves are hidden, except the domain move, whose label comes from the
            // separate domain key mapping.
            if (move.hotkeyCode() < 0 && !isDomainMove(move)) {
                continue;
            }
            CyclerMoveSnapshot row = resolveMove(move);
            entries.add(new HudOffMoveEntry(row.displayName(), remainingTicks, row.selected(), getHudOffBindingLabel(row), row.hotkeyCode(), row.mainHotkey(), resolveUsable(row), row.displayCost(), CyclerMoveDisplayType.fromSnapshot(row), row.pendingCooldownTicks()));
        }
        return entries;
    }

    private static String getHudOffBindingLabel(CyclerMoveSnapshot move) {
        if (isDomainMove(move)) {
            return CustomButton.shortenHotkeyLabel(DomainHotkeyMappings.DOMAIN_HOTKEY.m_90863_().getString());
        }
        if (move.hotkeyCode() >= 0) {
            return CustomButton.shortenHotkeyLabel(CustomButton.formatHotkeyLabel(move.hotkeyCode()));
        }
        return "";
    }

    private static Optional<CyclerMoveSnapshot> getSelectedMove() {
        return latestSnapshot.moves().stream().filter(CyclerMoveSnapshot::selected).findFirst();
    }

    private static boolean isDomainMove(CyclerMoveSnapshot move) {
        return "native:20".equals(move.id());
    }

    private static boolean isDefaultPhysicalMove(CyclerMoveSnapshot move) {
        return move.physical() && isNativeSelectInRange(move.id(), 0, 2);
    }

    /**
     * Example: "native:1" with range 0 to 2 gives true, while "native:20", "native:x" and
     * "copy:7:3" all give false.
     */
    private static boolean isNativeSelectInRange(String moveId, int minInclusive, int maxInclusive) {
        if (moveId == null || !moveId.startsWith("native:")) {
            return false;
        }
        try {
            int select = Integer.parseInt(moveId.substring("native:".length()));
            return select >= minInclusive && select <= maxInclusive;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Default physical moves always show 0. Other physical moves clamp remaining minus elapsed at
     * 0, and "kusakabe:" ids also take the larger of that and the simple-domain cooldown effect's
     * tick count. Non-physical moves take the largest of their own cooldown, the global technique
     * cooldown and the unstable effect. For example, 100 remaining, 30 elapsed, global 40 and no
     * unstable give max(70, 40, 0) = 70.
     */
    private static int getDisplayedRemainingCooldownTicks(CyclerMoveSnapshot move) {
        if (move == null) {
            return 0;
        }
        if (move.physical()) {
            if (isDefaultPhysicalMove(move)) {
                return 0;
            }
            int physicalCooldown = Math.max(0, move.remainingCooldownTicks() - getElapsedSnapshotTicks());
            if (move.id() != null && move.id().startsWith("kusakabe:")) {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91074_ != null && minecraft.f_91074_.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get())) {
                    int sdCooldown = minecraft.f_91074_.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get()).m_19557_();
                    return Math.max(physicalCooldown, sdCooldown);
                }
            }
            return physicalCooldown;
        }
        int moveCooldown = Math.max(0, move.remainingCooldownTicks() - getElapsedSnapshotTicks());
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return moveCooldown;
        }
        // The global cooldown service is asked only while its effect is on the player; otherwise
        // it contributes 0.
        int globalCooldown = minecraft.f_91074_.m_21023_(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get())
            ? TechniqueCooldownService.getRemainingGlobalCooldownTicks(minecraft.f_91074_)
            : 0;
        int unstableCooldown = minecraft.f_91074_.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
            ? minecraft.f_91074_.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19557_()
            : 0;
        return Math.max(moveCooldown, Math.max(globalCooldown, unstableCooldown));
    }

    // Client ticks elapsed since the snapshot arrived; 0 when unknown.
    private static int getElapsedSnapshotTicks() {
        Minecraft minecraft = Minecraft.m_91087_();
        long currentGameTime = resolveClientGameTime(minecraft);
        // A current time earlier than the stamp yields 0 rather than a negative count, and gaps
        // above Integer.MAX_VALUE are capped.
        if (snapshotClientGameTime == Long.MIN_VALUE || currentGameTime < snapshotClientGameTime) {
            return 0;
        }
        long elapsed = currentGameTime - snapshotClientGameTime;
        return elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) elapsed;
    }

    private static long resolveClientGameTime(Minecraft minecraft) {
        // Returns the same Long.MIN_VALUE sentinel when there is no level, so a snapshot received
        // without a level never counts elapsed ticks.
        return minecraft != null && minecraft.f_91073_ != null ? minecraft.f_91073_.m_46467_() : Long.MIN_VALUE;
    }
}

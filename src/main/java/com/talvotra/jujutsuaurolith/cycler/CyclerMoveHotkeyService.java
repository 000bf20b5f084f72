/*
 * Tracks which cycler move a player is holding through a hotkey, storing key-to-move pairs in a
 * compound tag inside the cycler root data and forwarding presses and releases to
 * CyclerMoveService. Client key events arrive through handle, the selected move through
 * pressSelectedMove and releaseSelectedMove under a reserved code, and releaseAllHeld clears every
 * entry. A press is recorded only when the move service accepts it.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.guard.GuardStateService;
import com.talvotra.jujutsuaurolith.hakari.HakariDoorCounterService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class CyclerMoveHotkeyService {
    /**
     * Negative so it cannot collide with a client key code: handle rejects keyCode < 0, so the
     * key_-1000 entry is reachable only through pressSelectedMove and releaseSelectedMove.
     */
    public static final int SELECTED_MOVE_KEY_CODE = -1000;

    private static final String HELD_HOTKEYS_KEY = "HeldHotkeys";

    private CyclerMoveHotkeyService() {
    }

    /**
     * A release event (held and pressed both false) goes straight to releaseHeldMove, skipping the
     * guard, immobility and binding checks, so a stored hold can always be let go. Events with
     * held true but pressed false are ignored.
     */
    public static void handle(ServerPlayer player, String moveId, int keyCode, boolean held, boolean pressed) {
        if (player == null || keyCode < 0) {
            return;
        }

        if (!held && !pressed) {
            releaseHeldMove(player, moveId, keyCode);
            return;
        }

        if (!pressed || moveId == null || moveId.isBlank()) {
            return;
        }

        if (GuardStateService.shouldBlockAttackStart(player)) {
            return;
        }

        if (HakariDoorCounterService.isImmobile(player)) {
            return;
        }

        int techniqueId = CyclerDisplayService.getCurrentTechniqueId(player);
        // The key must match the code bound to this move for the current technique, or the press
        // does nothing.
        if (CyclerNbtData.readHotkeyCode(player, techniqueId, moveId) != keyCode) {
            return;
        }

        // Only one hotkey move may be held at a time
        CompoundTag heldHotkeys = getHeldHotkeys(player);
        if (!heldHotkeys.m_128456_()) {
            return;
        }

        if (CyclerMoveService.handleMoveHotkeyPress(player, moveId)) {
            // Recorded only after the move service accepts the press, so a rejected move leaves no
            // entry to release later.
            heldHotkeys.m_128359_(keyKey(keyCode), moveId);
        }
    }

    public static boolean pressSelectedMove(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        String selectedMoveId = CyclerMoveService.getCurrentMoveId(player);
        if (selectedMoveId == null || selectedMoveId.isBlank()) {
            return false;
        }
        // Unlike handle, there is no binding check here, because the move comes from the cycler's
        // own selection.
        return pressTrusted(player, selectedMoveId);
    }

    public static boolean releaseSelectedMove(ServerPlayer player) {
        return player != null && releaseHeldMove(player, null, SELECTED_MOVE_KEY_CODE);
    }

    public static void releaseAllHeld(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Replacing the tag drops all entries at once, and the release call runs even when nothing
        // was held.
        CyclerNbtData.getRootData(player).m_128365_(HELD_HOTKEYS_KEY, new CompoundTag());
        CyclerMoveService.handleMoveHotkeyRelease(player);
    }

    private static boolean pressTrusted(ServerPlayer player, String moveId) {
        if (GuardStateService.shouldBlockAttackStart(player)) {
            return false;
        }

        if (HakariDoorCounterService.isImmobile(player)) {
            return false;
        }

        CompoundTag heldHotkeys = getHeldHotkeys(player);
        if (!heldHotkeys.m_128456_()) {
            return false;
        }

        if (CyclerMoveService.handleMoveHotkeyPress(player, moveId)) {
            heldHotkeys.m_128359_(keyKey(SELECTED_MOVE_KEY_CODE), moveId);
            return true;
        }
        return false;
    }

    private static boolean releaseHeldMove(ServerPlayer player, String moveId, int keyCode) {
        CompoundTag heldHotkeys = getHeldHotkeys(player);
        String key = keyKey(keyCode);
        // 8 = string tag type
        String heldMoveId = heldHotkeys.m_128425_(key, 8) ? heldHotkeys.m_128461_(key) : null;
        // A null moveId matches any stored move; otherwise the names must agree. For example,
        // releasing key_65 stored as "dash" with moveId "slash" is ignored.
        boolean shouldRelease = heldMoveId != null && (moveId == null || moveId.equals(heldMoveId));
        if (shouldRelease) {
            heldHotkeys.m_128473_(key);
        }

        if (shouldRelease && heldHotkeys.m_128456_()) {
            CyclerMoveService.handleMoveHotkeyRelease(player);
        }
        return shouldRelease;
    }

    /**
     * Creates the tag when it is absent or stored under another type, so callers always get a
     * compound back.
     */
    private static CompoundTag getHeldHotkeys(ServerPlayer player) {
        CompoundTag rootData = CyclerNbtData.getRootData(player);
        // 10 = compound tag type
        if (!rootData.m_128425_(HELD_HOTKEYS_KEY, 10)) {
            rootData.m_128365_(HELD_HOTKEYS_KEY, new CompoundTag());
        }
        return rootData.m_128469_(HELD_HOTKEYS_KEY);
    }

    private static String keyKey(int keyCode) {
        return "key_" + keyCode;
    }
}

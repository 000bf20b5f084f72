/*
 * Client-side gate for per-move hotkeys: it records which key holds which move, runs the local
 * press or release handling, and sends each press and release to the server through
 * AurolithNetwork. HELD_MOVES is the shared state, and a press is accepted only while it is empty,
 * so at most one move is held at a time. A release must come with the same key code and move id as
 * its press to clear that entry.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public final class CyclerClientHotkeyBridge {
    private static final Map<Integer, String> HELD_MOVES = new HashMap<>();

    private CyclerClientHotkeyBridge() {}

    public static boolean pressMove(Player player, String moveId, int keyCode) {
        // Negative codes are rejected except SELECTED_MOVE_KEY_CODE (-1000); for example, -1 fails
        // here.
        if (player == null || moveId == null || moveId.isBlank() || (keyCode < 0 && keyCode != CyclerMoveHotkeyPolicy.SELECTED_MOVE_KEY_CODE)) {
            return false;
        }
        // Presses are ignored while the copy modifier flag is set, so no key is recorded and
        // nothing is sent.
        if (JujutsuAurolithMod.copyModifierDown) {
            return false;
        }
        if (!HELD_MOVES.isEmpty()) {
            return false;
        }
        if (!CyclerMoveHotkeyPolicy.shouldAllowClientPress(HELD_MOVES.keySet(), keyCode)) {
            return false;
        }
        HELD_MOVES.put(keyCode, moveId);
        CyclerCustomizationService.handleClientMoveHotkeyPress(player, moveId);
        AurolithNetwork.sendCyclerMoveHotkey(moveId, keyCode, true, true);
        return true;
    }

    public static boolean releaseMove(Player player, String moveId, int keyCode) {
        if (player == null || moveId == null || moveId.isBlank() || (keyCode < 0 && keyCode != CyclerMoveHotkeyPolicy.SELECTED_MOVE_KEY_CODE)) {
            return false;
        }
        // The selected-move key releases unconditionally, even when nothing was recorded for it,
        // and its release is still sent to the server.
        if (keyCode == CyclerMoveHotkeyPolicy.SELECTED_MOVE_KEY_CODE) {
            HELD_MOVES.remove(CyclerMoveHotkeyPolicy.SELECTED_MOVE_KEY_CODE);
            if (HELD_MOVES.isEmpty()) {
                CyclerCustomizationService.handleClientMoveHotkeyRelease(player);
            }
            AurolithNetwork.sendCyclerMoveHotkey(moveId, keyCode, false, false);
            return true;
        }
        // Any other key must release the same move it pressed; a different move or an unheld key
        // returns false and sends nothing.
        if (!moveId.equals(HELD_MOVES.get(keyCode))) {
            return false;
        }
        HELD_MOVES.remove(keyCode);
        if (HELD_MOVES.isEmpty()) {
            CyclerCustomizationService.handleClientMoveHotkeyRelease(player);
        }
        AurolithNetwork.sendCyclerMoveHotkey(moveId, keyCode, false, false);
        return true;
    }

    public static void releaseAllHeldMoves(Player player) {
        if (HELD_MOVES.isEmpty()) {
            return;
        }
        // Sends a release for each held key from a copy of the map, then clears the map and runs
        // the local release handler once.
        for (Map.Entry<Integer, String> entry : Map.copyOf(HELD_MOVES).entrySet()) {
            AurolithNetwork.sendCyclerMoveHotkey(entry.getValue(), entry.getKey(), false, false);
        }
        HELD_MOVES.clear();
        CyclerCustomizationService.handleClientMoveHotkeyRelease(player);
    }

    /**
     * Drops tracking without notifying the server or the local release handler.
     */
    public static void clearHeldMoves() {
        HELD_MOVES.clear();
    }
}

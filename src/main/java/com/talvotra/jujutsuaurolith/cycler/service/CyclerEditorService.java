/*
 * Applies editor actions from the client to the per-technique cycler data. handleAction resolves
 * the current technique, dispatches to toggle, main-move, reorder or reset, and then resyncs the
 * snapshot without opening the screen. bindMoveHotkey keeps one move per key within a technique,
 * except copy: moves with different second id segments. When a non-copy move takes a key, that key
 * is also stripped from copy: bindings in techniques 1 to 21. The move-specific operations check
 * the id against the editor list and return quietly when it is unknown.
 */
package com.talvotra.jujutsuaurolith.cycler.service;

import com.talvotra.jujutsuaurolith.cycler.CyclerAction;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveEntry;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyPolicy;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveListService;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class CyclerEditorService {

    /**
     * TOGGLE_VISUAL and RESET ignore moveId. Any other action value changes nothing but still
     * triggers the resync.
     */
    public static void handleAction(ServerPlayer player, CyclerAction action, String moveId) {
        int techniqueId = CyclerDisplayService.getCurrentTechniqueId(player);
        switch (action) {
            case TOGGLE -> toggleMove(player, techniqueId, moveId);
            case SET_MAIN -> setMainMove(player, techniqueId, moveId);
            case MOVE_UP -> moveMove(player, techniqueId, moveId, -1);
            case MOVE_DOWN -> moveMove(player, techniqueId, moveId, 1);
            case RESET -> resetTechnique(player, techniqueId);
            case TOGGLE_VISUAL -> CyclerNbtData.toggleOverlayVisible(player);
            default -> {
            }
        }
        CyclerDisplayService.syncToPlayer(player, false);
    }

    /**
     * Returns early on a null player, a blank id, a key code the policy rejects, a move not in the
     * editor list, or a native move with select number 20 or 21. A negative key code that passes
     * the policy only removes the move's binding.
     */
    public static void bindMoveHotkey(ServerPlayer player, String moveId, int keyCode) {
        if (player == null || moveId == null || moveId.isBlank()) {
            return;
        }
        if (!CyclerMoveHotkeyPolicy.shouldAllowBinding(keyCode)) {
            return;
        }

        int techniqueId = CyclerDisplayService.getCurrentTechniqueId(player);
        List<CyclerMoveEntry> editorMoves =
                CyclerMoveListService.getEditorOrderedMoves(player, player.m_9236_(), player.m_20185_(),
                        player.m_20186_(), player.m_20189_(), techniqueId);
        CyclerMoveEntry selectedMove = editorMoves.stream()
                .filter(move -> move.id().equals(moveId))
                .findFirst()
                .orElse(null);
        if (selectedMove == null || isDomainEditorMove(selectedMove)) {
            return;
        }

        CompoundTag techniqueData = CyclerNbtData.getTechniqueData(player, techniqueId);
        // Tag type 10 is a compound. When no Hotkeys compound exists, a new one is filled and then
        // written at the end.
        CompoundTag hotkeys = techniqueData.m_128425_("Hotkeys", 10)
                ? techniqueData.m_128469_("Hotkeys")
                : new CompoundTag();

        // Loops over a copy of the keys because entries are removed during the loop. The move's
        // own old binding is always dropped, and other moves on the same key are dropped unless
        // the copy exception applies.
        for (String existingMoveId : List.copyOf(hotkeys.m_128431_())) {
            if (existingMoveId.equals(moveId)) {
                hotkeys.m_128473_(existingMoveId);
            } else if (hotkeys.m_128451_(existingMoveId) == keyCode) {
                // Allow shared copy bindings to coexist on the same key if they point to
                // different source techniques
                if (moveId.startsWith("copy:") && existingMoveId.startsWith("copy:")) {
                    // Compares the second colon-separated segment of the two ids. For example,
                    // "copy:3:x" and "copy:5:y" can both keep the same key, while "copy:3:x" and
                    // "copy:3:z" cannot, so the older one is removed.
                    String[] myParts = moveId.split(":");
                    String[] otherParts = existingMoveId.split(":");
                    if (myParts.length >= 2 && otherParts.length >= 2
                            && !myParts[1].equals(otherParts[1])) {
                        continue;
                    }
                }
                hotkeys.m_128473_(existingMoveId);
            }
        }

        // The key is added only for non-negative codes, so a negative code leaves the move
        // unbound.
        if (keyCode >= 0) {
            hotkeys.m_128405_(moveId, keyCode);
        }

        CyclerNbtData.writeHotkeys(player, techniqueId, hotkeys);

        // Free copy keybinds: remove this key from any copy: binding in other techniques
        // (only when binding a native move, not a copy:)
        if (keyCode >= 0 && !moveId.startsWith("copy:")) {
            // Walks the fixed technique ids 1 to 21, skipping the current one. It removes only
            // copy: entries bound to the same key and writes back only the tables that changed.
            for (int t = 1; t <= 21; t++) {
                if (t == techniqueId) continue;
                CompoundTag otherData = CyclerNbtData.getTechniqueData(player, t);
                if (!otherData.m_128425_("Hotkeys", 10)) continue;
                CompoundTag otherHotkeys = otherData.m_128469_("Hotkeys");
                boolean changed = false;
                for (String k : List.copyOf(otherHotkeys.m_128431_())) {
                    if (k.startsWith("copy:") && otherHotkeys.m_128451_(k) == keyCode) {
                        otherHotkeys.m_128473_(k);
                        changed = true;
                    }
                }
                if (changed) CyclerNbtData.writeHotkeys(player, t, otherHotkeys);
            }
        }
    }

    public static void toggleOverlayVisible(ServerPlayer player) {
        CyclerNbtData.toggleOverlayVisible(player);
    }

    /**
     * Ignores ids not in the editor list. It refuses to disable an enabled live move when it is
     * the only enabled live move. For example, with live moves A and B where B is disabled,
     * disabling A is refused, while re-enabling B always goes through.
     */
    private static void toggleMove(ServerPlayer player, int techniqueId, String moveId) {
        if (moveId == null || moveId.isBlank()) {
            return;
        }
        List<CyclerMoveEntry> editorMoves =
                CyclerMoveListService.getEditorOrderedMoves(player, player.m_9236_(), player.m_20185_(),
                        player.m_20186_(), player.m_20189_(), techniqueId);
        if (editorMoves.stream().noneMatch(move -> move.id().equals(moveId))) {
            return;
        }

        Set<String> disabledIds = CyclerNbtData.getDisabledIds(player, techniqueId);
        boolean currentlyEnabled = !disabledIds.contains(moveId);
        List<CyclerMoveEntry> liveMoves =
                CyclerMoveListService.getOrderedMoves(player, player.m_9236_(), player.m_20185_(),
                        player.m_20186_(), player.m_20189_(), techniqueId);
        if (currentlyEnabled && liveMoves.stream().anyMatch(move -> move.id().equals(moveId))
                && liveMoves.stream().filter(move -> !disabledIds.contains(move.id())).count() <= 1) {
            return;
        }

        if (currentlyEnabled) {
            disabledIds.add(moveId);
        } else {
            disabledIds.remove(moveId);
        }
        CyclerNbtData.writeDisabledIds(player, techniqueId, disabledIds);
    }

    /**
     * Shifts the move one slot in the editor order and writes back the whole id list. For example,
     * moving c up in [a, b, c] removes it from index 2 and inserts it at 1, giving [a, c, b]. A
     * move already at either end is left in place.
     */
    private static void moveMove(ServerPlayer player, int techniqueId, String moveId, int direction) {
        if (moveId == null || moveId.isBlank()) {
            return;
        }
        List<String> orderedIds = new ArrayList<>(
                CyclerMoveListService.getEditorOrderedMoveIds(
                        player, player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), techniqueId));
        int index = orderedIds.indexOf(moveId);
        if (index < 0) {
            return;
        }

        int targetIndex = index + direction;
        if (targetIndex < 0 || targetIndex >= orderedIds.size()) {
            return;
        }

        orderedIds.remove(index);
        orderedIds.add(targetIndex, moveId);
        CyclerNbtData.writeOrder(player, techniqueId, orderedIds);
    }

    /**
     * A blank id or a move that is not main-hotkey eligible clears the configured main move.
     * Picking the configured or the default main also clears it, so choosing the main move again
     * falls back to the default.
     */
    private static void setMainMove(ServerPlayer player, int techniqueId, String moveId) {
        if (moveId == null || moveId.isBlank()) {
            CyclerNbtData.clearConfiguredMainMove(player, techniqueId);
            return;
        }

        List<CyclerMoveEntry> orderedMoves =
                CyclerMoveListService.getEditorOrderedMoves(player, player.m_9236_(), player.m_20185_(),
                        player.m_20186_(), player.m_20189_(), techniqueId);
        CyclerMoveEntry selectedMove = orderedMoves.stream()
                .filter(move -> move.id().equals(moveId))
                .findFirst()
                .orElse(null);
        if (selectedMove == null) {
            return;
        }

        if (!CyclerMoveService.isMainHotkeyEligible(selectedMove)) {
            CyclerNbtData.clearConfiguredMainMove(player, techniqueId);
            return;
        }

        String configuredMainId = CyclerNbtData.readConfiguredMainMoveId(player, techniqueId);
        String defaultMainId = CyclerMoveService.resolveDefaultMainMoveId(player, techniqueId);
        if (moveId.equals(configuredMainId) || moveId.equals(defaultMainId)) {
            CyclerNbtData.clearConfiguredMainMove(player, techniqueId);
            return;
        }

        CyclerNbtData.writeConfiguredMainMoveId(player, techniqueId, moveId);
    }

    /**
     * Removes the technique's whole entry from the root data and also clears the stored current
     * move id for that technique.
     */
    private static void resetTechnique(ServerPlayer player, int techniqueId) {
        CyclerNbtData.getRootData(player).m_128473_(CyclerNbtKeys.techniqueKey(techniqueId));
        CyclerNbtData.clearCurrentMoveId(player, techniqueId);
    }

    public static boolean isOverlayVisible(ServerPlayer player) {
        return CyclerNbtData.isOverlayVisible(player);
    }

    /**
     * Only native moves with select number 20 or 21 match, so a custom move is never blocked from
     * a hotkey here.
     */
    private static boolean isDomainEditorMove(CyclerMoveEntry move) {
        return move != null
                && !move.custom()
                && (move.selectNumber() == 20 || move.selectNumber() == 21);
    }

    private CyclerEditorService() {}
}

/*
 * Holds the latest copied-technique state received on the client in static fields. Each update
 * method replaces fields with the objects passed in and stores them as they are. update and the
 * shorter updateFull leave the fields they do not take unchanged, so stale move hotkeys, move
 * infos or sure-hit data can remain. getCopiesForCurrentTechnique chooses between the regular copy
 * list and the separate extraction list from the local player's technique values, and
 * getRemainingUses searches whichever list it chooses.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;

/**
 * Client-side cache for player's copied techniques.
 */
public final class CopyClientState {
    /**
     * Every collection starts empty, so getters return empty results before the first update.
     */
    private static List<YutaCopyService.CopyEntry> copies = List.of();
    private static List<YutaCopyService.CopyEntry> getoExtractions = List.of();
    private static Map<Integer, Integer> hotkeys = Map.of();
    private static int activeTechnique = 0;
    private static Map<String, Integer> copyMoveHotkeys = Map.of();
    private static Map<Integer, List<MoveDisplayInfo>> copyMoveInfos = Map.of(); // techId -> move list
    /**
     * Stays 0 until set by the six-argument updateFull or by updateDomainSurehit.
     */
    private static int domainSurehitTech; // techId of the active sure-hit copy

    private CopyClientState() {
    }

    /** Display info for a single move within a copy. */
    public record MoveDisplayInfo(int select, String name, int cost) {}

    /**
     * Changes only these three fields. Move hotkeys, move infos and the sure-hit technique keep
     * their previous values.
     */
    public static void update(List<YutaCopyService.CopyEntry> copies, Map<Integer, Integer> hotkeys, int activeTechnique) {
        CopyClientState.copies = copies;
        CopyClientState.hotkeys = hotkeys;
        CopyClientState.activeTechnique = activeTechnique;
    }

    /**
     * Same as update, but also replaces the move hotkeys. Move infos and the sure-hit technique
     * are left unchanged.
     */
    public static void updateFull(List<YutaCopyService.CopyEntry> copies, Map<Integer, Integer> hotkeys,
                                   int activeTechnique, Map<String, Integer> copyMoveHotkeys) {
        CopyClientState.copies = copies;
        CopyClientState.hotkeys = hotkeys;
        CopyClientState.activeTechnique = activeTechnique;
        CopyClientState.copyMoveHotkeys = copyMoveHotkeys;
    }

    /**
     * The only update that replaces all copy-related fields at once. The extraction list is still
     * set separately.
     */
    public static void updateFull(List<YutaCopyService.CopyEntry> copies, Map<Integer, Integer> hotkeys,
                                   int activeTechnique, Map<String, Integer> copyMoveHotkeys,
                                   Map<Integer, List<MoveDisplayInfo>> moveInfos,
                                   int domainSurehitTech) {
        CopyClientState.copies = copies;
        CopyClientState.hotkeys = hotkeys;
        CopyClientState.activeTechnique = activeTechnique;
        CopyClientState.copyMoveHotkeys = copyMoveHotkeys;
        CopyClientState.copyMoveInfos = moveInfos;
        CopyClientState.domainSurehitTech = domainSurehitTech;
    }

    public static void updateGetoExtractions(List<YutaCopyService.CopyEntry> extractions) {
        getoExtractions = extractions;
    }

    public static List<YutaCopyService.CopyEntry> getGetoExtractionsOnly() {
        return getoExtractions;
    }

    public static List<YutaCopyService.CopyEntry> getCopies() {
        return copies;
    }

    /** Returns getoExtractions instead of regular copies if the player has technique 18. */
    public static List<YutaCopyService.CopyEntry> getCopiesForCurrentTechnique() {
        Minecraft mc = Minecraft.m_91087_();
        // When there is no local player, for example before joining a world, the regular copies
        // are returned.
        if (mc.f_91074_ == null) return copies;
        // If the capability is absent, orElse gives null and the method falls back to the regular
        // copies.
        JujutsucraftModVariables.PlayerVariables vars =
                mc.f_91074_.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
        if (vars == null) return copies;
        // Either of the two technique slots holding 18.0 is enough to switch to the extraction
        // list.
        boolean isGeto = vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0;
        if (isGeto) return getoExtractions;
        return copies;
    }

    public static Map<Integer, Integer> getHotkeys() {
        return hotkeys;
    }

    public static int getActiveTechnique() {
        return activeTechnique;
    }

    public static Map<String, Integer> getCopyMoveHotkeys() {
        return copyMoveHotkeys;
    }

    public static int getDomainSurehitTech() {
        return domainSurehitTech;
    }

    public static void updateDomainSurehit(int techId) {
        domainSurehitTech = techId;
    }

    public static int getHotkeyForTechnique(int techniqueId) {
        // Returns -1 when no hotkey is bound to that technique.
        return hotkeys.getOrDefault(techniqueId, -1);
    }

    public static List<MoveDisplayInfo> getMoveInfos(int techniqueId) {
        // Returns an empty list for a technique that has no move info.
        return copyMoveInfos.getOrDefault(techniqueId, List.of());
    }

    public static boolean hasCopies() {
        // True if either list has entries, whichever technique the player has.
        return !copies.isEmpty() || !getoExtractions.isEmpty();
    }

    /**
     * Get remaining uses for a technique from cached client state.
     */
    public static int getRemainingUses(int techniqueId) {
        // The list searched follows the player's current technique. The first entry with a
        // matching id decides the result, so a technique found only in the other list returns 0.
        for (YutaCopyService.CopyEntry entry : getCopiesForCurrentTechnique()) {
            if (entry.techniqueId == techniqueId) {
                return entry.uses;
            }
        }
        // 0 means either that the technique is not in the list or that it has no uses left.
        return 0;
    }
}

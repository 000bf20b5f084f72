/*
 * Holds the client's copy of the balance overrides and patches in static fields shared by every
 * caller. setOverrides fills them, the getters read them, and reset empties them.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;

public final class BalanceEditorState {
    private static MoveBalanceOverride[] overrides = new MoveBalanceOverride[0];
    private static MoveBalanceOverride.Patch[] patches = new MoveBalanceOverride.Patch[0];
    private static boolean loaded = false;

    /**
     * Increases by one on each setOverrides call, so a reader that remembers the last value can
     * tell that new data has arrived. reset leaves it unchanged.
     */
    private static int stateGeneration = 0;

    private BalanceEditorState() {
    }

    public static void setOverrides(MoveBalanceOverride[] newOverrides, MoveBalanceOverride.Patch[] newPatches) {
        // Null inputs become empty arrays, so the getters never return null. Non-null arrays are
        // stored and returned as they are, without copying.
        overrides = newOverrides != null ? newOverrides : new MoveBalanceOverride[0];
        patches = newPatches != null ? newPatches : new MoveBalanceOverride.Patch[0];
        loaded = true;
        stateGeneration++;
    }

    public static int getGeneration() {
        return stateGeneration;
    }

    public static MoveBalanceOverride[] getOverrides() {
        return overrides;
    }

    public static MoveBalanceOverride.Patch[] getPatches() {
        return patches;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void reset() {
        overrides = new MoveBalanceOverride[0];
        patches = new MoveBalanceOverride.Patch[0];
        loaded = false;
    }
}

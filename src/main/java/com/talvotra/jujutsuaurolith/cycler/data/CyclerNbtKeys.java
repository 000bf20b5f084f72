package com.talvotra.jujutsuaurolith.cycler.data;

/**
 * Constants for the cycler NBT layout.
 * All keys live under the root "KronosCycler" compound tag.
 */
public final class CyclerNbtKeys {

    public static final String ROOT_TAG = "KronosCycler";

    public static final String ORDER_KEY = "Order";
    public static final String DISABLED_KEY = "Disabled";
    public static final String HOTKEYS_KEY = "Hotkeys";
    public static final String MAIN_ENTRY_KEY = "MainEntry";
    public static final String CURRENT_MOVE_KEY = "CurrentMove";
    public static final String OVERLAY_VISIBLE_KEY = "OverlayVisible";
    public static final String CLIENT_SYNC_TECHNIQUE_KEY = "ClientSyncTechnique";
    public static final String CLIENT_SYNC_SECOND_KEY = "ClientSyncSecond";

    public static final int MAX_SELECT_NUMBER = 21;

    // Obsolete Hakari-door counter id, kept as an alias so older saved
    // orders/hotkeys/selections canonicalize. "copy:29:8" is not an alias: it is
    // the live id of an extracted or copied door counter.
    public static final String HAKARI_DOOR_COUNTER_LEGACY_NATIVE_ID = "native:29:8";
    public static final String HAKARI_DOOR_COUNTER_EXTENSION_ID = "extension:hakari_door_counter";

    public static String techniqueKey(int techniqueId) {
        return "technique_" + techniqueId;
    }

    public static String nativeMoveId(int selectNumber) {
        return "native:" + selectNumber;
    }

    public static int parseNativeMoveSelectNumber(String moveId) {
        if (moveId == null || !moveId.startsWith("native:")) {
            return -1;
        }
        try {
            // "native:12" gives 12. A non-numeric suffix such as "native:29:8", a null, or any
            // other prefix gives -1.
            return Integer.parseInt(moveId.substring("native:".length()));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Normalize superseded cycler move ids at the persistence boundary.
     */
    public static String canonicalMoveId(String moveId) {
        // Only the legacy id is remapped. Every other value, null included, passes through
        // unchanged, and applying it twice gives the same result.
        return HAKARI_DOOR_COUNTER_LEGACY_NATIVE_ID.equals(moveId)
                ? HAKARI_DOOR_COUNTER_EXTENSION_ID
                : moveId;
    }

    private CyclerNbtKeys() {
    }
}

/*
 * Sorts a move snapshot into one of five display categories, checking in a fixed order. Null gives
 * NEUTRAL, id native:20 gives DOMAIN and native:0 to native:2 give PUNCH. Otherwise the physical
 * flag gives PHYSICAL, and a non-passive move with a listed id prefix gives TECHNIQUE. Anything
 * else is NEUTRAL.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;

public enum CyclerMoveDisplayType {
    PUNCH,
    PHYSICAL,
    TECHNIQUE,
    DOMAIN,
    NEUTRAL;

    public static CyclerMoveDisplayType fromSnapshot(CyclerMoveSnapshot move) {
        if (move == null) {
            return NEUTRAL;
        }

        String moveId = move.id();
        if ("native:20".equals(moveId)) {
            return DOMAIN;
        }
        // The id checks come before the physical flag, so a physical native:1 still shows as
        // PUNCH.
        if ("native:0".equals(moveId) || "native:1".equals(moveId) || "native:2".equals(moveId)) {
            return PUNCH;
        }
        if (move.physical()) {
            return PHYSICAL;
        }
        // Non-physical, non-passive moves with a recognized id prefix are cursed techniques
        if (!move.passive() && isRecognizedTechniqueMoveId(moveId)) {
            return TECHNIQUE;
        }
        return NEUTRAL;
    }

    /**
     * Only the prefix is tested, so native:99 qualifies, while an id with none of these prefixes
     * falls through to NEUTRAL.
     */
    private static boolean isRecognizedTechniqueMoveId(String moveId) {
        return moveId != null && !moveId.isBlank()
                && (moveId.startsWith("native:")
                || moveId.startsWith("custom:")
                || moveId.startsWith("shared:")
                || moveId.startsWith("extension:")
                || moveId.startsWith("kusakabe:"));
    }
}

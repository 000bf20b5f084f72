package com.talvotra.jujutsuaurolith.cycler;

/**
 * Pure predicate deciding whether a technique-change key press is handled by
 * the custom cycle: only when not bypassed, the overlay is visible and the
 * player is not under the no-change-technique suppression.
 */
public final class CyclerKeyChangeGate {

    private CyclerKeyChangeGate() {
    }

    public static boolean shouldHandleCustomCycle(boolean bypass,
                                                  boolean overlayVisible,
                                                  boolean noChangeTechnique) {
        // Bypass overrides everything: when it is set, the custom cycle never handles the press,
        // whatever the overlay or suppression state.
        return !bypass && overlayVisible && !noChangeTechnique;
    }
}

/*
 * Holds key names and the full-charge level shared by the balance handlers, plus the arithmetic
 * that slows charge growth.
 */
package com.talvotra.jujutsuaurolith.balance.editor;

/**
 * Shared runtime constants for move-specific balance state.
 */
public final class MoveBalanceRuntimeState {

    public static final String ACTIVE_SKILL_KEY = "aurolith_active_skill";

    public static final String CHARGE_COUNTER = "cnt6";

    public static final double FULL_CHARGE = 5.0;

    private MoveBalanceRuntimeState() {
    }

    /**
     * Only growth is scaled: from 2.0 to 3.0 with multiplier 2.0 yields 2.5, while a drop passes
     * through unchanged.
     */
    public static double adjustChargeProgress(double previousCnt6, double currentCnt6, double chargeTimeMultiplier) {
        if (chargeTimeMultiplier <= 0 || chargeTimeMultiplier == 1.0) {
            return currentCnt6;
        }

        double delta = currentCnt6 - previousCnt6;
        if (delta <= 0) {
            return currentCnt6;
        }

        return Math.max(0.0, previousCnt6 + (delta / chargeTimeMultiplier));
    }
}

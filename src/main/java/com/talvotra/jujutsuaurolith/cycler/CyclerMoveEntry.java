package com.talvotra.jujutsuaurolith.cycler;

/**
 * Resolved, render-ready snapshot of one move for the cycler panel.
 *
 * <p>{@code id} is the stable key for per-move state.
 */
public record CyclerMoveEntry(
        String id,
        int selectNumber,
        String displayName,
        double baseCost,
        double displayCost,
        int cooldownTicks,
        boolean passive,
        boolean physical,
        boolean custom) {
}

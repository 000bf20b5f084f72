package com.talvotra.jujutsuaurolith.domain;

/**
 * Spreads a fixed column budget across the remaining ticks in the build window, always rounding up so
 * the last possible tick can finish the remaining work.
 */
public final class DomainBuildPacing {
	private DomainBuildPacing() {
	}

	/**
	 * @param remainingColumns columns still needed for this wave/phase
	 * @param remainingTicks   ticks left in the build window
	 * @param noWindowBudget   fallback when the window is already closed but work remains
	 * @return columns to place this tick (zero once the phase is done)
	 */
	public static int columnsPerTick(int remainingColumns, int remainingTicks, int noWindowBudget) {
		if (remainingColumns <= 0) {
			return 0;
		}
		// If the window has closed with work left, noWindowBudget is used, raised to at least 1 so
		// the work still finishes.
		if (remainingTicks <= 0) {
			return Math.max(1, noWindowBudget);
		}
		// E.g. 10 columns over 3 ticks gives ceil(3.33) = 4 per tick.
		return Math.max(1, (int) Math.ceil((double) remainingColumns / (double) remainingTicks));
	}
}

/*
 * Holds the last Ryu pool values pushed through handleSync in static fields, and stamps the
 * wall-clock time of each sync so that readers can tell stale data from current data.
 */
package com.talvotra.jujutsuaurolith.client;

public final class RyuPoolClientState {
	private static final long FRESHNESS_MS = 3000;

	private static double pool;
	private static double mult;
	private static boolean domainActive;
	private static int taxedCount;
	private static long lastUpdateMs;

	private RyuPoolClientState() {}

	public static void handleSync(double poolValue, double multValue, boolean active, int taxed) {
		pool = poolValue;
		mult = multValue;
		domainActive = active;
		taxedCount = taxed;
		lastUpdateMs = System.currentTimeMillis();
	}

	/** False once no sync has arrived within {@link #FRESHNESS_MS}. */
	public static boolean isFresh() {
		// Before any sync lastUpdateMs is 0, so this returns false; a sync 2999 ms ago is fresh,
		// 3000 ms ago is not.
		return System.currentTimeMillis() - lastUpdateMs < FRESHNESS_MS;
	}

	public static double getPool() { return pool; }

	public static double getMult() { return mult; }

	public static boolean isDomainActive() { return domainActive; }

	public static int getTaxedCount() { return taxedCount; }
}

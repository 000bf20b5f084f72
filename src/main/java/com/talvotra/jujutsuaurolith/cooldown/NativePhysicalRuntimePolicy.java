/*
 * Static predicates over tick counts and skill values, where a startedAt of zero or below always
 * means nothing has started.
 */
package com.talvotra.jujutsuaurolith.cooldown;

final class NativePhysicalRuntimePolicy {
	private static final long STARTUP_STABILIZE_TICKS = 2L;

	private NativePhysicalRuntimePolicy() {
	}

	static boolean isStartupWindow(long startedAt, long gameTime) {
		// With startedAt 100, the window covers game times up to 102, and it also covers any
		// earlier game time.
		return startedAt > 0L && gameTime - startedAt <= STARTUP_STABILIZE_TICKS;
	}

	static boolean isInitialTick(long startedAt, long gameTime) {
		return startedAt > 0L && gameTime == startedAt;
	}

	static boolean shouldRestoreSkill(double currentSkill, double expectedSkill, boolean startupWindow) {
		return startupWindow && Math.abs(currentSkill) < 0.0001D && expectedSkill > 0.0D;
	}

	static boolean shouldForcePressZOnSelectedNativeStartup() {
		return false;
	}
}

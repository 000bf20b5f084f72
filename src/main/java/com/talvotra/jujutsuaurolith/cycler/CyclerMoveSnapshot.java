/*
 * Holds one move row of the cycler display; the compact constructor raises a negative pending
 * cooldown to 0.
 */
package com.talvotra.jujutsuaurolith.cycler;

public record CyclerMoveSnapshot(
		String id,
		String displayName,
		int displayCost,
		int cooldownTicks,
		int remainingCooldownTicks,
		int hotkeyCode,
		boolean enabled,
		boolean usable,
		boolean selected,
		boolean physical,
		boolean passive,
		boolean custom,
		boolean mainHotkey,
		int pendingCooldownTicks) {

	public CyclerMoveSnapshot {
		pendingCooldownTicks = Math.max(pendingCooldownTicks, 0);
	}
}

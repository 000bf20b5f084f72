/*
 * Holds the cycler state sent for display; empty() gives technique 0, a blank label, no moves and
 * a visible overlay.
 */
package com.talvotra.jujutsuaurolith.cycler;

import java.util.List;

public record CyclerSnapshot(
		int techniqueId,
		boolean secondTechnique,
		String techniqueLabel,
		boolean overlayVisible,
		List<CyclerMoveSnapshot> moves,
		List<String> displayedCooldownNames) {

	public static CyclerSnapshot empty() {
		return new CyclerSnapshot(0, false, "", true, List.of(), List.of());
	}
}

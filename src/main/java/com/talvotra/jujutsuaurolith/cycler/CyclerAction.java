/*
 * Lists the cycler actions and maps each one to a lowercase id and back.
 */
package com.talvotra.jujutsuaurolith.cycler;

import java.util.Locale;

public enum CyclerAction {
	TOGGLE,
	SET_MAIN,
	MOVE_UP,
	MOVE_DOWN,
	RESET,
	TOGGLE_VISUAL;

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	public static CyclerAction fromId(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Unknown cycler action: null");
		}
		// The id is trimmed and upper-cased, so " Move_Up " parses, while an unknown id makes
		// valueOf throw IllegalArgumentException.
		return CyclerAction.valueOf(id.trim().toUpperCase(Locale.ROOT));
	}
}

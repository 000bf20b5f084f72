package com.talvotra.jujutsuaurolith.kaori;

import java.util.HashMap;
import java.util.Map;

/** Client-side record of entity ids reported as Lapse-floated, each valid until a game-time deadline. */
public final class LapseFloatClientBridge {
	/** Entity id → the client game time past which the entity is treated as released. The deadline is
	 *  a fallback for when no explicit clear arrives; the server refreshes each id while a channel holds. */
	private static final Map<Integer, Long> FLOAT_DEADLINES = new HashMap<>();
	private LapseFloatClientBridge() {}

	/** Marks {@code entityId} as floated until {@code deadlineGameTime}. */
	public static void put(final int entityId, final long deadlineGameTime) {
		// A later put replaces the deadline rather than extending it.
		FLOAT_DEADLINES.put(entityId, deadlineGameTime);
	}

	/** Drops the float entry for {@code entityId}. */
	public static void clear(final int entityId) {
		FLOAT_DEADLINES.remove(entityId);
	}

	/** Whether {@code entityId} is floated at {@code gameTime}. Prunes the entry on expiry so the map
	 *  stays small. */
	public static boolean isFloated(final int entityId, final long gameTime) {
		Long deadline = FLOAT_DEADLINES.get(entityId);
		if (deadline == null)
			return false;
		// A deadline equal to gameTime already counts as released.
		if (gameTime >= deadline) {
			FLOAT_DEADLINES.remove(entityId);
			return false;
		}
		return true;
	}
}

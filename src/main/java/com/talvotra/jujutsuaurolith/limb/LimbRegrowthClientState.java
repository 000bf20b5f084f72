/*
 * Records the wall-clock millisecond time at which each entity's limb was marked as fully regrown,
 * and reports whether that limb is still within a fixed 15-second window after it. Entries that
 * have expired are removed only when they are queried, and an entity's inner map is dropped once
 * it is empty.
 */
package com.talvotra.jujutsuaurolith.limb;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LimbRegrowthClientState {
	private static final long DEFAULT_CLOTHING_DELAY_SECONDS = 15L;
	// Regrowth completion time in milliseconds, per entity id and limb
	private static final Map<Integer, EnumMap<LimbType, Long>> COMPLETION = new ConcurrentHashMap<>();

	private LimbRegrowthClientState() {
	}

	public static void markCompleted(int entityId, LimbType type) {
		COMPLETION.computeIfAbsent(entityId, k -> new EnumMap<>(LimbType.class))
				.put(type, System.currentTimeMillis());
	}

	public static void clearCompleted(int entityId, LimbType type) {
		EnumMap<LimbType, Long> map = COMPLETION.get(entityId);
		if (map == null) {
			return;
		}
		map.remove(type);
		// Dropping the empty map lets hasAnyDelay return early for this entity.
		if (map.isEmpty()) {
			COMPLETION.remove(entityId);
		}
	}

	public static boolean isInClothingDelay(int entityId, LimbType type) {
		EnumMap<LimbType, Long> map = COMPLETION.get(entityId);
		if (map == null) {
			return false;
		}
		Long completed = map.get(type);
		if (completed == null) {
			return false;
		}
		// 15 seconds is 15000 ms, so a limb marked at time t reports true until t+15000; after
		// that it reports false and its entry is cleared.
		long delayMs = DEFAULT_CLOTHING_DELAY_SECONDS * 1000L;
		if (delayMs <= 0L) {
			return true;
		}
		if (System.currentTimeMillis() - completed >= delayMs) {
			clearCompleted(entityId, type);
			return false;
		}
		return true;
	}

	public static boolean hasAnyDelay(int entityId) {
		EnumMap<LimbType, Long> map = COMPLETION.get(entityId);
		if (map == null) {
			return false;
		}
		// Checking each limb also purges every expired entry as a side effect.
		for (LimbType type : LimbType.values()) {
			if (isInClothingDelay(entityId, type)) {
				return true;
			}
		}
		return false;
	}

	public static void remove(int entityId) {
		COMPLETION.remove(entityId);
	}

	public static void clear() {
		COMPLETION.clear();
	}
}

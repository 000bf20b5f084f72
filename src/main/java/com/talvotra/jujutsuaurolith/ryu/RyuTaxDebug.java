/*
 * Debug helpers that write tag|kind|detail lines to the mod logger. They include a one-second
 * per-key rate limiter, short entity labels and a verdict logger that writes only on change. Only
 * verdict checks ENABLED.
 */
package com.talvotra.jujutsuaurolith.ryu;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class RyuTaxDebug {

	public static final String TAG = "RYUDBG";

	/**
	 * True only when the JVM system property is set to "true", ignoring case.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("aurolith.ryu.debug");

	public static final String HUD_FLAG = "debug_ryu_pool_hud";

	private static final long WINDOW_NANOS = 1_000_000_000L;

	private static final Map<String, Long> RATE_LIMIT_NANOS = new HashMap<>();

	private static final Map<UUID, String> LAST_VERDICT = new HashMap<>();

	private RyuTaxDebug() {
	}

	public static void event(String kind, String detail) {
		JujutsuAurolithMod.LOGGER.info("{}|{}|{}", TAG, kind, detail);
	}

	// Allows each key at most once per second
	public static boolean allow(String key) {
		// nanoTime is monotonic; the first call for a key always passes and starts its window.
		long now = System.nanoTime();
		Long last = RATE_LIMIT_NANOS.get(key);
		if (last != null && now - last < WINDOW_NANOS) {
			return false;
		}

		RATE_LIMIT_NANOS.put(key, now);
		return true;
	}

	public static String name(Entity entity) {
		if (entity == null) {
			return "null";
		}

		String type;
		try {
			// If the display name throws, the entity type's description id is used.
			type = entity.m_7755_().getString();
		} catch (Exception ignored) {
			type = entity.m_6095_().m_20675_();
		}

		// Label ends with the first 8 characters of the UUID string.
		return type + "#" + entity.m_20149_().substring(0, 8);
	}

	// Logs only when an occupant's verdict changes
	public static void verdict(Entity occupant, String verdict) {
		if (!ENABLED) {
			return;
		}

		UUID id = occupant.m_20148_();
		String last = LAST_VERDICT.get(id);
		if (verdict.equals(last)) {
			return;
		}

		// Past 500 entries the whole map is reset, so each occupant's next verdict logs again.
		if (LAST_VERDICT.size() > 500) {
			LAST_VERDICT.clear();
		}

		LAST_VERDICT.put(id, verdict);

		event("VERDICT", name(occupant) + " -> " + verdict);
	}
}

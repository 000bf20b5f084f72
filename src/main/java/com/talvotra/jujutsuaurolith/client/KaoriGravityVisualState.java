/*
 * Holds the latest gravity state per player UUID in a concurrent map. The client render handlers
 * read it, and it is emptied on logout.
 */
package com.talvotra.jujutsuaurolith.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class KaoriGravityVisualState {
	private static final Map<UUID, GravityState> STATES = new ConcurrentHashMap<>();

	private KaoriGravityVisualState() {
	}

	public record GravityState(
		boolean spaceActive,
		boolean reversalActive,
		double dirX,
		double dirY,
		double dirZ
	) {
		public Vec3 direction() {
			return new Vec3(this.dirX, this.dirY, this.dirZ);
		}
	}

	public static void putState(UUID playerId, GravityState state) {
		// A null state means removal, since ConcurrentHashMap cannot store null values.
		if (state == null) {
			STATES.remove(playerId);
		} else {
			STATES.put(playerId, state);
		}
	}

	public static void clear() {
		STATES.clear();
	}

	public static GravityState getState(UUID playerId) {
		return STATES.get(playerId);
	}

	public static boolean isReversalActive(Player player) {
		GravityState state = STATES.get(player.m_20148_());
		return state != null && state.reversalActive();
	}

	public static Vec3 getReversalDir(Player player) {
		GravityState state = STATES.get(player.m_20148_());
		if (state == null || !state.reversalActive()) {
			// Players without an active reversal get this constant. The screen-effect handler
			// skips any direction whose squared length is not positive.
			return Vec3.f_82478_;
		}
		return state.direction();
	}
}

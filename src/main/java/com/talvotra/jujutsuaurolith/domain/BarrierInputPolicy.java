package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.network.NetworkInputLimits;

/**
 * Checks the numbers that barrier control requests hand to BarrierControlService before any of
 * them reach a barrier definition or the world.
 */
public final class BarrierInputPolicy {
	/**
	 * Longest straight-line move, in blocks, that one teleport request may give a barrier centre.
	 * Nothing in the mod names a teleport range, so the reach is the world itself: no two points
	 * within the game's ±30,000,000 coordinate limit are farther apart than this.
	 */
	private static final double MAX_TELEPORT_DISTANCE = 30_000_000.0D * 2.0D * Math.sqrt(3.0D);

	private BarrierInputPolicy() {
	}

	/**
	 * True only when every value is neither NaN nor infinite. A null array counts as not finite.
	 */
	public static boolean isFinite(double... values) {
		if (values == null) {
			return false;
		}
		for (double value : values) {
			if (!Double.isFinite(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same cap as the interior lists read from the network, so a blueprint that arrived
	 * in a packet always passes here.
	 */
	public static void requireInteriorCount(int count) {
		NetworkInputLimits.requireCount(count, NetworkInputLimits.MAX_BARRIER_INTERIORS, "barrier interior");
	}

	/**
	 * The boundary itself is allowed. A non-finite coordinate is never within reach.
	 */
	public static boolean isWithinTeleportDistance(double fromX, double fromY, double fromZ, double toX, double toY,
			double toZ) {
		if (!isFinite(fromX, fromY, fromZ, toX, toY, toZ)) {
			return false;
		}
		double dx = toX - fromX;
		double dy = toY - fromY;
		double dz = toZ - fromZ;
		return dx * dx + dy * dy + dz * dz <= MAX_TELEPORT_DISTANCE * MAX_TELEPORT_DISTANCE;
	}
}

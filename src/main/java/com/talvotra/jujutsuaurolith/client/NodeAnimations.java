package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks which nodes have just been freshly unlocked, and when that unlock animation
 * started, so {@link NodeArt} frames can be rendered for them.
 * Keyed by node: an animation runs to completion once started even if the tree screen closes mid-animation; all tracking is dropped by {@link #clear()}.
 */
public final class NodeAnimations {
	private static final Map<SkillTreeNode, Long> START_NANOS = new HashMap<>();

	private NodeAnimations() {}

	/** Starts an animation at {@code nowNanos} for every given node that has authored unlock art. */
	public static void start(java.util.Set<SkillTreeNode> freshlyUnlockedNodes, long nowNanos) {
		for (SkillTreeNode node : freshlyUnlockedNodes) {
			if (NodeArt.hasAuthoredArt(node)) {
				// Putting a node that is already tracked restarts its animation from nowNanos.
				START_NANOS.put(node, nowNanos);
			}
		}
	}

	/** Returns the current frame index for {@code node} if an animation is in progress, or {@code -1} if none is running or it has finished (and removes it from tracking). */
	public static int frameFor(SkillTreeNode node, long nowNanos) {
		Long startNanos = START_NANOS.get(node);
		if (startNanos == null) {
			return -1;
		}

		int[] cumulative = NodeArt.cumulativeMs(node);
		int total = NodeArt.totalMs(node);
		// Example: 1.5 s elapsed gives 1500 ms. The integer division drops sub-millisecond time.
		long elapsedMs = (nowNanos - startNanos) / 1_000_000L;

		// Finished entries are removed only when queried after they end. A node that is never
		// queried stays until clear().
		if (elapsedMs >= total) {
			START_NANOS.remove(node);
			return -1;
		}

		int frame = 0;
		// This picks the last frame whose start is at or before elapsedMs, so cumulative must be
		// ascending. Example: with starts {0, 60, 120} and 100 ms elapsed, the frame is 1.
		for (int i = 0; i < cumulative.length; i++) {
			if (cumulative[i] <= elapsedMs) {
				frame = i;
			}
		}
		return frame;
	}

	public static void clear() {
		START_NANOS.clear();
	}
}

package com.talvotra.jujutsuaurolith.client;

/**
 * Frame timings of the authored unlock-animation sheets that {@link NodeArt} hands to
 * {@link NodeAnimations}.
 */
public final class NodeAnimData {
	/**
	 * Start time in ms of each of the 31 frames of the innate_technique unlock sheet. The sheet runs
	 * 1860 ms (NodeArt.totalMs), so each frame is shown for an even 60 ms.
	 */
	public static final int[] INNATE_TECHNIQUE_CUMULATIVE_MS = {
			0, 60, 120, 180, 240, 300, 360, 420, 480, 540,
			600, 660, 720, 780, 840, 900, 960, 1020, 1080, 1140,
			1200, 1260, 1320, 1380, 1440, 1500, 1560, 1620, 1680, 1740,
			1800
	};

	private NodeAnimData() {}
}

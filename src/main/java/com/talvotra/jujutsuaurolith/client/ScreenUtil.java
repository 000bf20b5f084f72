package com.talvotra.jujutsuaurolith.client;

public final class ScreenUtil {

	private static final int ABSOLUTE_MIN = 180;

	private ScreenUtil() {}

	/**
	 * Returns preferred limited to the space left after subtracting margin on
	 * both sides; that available space is never taken as less than ABSOLUTE_MIN.
	 * If the available space is smaller than minimum, the available space is returned.
	 */
	public static int fitDimension(int screenSize, int preferred, int minimum, int margin) {
		int avail = Math.max(ABSOLUTE_MIN, screenSize - margin * 2);
		// This return ignores preferred. With screen 300, margin 100 and minimum 200, the result
		// is 180 even if preferred is 150.
		if (avail < minimum) return avail;
		return Math.min(preferred, avail);
	}
}

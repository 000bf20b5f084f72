/*
 * Turns a tick count into seconds text for a cooldown display, returning empty text once nothing
 * remains.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import java.util.Locale;

import net.minecraft.util.Mth;

public final class TechniqueCooldownDisplayUtil {
	private TechniqueCooldownDisplayUtil() {
	}

	public static String formatTicksAsSeconds(int ticks) {
		if (ticks <= 0) {
			return "";
		}
		if (ticks >= 20) {
			return Integer.toString(Mth.m_14165_(ticks / 20.0D));
		}

		// Below 20 ticks the text shows tenths: 5 ticks gives 4 completed, 4/2 rounded up is 2, so
		// "0.2"; 1 tick gives "0".
		int completedTenthTicks = Math.max(0, ticks - 1);
		double displaySeconds = Math.ceil(completedTenthTicks / 2.0D) / 10.0D;
		String text = String.format(Locale.ROOT, "%.1f", displaySeconds);
		return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
	}
}

/*
 * Gives screens their feedback: an accepted action plays SoundHelper's click, and a rejected one
 * shows the message through the local player's m_5661_, skipped when no player exists.
 */
package com.talvotra.jujutsuaurolith.client.framework;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Central accepted/rejected feedback for screens. */
public final class FeedbackController {
	private FeedbackController() {
	}

	public static void accepted(Minecraft minecraft) {
		SoundHelper.playClick(minecraft);
	}

	public static void rejected(Minecraft minecraft, Component message) {
		if (minecraft.f_91074_ != null) {
			minecraft.f_91074_.m_5661_(message, true);
		}
	}
}

/*
 * Draws a debug panel in the top-left corner on each render, listing guard HP with a percentage,
 * the guarding flag and two tick countdowns. All values are read from GuardHealthClientState, and
 * nothing is drawn unless that state's panel flag is set.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug panel — only renders if {@link GuardHealthClientState#isDebugPanelVisible()} is
 * true. Shows guard HP, flags, refill, and pending start.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus
		.FORGE, value = Dist.CLIENT)
public final class GuardDebugOverlay {
	private static final int LEFT = 8;
	private static final int TOP = 8;
	private static final int LINE_HEIGHT = 10;
	private static final int TEXT_COLOR = 0xFFE08B2D;
	private static final int DIM_COLOR = 0xFF9A9A9A;
	private static final int BACKGROUND_COLOR = 0xA0101010;

	private GuardDebugOverlay() {}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
			return;
		}
		if (!GuardHealthClientState.isDebugPanelVisible()) {
			return;
		}
		// The Post event fires once per overlay, so filtering on DEBUG_TEXT makes the panel draw
		// exactly once per frame, after that overlay.
		if (!event.getOverlay().id().equals(VanillaGuiOverlay.DEBUG_TEXT.id())) {
			return;
		}

		double current = GuardHealthClientState.getCurrentGuardHp();
		double max = GuardHealthClientState.getMaxGuardHp();
		// A non-positive max yields 0 instead of dividing by zero; e.g. 30 of 40 HP gives 75.
		double pct = max > 0 ? (current / max) * 100.0 : 0.0;

		String[] lines = {
				"guard hp: " + String.format("%.1f", current) + " / " + String
						.format("%.1f", max) + " (" + String.format("%.0f", pct) + "%)",
				"guarding: " + GuardHealthClientState.isGuarding(),
				"break refill in: " + GuardHealthClientState
						.getBreakRefillRemaining() + "t",
				"pending start in: " + GuardHealthClientState
						.getPendingStartRemaining() + "t"
		};

		GuiGraphics graphics = event.getGuiGraphics();
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, mc.f_91062_.m_92895_(line));
		}
		// Four lines give a height of 46, so with TOP 8 the box ends at y 51 while text rows start
		// at 8, 18, 28 and 38.
		int height = lines.length * LINE_HEIGHT + 6;
		// The box starts at (5,5), 3 px above and left of the text origin, and its right edge sits
		// 3 px past the widest line.
		graphics.m_280509_(5, 5, LEFT + width + 3, TOP + height - 3, BACKGROUND_COLOR);

		for (int i = 0; i < lines.length; i++) {
			graphics.m_280488_(mc.f_91062_, lines[i], LEFT, TOP + i * LINE_HEIGHT, i == 0 ?
					TEXT_COLOR : DIM_COLOR);
		}
	}
}

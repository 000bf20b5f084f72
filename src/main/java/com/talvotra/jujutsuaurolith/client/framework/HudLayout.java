/*
 * Computes the top-left corner for a HUD element of a given size placed at one of five anchors,
 * inset from the screen edges by the margin.
 */
package com.talvotra.jujutsuaurolith.client.framework;

/** Resolves screen-space positions for HUD elements from an anchor and a margin. */
public final class HudLayout {
	public enum Anchor {
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT,
		BOTTOM_CENTER
	}

	public record Position(int x, int y) {
	}

	private HudLayout() {}

	public static Position resolve(Anchor anchor, int screenWidth, int screenHeight, int sheetWidth, int sheetHeight, int margin) {
		return switch (anchor) {
			case TOP_LEFT -> new Position(margin, margin);
			// Right and bottom anchors subtract the sheet size as well as the margin, so a screen
			// 320 wide with a sheet 80 wide and margin 4 gives x = 236.
			case TOP_RIGHT -> new Position(screenWidth - sheetWidth - margin, margin);
			case BOTTOM_LEFT -> new Position(margin, screenHeight - sheetHeight - margin);
			case BOTTOM_RIGHT -> new Position(screenWidth - sheetWidth - margin, screenHeight - sheetHeight - margin);
			// Ignores the margin horizontally and divides as integers: a screen 427 wide with a
			// sheet 100 wide gives x = 327 / 2 = 163.
			case BOTTOM_CENTER -> new Position((screenWidth - sheetWidth) / 2, screenHeight - sheetHeight - margin);
		};
	}
}

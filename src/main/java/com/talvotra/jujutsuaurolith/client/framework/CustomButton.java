package com.talvotra.jujutsuaurolith.client.framework;

import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyPolicy;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Flat text and frame button drawing helpers shared by the client GUIs. */
public final class CustomButton {
	private CustomButton() {}

	/** A flat text button: faint fill when hovered or active, {@code accentColor} text when active, else the base text. */
	public static void drawTextButton(GuiGraphics g, Font font, int x, int y, int w, int h,
			String label, boolean hover, boolean active, int baseTextColor, int accentColor) {
		if (hover || active) {
			g.m_280509_(x, y, x + w, y + h, GuiColors.BTN_HOVER);
		}
		// Centers the text, taking 9 as the font line height. For example, h of 20 puts the text
		// at y + 5.
		g.m_280653_(font, Component.m_237113_(label), x + w / 2, y + (h - 9) / 2,
				active ? accentColor : baseTextColor);
	}

	/** A framed control with a fill behind the outline. */
	public static void drawFrameButton(GuiGraphics g, int x, int y, int w, int h,
			int lightColor, int darkColor, int fillColor) {
		// The fill goes first so the frame edges stay on top.
		g.m_280509_(x, y, x + w, y + h, fillColor);
		drawFrame(g, x, y, w, h, lightColor, darkColor);
	}

	/** A one-pixel frame with a lighter top/left edge and darker bottom/right edge. */
	public static void drawFrame(GuiGraphics g, int x, int y, int w, int h,
			int lightColor, int darkColor) {
		g.m_280509_(x, y, x + w, y + 1, lightColor);
		g.m_280509_(x, y, x + 1, y + h, lightColor);
		// The dark edges are drawn last, so they take the top-right and bottom-left corner pixels.
		g.m_280509_(x, y + h - 1, x + w, y + h, darkColor);
		g.m_280509_(x + w - 1, y, x + w, y + h, darkColor);
	}

	/** The display label for a captured hotkey, handling mouse codes; empty string when unbound. */
	public static String formatHotkeyLabel(int keyCode) {
		// Negative codes mean unbound.
		if (keyCode < 0) {
			return "";
		}
		// Mouse buttons are stored inside the key-code range and converted back to a button before
		// naming.
		if (CyclerMoveHotkeyPolicy.isMouseKeyCode(keyCode)) {
			int button = CyclerMoveHotkeyPolicy.mouseButtonFromKeyCode(keyCode);
			return InputConstants.Type.MOUSE.m_84895_(button).m_84875_().getString();
		}
		return InputConstants.m_84827_(keyCode, -1).m_84875_().getString();
	}

	/** Shortens vanilla key names that run long ("Left Shift") for tight button labels. */
	public static String shortenHotkeyLabel(String label) {
		if (label == null || label.isBlank()) {
			return "";
		}
		return switch (label) {
			case "Left Shift" -> "LShift";
			case "Right Shift" -> "RShift";
			case "Left Control" -> "LCtrl";
			case "Right Control" -> "RCtrl";
			case "Left Alt" -> "LAlt";
			case "Right Alt" -> "RAlt";
			case "Page Up" -> "PgUp";
			case "Page Down" -> "PgDn";
			case "Left Button" -> "M1";
			case "Right Button" -> "M2";
			case "Middle Button" -> "M3";
			case "Button 4" -> "M4";
			case "Button 5" -> "M5";
			case "Button 6" -> "M6";
			case "Button 7" -> "M7";
			case "Button 8" -> "M8";
			// Matches are exact on the displayed name. Unlisted names are cut to 7 characters, so
			// "Backspace" becomes "Backspa".
			default -> label.length() > 7 ? label.substring(0, 7) : label;
		};
	}
}

package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Reusable GUI frame renderer that produces a JJK-inspired teal neon border
 * around rectangular regions.
 */
public final class JjkFrameRenderer {

	/** JJK teal accent. */
	public static final int TEAL_GLOW = 0xFF87E7FF;
	/** Very dark translucent background. */
	public static final int VOID_DARK = 0xF8081014;
	/** Neutral text white. */
	public static final int TEXT_WHITE = 0xF0F4FF;
	/** Gold accent. */
	public static final int GOLD_ACCENT = 0xFFD700;

	/**
	 * Holds only static drawing helpers and is never instantiated.
	 */
	private JjkFrameRenderer() {
	}

	/**
	 * Draws a JJK-styled frame border at the given rectangle.
	 * <p>
	 * Layers (outermost → innermost):
	 * <ol>
	 *   <li>Soft outer glow (teal, low alpha)</li>
	 *   <li>Dark void fill with slight transparency</li>
	 *   <li>Sharp neon border line</li>
	 *   <li>Inner shadow edge</li>
	 *   <li>Corner diamond marks</li>
	 * </ol>
	 *
	 * @param gr       render surface
	 * @param x        left edge (inclusive)
	 * @param y        top edge (inclusive)
	 * @param width    frame width
	 * @param height   frame height
	 * @param accent   teal accent colour
	 */
	public static void drawFrame(GuiGraphics gr, int x, int y, int width, int height, int accent) {
		// Outer glow (2 layers, diminishing alpha)
		int glow3 = Math.round(0.06f * 255);
		// Glow alphas are round(0.06 × 255) = 15 and round(0.14 × 255) = 36. Each colour keeps
		// only the accent's RGB, because withAlpha replaces its alpha byte.
		int glow2 = Math.round(0.14f * 255);
		gr.m_280509_(x - 6, y - 6, x + width + 6, y + height + 6, withAlpha(accent, Math.min(glow3, 255)));
		gr.m_280509_(x - 3, y - 3, x + width + 3, y + height + 3, withAlpha(accent, Math.min(glow2, 255)));

		// Dark void fill
		gr.m_280509_(x, y, x + width, y + height, VOID_DARK);
		// Slightly transparent edge fill (subtle inner gradient feel)
		gr.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xF010141C);

		// Sharp neon border (1px)
		int border = 1;
		// round(0.60 × 255) = 153, so an accent of 0xFF87E7FF becomes 0x9987E7FF on the border
		// lines.
		int borderAlpha = Math.round(0.60f * 255);
		gr.m_280509_(x, y, x + border, y + height, withAlpha(accent, borderAlpha)); // left
		gr.m_280509_(x, y + height - border, x + width, y + height, withAlpha(accent, borderAlpha)); // bottom
		gr.m_280509_(x, y, x + width, y + border, withAlpha(accent, borderAlpha)); // top
		gr.m_280509_(x + width - border, y, x + width, y + height, withAlpha(accent, borderAlpha)); // right

		// Inner shadow edge (1px)
		gr.m_280509_(x + 2, y + 2, x + width - 2, y + 3, 0x33000000);
		gr.m_280509_(x + 2, y + 2, x + 3, y + height - 2, 0x33000000);

		// Re-tinted top/left edges and dark bottom/right edges
		gr.m_280509_(x, y, x + border, y + height, withAlpha(accent, Math.round(0.40f * 255)));
		gr.m_280509_(x, y, x + width, y + border, withAlpha(accent, Math.round(0.40f * 255)));
		gr.m_280509_(x + width - border, y, x + width, y + height,
				withAlpha(0xFF0D1218, Math.round(0.80f * 255)));
		gr.m_280509_(x, y + height - border, x + width, y + height,
				withAlpha(0xFF0D1218, Math.round(0.80f * 255)));

		// Corner diamond marks at each corner
		int diamondSize = 7;
		// diamondHalf is 7 / 2 = 3 by integer division. The right and bottom marks subtract one
		// more because x + width and y + height lie one past the last pixel. drawDiamond receives
		// diamondSize as its half-width, so each mark spans 15 rows.
		int diamondHalf = diamondSize / 2;
		int diamondAlpha = Math.round(0.50f * 255);
		drawDiamond(gr, x - diamondHalf, y - diamondHalf, diamondSize, withAlpha(accent, diamondAlpha));
		drawDiamond(gr, x + width - diamondHalf - 1, y - diamondHalf, diamondSize, withAlpha(accent, diamondAlpha));
		drawDiamond(gr, x - diamondHalf, y + height - diamondHalf - 1, diamondSize, withAlpha(accent, diamondAlpha));
		drawDiamond(gr, x + width - diamondHalf - 1, y + height - diamondHalf - 1, diamondSize, withAlpha(accent, diamondAlpha));
	}

	/**
	 * Draws a thin header separator line (full-width teal gradient under the title area).
	 */
	public static void drawHeaderSeparator(GuiGraphics gr, int x, int y, int width, int accent) {
		// A 2-pixel band at round(0.08 × 255) = 20, then the top row again at round(0.30 × 255) =
		// 77. The top row carries both layers, so it reads brighter than the second.
		int lineH = 2;
		int a1 = Math.round(0.08f * 255);
		int a2 = Math.round(0.30f * 255);
		gr.m_280509_(x, y, x + width, y + lineH, withAlpha(accent, a1));
		gr.m_280509_(x, y, x + width, y + 1, withAlpha(accent, a2));
	}

	/**
	 * Draws a highlight/selection box around a hovered or selected element.
	 */
	public static void drawHoverCard(GuiGraphics gr, int x, int y, int width, int height,
			int accent, float alpha) {
		// alpha scales only the two glows and the top accent bar; fill and border ignore it. At
		// alpha 1 the glows get 20 and 10. Math.min holds them at 255 once alpha passes 12.5 and
		// 25.
		int glowAlpha = Math.round(0.08f * alpha * 255);
		int glowAlpha2 = Math.round(0.04f * alpha * 255);

		// Outer glow
		int glowSize = 6;
		gr.m_280509_(x - glowSize, y - glowSize, x + width + glowSize, y + height + glowSize,
				withAlpha(accent, Math.min(glowAlpha, 255)));
		gr.m_280509_(x - glowSize / 2, y - glowSize / 2, x + width + glowSize / 2,
				y + height + glowSize / 2, withAlpha(accent, Math.min(glowAlpha2, 255)));

		// Fill
		gr.m_280509_(x, y, x + width, y + height, VOID_DARK);
		gr.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xF00E1218);

		// Sharp border
		int borderAlpha = Math.round(0.75f * 255);
		// Left and top use the accent at 191 (0.75 × 255), right and bottom a dark tone at 204, so
		// the top-left edge reads lit.
		gr.m_280509_(x, y, x + 1, y + height, withAlpha(accent, borderAlpha));
		gr.m_280509_(x + width - 1, y, x + width, y + height, withAlpha(0xFF0D1218, Math.round(0.80f * 255)));
		gr.m_280509_(x, y, x + width, y + 1, withAlpha(accent, borderAlpha));
		gr.m_280509_(x, y + height - 1, x + width, y + height, withAlpha(0xFF0D1218, Math.round(0.80f * 255)));

		// Inner highlight and shadow
		gr.m_280509_(x + 1, y, x + width - 1, y + 1, withAlpha(accent, Math.round(0.30f * 255)));
		// Dark rows just inside the top and bottom edges, drawn after the top highlight that
		// overlays the border row.
		gr.m_280509_(x + 1, y + 1, x + width - 1, y + 2, 0x66000000);
		gr.m_280509_(x + 1, y + height - 2, x + width - 1, y + height - 1, 0x33000000);

		// Top accent bar
		int accentBar = withAlpha(accent, Math.round(0.25f * alpha * 255));
		// Four rows tall, starting below the top border. At alpha 1 its alpha is round(0.25 × 255)
		// = 64. It is drawn last, so it overlays the dark row at y + 1.
		gr.m_280509_(x + 1, y + 1, x + width - 1, y + 5, accentBar);
	}

	// ---------- Helpers ----------

	/** Replaces the alpha channel of a colour → int ARGB. */
	public static int withAlpha(int rgb, int alpha) {
		// Only the low 24 bits of rgb are kept, so any alpha the colour already carries is
		// discarded. Example: withAlpha(0xFF87E7FF, 153) = 0x9987E7FF.
		return (Mth.m_14045_(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
	}

	/** Simple pixel-art diamond at (cx, cy) with given half-width. */
	private static void drawDiamond(GuiGraphics gr, int cx, int cy, int halfSize, int color) {
		// Draw using thin horizontal rows approximation
		for (int dy = -halfSize; dy <= halfSize; dy++) {
			// Rows run from dy = -halfSize to halfSize, each spanning halfSize × (1 - |dy| /
			// halfSize) either side of cx. With halfSize 7 the middle row covers cx - 7 to cx + 7
			// (15 pixels) and the end rows a single pixel at cx. A negative halfSize draws
			// nothing.
			float rowFrac = Math.abs((float) dy / halfSize);
			int xStart = cx + (int) Math.ceil(-halfSize * (1.0F - rowFrac));
			int xEnd = cx + (int) Math.floor(halfSize * (1.0F - rowFrac));
			xStart = Mth.m_14045_(xStart, cx - halfSize, cx + halfSize);
			xEnd = Mth.m_14045_(xEnd, cx - halfSize, cx + halfSize);
			if (xEnd >= xStart) {
				// xEnd is inclusive, so the right edge passed on is xEnd + 1.
				gr.m_280509_(xStart, cy + dy, xEnd + 1, cy + dy + 1, color);
			}
		}
	}
}

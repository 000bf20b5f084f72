/*
 * Tracks a vertical list's scroll offset and turns wheel and thumb-drag input into a new offset,
 * while the static helpers size and draw the bar. The caller passes the list geometry on every
 * call and no layout is stored. A drag runs in order: mouseClicked on the track records the press
 * point, mouseDragged maps travel from that point to an offset, and mouseReleased ends it. The
 * offset never goes below 0. The upper bound holds only where maxScroll is passed in or clamp is
 * called.
 */
package com.talvotra.jujutsuaurolith.client.framework;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public class ScrollbarHelper {
    /**
     * Width in pixels shared by the track and thumb rectangles in render.
     */
    public static final int SCROLLBAR_WIDTH = 3;

    private int scrollOffset;
    private boolean isDragging;
    private int dragStartMouse;
    private int dragStartOffset;
    /**
     * Pixels moved per unit of wheel delta; the no-argument constructor uses 22.
     */
    private final int stepSize;

    public ScrollbarHelper() {
        this(22);
    }

    public ScrollbarHelper(int stepSize) {
        this.stepSize = stepSize;
    }

    public int getOffset() {
        return this.scrollOffset;
    }

    public void setOffset(int offset) {
        this.scrollOffset = Math.max(0, offset);
    }

    public void reset() {
        this.scrollOffset = 0;
        this.isDragging = false;
    }

    /**
     * A negative maxScroll is treated as 0, so the offset then collapses to 0.
     */
    public void clamp(int maxScroll) {
        this.scrollOffset = Mth.m_14045_(this.scrollOffset, 0, Math.max(0, maxScroll));
    }

    public boolean isDragging() {
        return this.isDragging;
    }

    /**
     * The hit test is inclusive on every edge and accepts only button 0. A press anywhere on the
     * track starts a drag without moving the offset to the click point.
     */
    public boolean mouseClicked(double mx, double my, int button, int trackX, int trackY, int trackW, int trackH, int maxScroll) {
        if (button == 0 && mx >= (double)trackX && mx <= (double)(trackX + trackW)
                && my >= (double)trackY && my <= (double)(trackY + trackH)) {
            this.isDragging = true;
            this.dragStartMouse = (int)my;
            this.dragStartOffset = this.scrollOffset;
            return true;
        }
        return false;
    }

    /**
     * The offset is recomputed from the offset at press time plus the scaled travel since the
     * press, so rounding does not build up across events. Example: listHeight 100, thumb 25,
     * maxScroll 300, mouse 15 px below the press point gives 15*300/75 = 60 added. The Math.max(1,
     * ...) avoids dividing by zero when the thumb fills the track.
     */
    public boolean mouseDragged(double my, int listTop, int listHeight, int totalHeight, int maxScroll) {
        if (!this.isDragging) {
            return false;
        }
        int thumbH = getThumbHeight(listHeight, totalHeight);
        // Map mouse travel along the free track length to scroll distance
        int scrollDelta = ((int)my - this.dragStartMouse) * maxScroll / Math.max(1, listHeight - thumbH);
        this.scrollOffset = Math.max(0, Math.min(this.dragStartOffset + scrollDelta, maxScroll));
        return true;
    }

    public boolean mouseReleased() {
        if (!this.isDragging) {
            return false;
        }
        this.isDragging = false;
        return true;
    }

    /**
     * A positive delta lowers the offset. With step 22, a delta of 1.0 subtracts 22 and 0.5
     * subtracts 11, since truncation happens after the multiply. It returns false when the offset
     * is already at a bound, so the caller can tell whether the event moved anything.
     */
    public boolean mouseScrolled(double delta, int maxScroll) {
        int prev = this.scrollOffset;
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset - (int)(delta * this.stepSize), maxScroll));
        return this.scrollOffset != prev;
    }

    /**
     * The thumb is the track's share of the total height, but never under 8. For example, a 100 px
     * track over 400 px of content gives 25, and over 2000 px it gives 5, raised to 8.
     */
    public static int getThumbHeight(int trackHeight, int totalHeight) {
        if (totalHeight <= 0) {
            return trackHeight;
        }
        return Math.max(8, trackHeight * trackHeight / totalHeight);
    }

    /**
     * Nothing is drawn when there is nothing to scroll. The thumb moves linearly over the free
     * track, so offset 150 of 300 with 75 free pixels places it 37 px below listTop.
     */
    public static void render(GuiGraphics g, int sx, int listTop, int listBottom, int totalHeight, int maxScroll, int scrollOffset, int thumbColor) {
        if (maxScroll <= 0) {
            return;
        }
        int listHeight = listBottom - listTop;
        int thumbH = getThumbHeight(listHeight, totalHeight);
        int thumbPos = listTop + scrollOffset * (listHeight - thumbH) / maxScroll;
        // Translucent white track, then the thumb on top
        g.m_280509_(sx, listTop, sx + SCROLLBAR_WIDTH, listBottom, 553648127);
        g.m_280509_(sx, thumbPos, sx + SCROLLBAR_WIDTH, thumbPos + thumbH, thumbColor);
    }
}

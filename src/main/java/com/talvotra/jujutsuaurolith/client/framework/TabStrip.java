/*
 * Lays out a row of equal-width tabs centred in a box and maps mouse positions back to tabs.
 * slotFor derives each tab's rectangle from its position in the list, and hitTest rebuilds those
 * same rectangles. Drawing and clicking therefore agree only when both get the same list and box.
 */
package com.talvotra.jujutsuaurolith.client.framework;

import java.util.List;

public final class TabStrip<T> {
    private final int gap;
    private final int minimumTabWidth;
    private final int maximumTabWidth;

    /**
     * Bounds are inclusive on all four edges. With a gap of 0, a shared edge matches the earlier
     * tab first in hitTest.
     */
    public record Slot<T>(T value, int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= (double) this.x && mouseX <= (double) (this.x + this.width)
                    && mouseY >= (double) this.y && mouseY <= (double) (this.y + this.height);
        }
    }

    public TabStrip(int gap, int minimumTabWidth, int maximumTabWidth) {
        this.gap = gap;
        this.minimumTabWidth = minimumTabWidth;
        this.maximumTabWidth = maximumTabWidth;
    }

    public Slot<T> slotFor(List<T> tabs, T tab, int x, int y, int width, int height) {
        // indexOf matches by equals and returns the first match, so duplicate values share the
        // first one's position.
        int index = tabs.indexOf(tab);
        if (index < 0) {
            // Off-screen slot for tabs not in the list
            return new Slot<T>(tab, -1000, -1000, 0, 0);
        }
        // Example: width 200, gap 4, three tabs, maximum 60. Each tab's share is 64, capped to 60,
        // so the total is 188, the row starts at x+6, and the second tab starts at x+70.
        int tabWidth = tabWidth(tabs.size(), width);
        int totalWidth = tabWidth * tabs.size() + this.gap * Math.max(0, tabs.size() - 1);
        // When the row is wider than the box, the centring offset is held at 0, so the row starts
        // at x and runs past the right edge.
        int startX = x + Math.max(0, (width - totalWidth) / 2);
        return new Slot<T>(tab, startX + index * (tabWidth + this.gap), y, tabWidth, height);
    }

    /**
     * Returns the first tab whose slot holds the point, or null when none does, including for an
     * empty list.
     */
    public T hitTest(List<T> tabs, int x, int y, int width, int height, double mouseX, double mouseY) {
        for (T tab : tabs) {
            Slot<T> slot = this.slotFor(tabs, tab, x, y, width, height);
            if (!slot.contains(mouseX, mouseY)) continue;
            return tab;
        }
        return null;
    }

    /**
     * The per-tab share is what remains after the gaps, divided evenly, at least 1 and capped at
     * maximumTabWidth. Zero tabs give 0.
     */
    private int tabWidth(int count, int availableWidth) {
        if (count <= 0) {
            return 0;
        }
        int availablePerTab = Math.max(1, (availableWidth - this.gap * Math.max(0, count - 1)) / count);
        int preferredWidth = Math.max(this.minimumTabWidth, availablePerTab);
        return Math.min(this.maximumTabWidth, Math.min(preferredWidth, availablePerTab));
    }
}

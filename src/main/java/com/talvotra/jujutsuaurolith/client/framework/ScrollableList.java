package com.talvotra.jujutsuaurolith.client.framework;

import net.minecraft.util.Mth;

/** Scroll offset for a list longer than its visible rows: tracks the top visible row and maps
 *  pointer positions to real item indices. */
public final class ScrollableList {
	private int offset;

	public int offset() {
		return this.offset;
	}

	public void reset() {
		this.offset = 0;
	}

	/** Re-clamps the offset to the current item and visible row counts. */
	public void clamp(int itemCount, int visibleRows) {
		this.offset = Mth.m_14045_(this.offset, 0, maxOffset(itemCount, visibleRows));
	}

	/** @return whether the offset actually moved, i.e. whether there was anything left to scroll to */
	public boolean scroll(double delta, int itemCount, int visibleRows) {
		int previous = this.offset;
		// Only the sign of delta counts, so one call moves at most one row. A positive delta moves
		// toward index 0.
		this.offset = Mth.m_14045_(this.offset - (int) Math.signum(delta), 0, maxOffset(itemCount, visibleRows));
		return this.offset != previous;
	}

	/** The item index under the pointer, or -1 above/below the visible window. */
	public int indexAt(double mouseY, int firstRowTop, int rowHeight, int itemCount, int visibleRows) {
		if (mouseY < firstRowTop || mouseY >= firstRowTop + visibleRows * rowHeight) {
			return -1;
		}
		int index = this.offset + (int) ((mouseY - firstRowTop) / rowHeight);
		// On a short list the lower visible rows lie past the end and return -1.
		return index >= 0 && index < itemCount ? index : -1;
	}

	public static int maxOffset(int itemCount, int visibleRows) {
		// 10 items with 4 visible rows gives 6. Fewer items than rows gives 0, and visibleRows
		// below 1 counts as 1.
		return Math.max(0, itemCount - Math.max(1, visibleRows));
	}
}

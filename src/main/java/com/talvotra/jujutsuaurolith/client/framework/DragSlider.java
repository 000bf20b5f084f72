package com.talvotra.jujutsuaurolith.client.framework;

import net.minecraft.util.Mth;

/** Horizontal drag slider that maps the pointer position on a track to a value clamped to the
 *  bounds that were passed in, even past the track's ends. */
public final class DragSlider {
	private boolean dragging;
	private double value;
	private double minimum;
	private double maximum;

	public void start(double initialValue, double minimum, double maximum, double mouseX, int trackX, int trackWidth) {
		this.minimum = minimum;
		this.maximum = maximum;
		this.value = Mth.m_14008_(initialValue, minimum, maximum);
		this.dragging = true;
		// The value jumps straight to the pointer. The clamped initial value only remains when
		// update bails out on a zero-width track or an empty range.
		this.update(mouseX, trackX, trackWidth);
	}

	/** Clamp-only update with no step quantization. Returns whether the value actually changed. */
	public boolean update(double mouseX, int trackX, int trackWidth) {
		// Not dragging, a non-positive track width or an empty range leaves the value unchanged.
		if (!dragging || trackWidth <= 0 || maximum <= minimum) {
			return false;
		}
		// With min 0, max 10, a track at x 100 with width 50 and the mouse at 125, fill is 0.5 and
		// the value is 5. Left of the track gives 0.
		double fill = Mth.m_14008_((mouseX - trackX) / trackWidth, 0.0D, 1.0D);
		double nextValue = minimum + fill * (maximum - minimum);
		boolean changed = Double.compare(value, nextValue) != 0;
		value = nextValue;
		return changed;
	}

	public double value() {
		return value;
	}

	public boolean isDragging() {
		return dragging;
	}

	/** @return whether this slider was actually being dragged before this call */
	public boolean stop() {
		boolean wasDragging = dragging;
		dragging = false;
		return wasDragging;
	}
}

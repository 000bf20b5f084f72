package com.talvotra.jujutsuaurolith.client.framework;

import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyPolicy;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

/** Capture-mode state machine: holds the id of the binding currently waiting for a key, the
 *  raw-int event callbacks it fires, and the escape policy. */
public class CaptureState {
	/** What pressing Escape during capture-mode means. */
	public enum EscapeBehavior {
		/** Escape cancels capture without changing the binding. */
		CANCEL,
		/** Escape unbinds the target. */
		UNBIND
	}

	/**
	 * Null whenever no binding is waiting for a key.
	 */
	private String capturingId;
	private final BiConsumer<String, Integer> onBind;
	private final Consumer<String> onUnbind;
	private final EscapeBehavior escapeBehavior;

	public CaptureState(BiConsumer<String, Integer> onBind, Consumer<String> onUnbind) {
		this(onBind, onUnbind, EscapeBehavior.CANCEL);
	}

	public CaptureState(BiConsumer<String, Integer> onBind, Consumer<String> onUnbind, EscapeBehavior escapeBehavior) {
		this.onBind = onBind;
		this.onUnbind = onUnbind;
		this.escapeBehavior = escapeBehavior;
	}

	public boolean isCapturing() {
		return this.capturingId != null;
	}

	/** The id currently in capture mode, or null when not capturing. */
	public String getCapturingId() {
		return this.capturingId;
	}

	/**
	 * Replaces any capture already in progress without firing either callback.
	 */
	public void startCapture(String id) {
		this.capturingId = id;
	}

	public void cancelCapture() {
		this.capturingId = null;
	}

	/** Binds the capturing id to an already-mapped key code and ends capture. */
	public void acceptBind(int keyCode) {
		if (this.capturingId != null) {
			this.onBind.accept(this.capturingId, keyCode);
			this.capturingId = null;
		}
	}

	/** @return whether this state consumed the event; false means not capturing, so the caller
	 *  should handle the key normally. */
	public boolean keyPressed(int keyCode) {
		if (this.capturingId == null) {
			return false;
		}
		// Escape always ends capture. It also clears the binding only under UNBIND.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			if (escapeBehavior == EscapeBehavior.UNBIND) {
				this.onUnbind.accept(this.capturingId);
			}
			this.capturingId = null;
			return true;
		}
		// Delete and Backspace always unbind, whatever the escape policy.
		if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
			this.onUnbind.accept(this.capturingId);
			this.capturingId = null;
			return true;
		}
		// A key the policy rejects still ends capture and is consumed, with nothing bound.
		if (CyclerMoveHotkeyPolicy.shouldAllowBinding(keyCode)) {
			this.onBind.accept(this.capturingId, keyCode);
		}
		this.capturingId = null;
		return true;
	}

	/** @return whether this state consumed the click. Left/right buttons (0 and 1) are never
	 *  bound, so ordinary mouse-driven UI interaction keeps working. */
	public boolean mouseClicked(int button) {
		// While capturing, buttons 0 and 1 pass through and capture stays active.
		if (this.capturingId == null || button < 2) {
			return false;
		}
		this.onBind.accept(this.capturingId, CyclerMoveHotkeyPolicy.keyCodeFromMouseButton(button));
		this.capturingId = null;
		return true;
	}
}

/*
 * Holds the key-code rules shared by client hotkey handling and binding checks: a sentinel for the
 * selected-move key, the encoding of mouse buttons into key codes, and the ranges a binding may
 * use.
 */
package com.talvotra.jujutsuaurolith.cycler;

import java.util.Set;

/**
 * Hotkey eligibility + key-code constants for the per-move hotkey path.
 *
 * Key codes are GLFW keyboard codes (32..348) or {@link #MOUSE_BUTTON_OFFSET}
 * + mouse button (0..7).
 */
public final class CyclerMoveHotkeyPolicy {
    /**
     * Being negative, this sentinel cannot collide with a keyboard or mouse code.
     */
    public static final int SELECTED_MOVE_KEY_CODE = -1000;

    public static final int JJC_SELECTED_TECHNIQUE_KEY_CODE = 90;

    /**
     * Mouse buttons are stored as offset plus button, so button 2 becomes 100002; isMouseKeyCode
     * treats any code at or above the offset as a mouse code.
     */
    public static final int MOUSE_BUTTON_OFFSET = 100000;
    public static final int CLEAR_BINDING = -1;

    private static final int KEYBOARD_MIN = 32;
    private static final int KEYBOARD_MAX = 348;
    private static final int MOUSE_BUTTON_MIN = 0;
    private static final int MOUSE_BUTTON_MAX = 7;

    private CyclerMoveHotkeyPolicy() {}

    public static boolean isMouseKeyCode(int keyCode) {
        return keyCode >= MOUSE_BUTTON_OFFSET;
    }

    public static int mouseButtonFromKeyCode(int keyCode) {
        return keyCode - MOUSE_BUTTON_OFFSET;
    }

    public static int keyCodeFromMouseButton(int mouseButton) {
        return MOUSE_BUTTON_OFFSET + mouseButton;
    }

    /**
     * While the selected-move key is held, every other key is blocked; the selected key itself is
     * never blocked.
     */
    public static boolean shouldBlockPressWhileSelectedKeyHeld(boolean selectedKeyHeld, int keyCode) {
        return selectedKeyHeld && keyCode != SELECTED_MOVE_KEY_CODE;
    }

    public static boolean shouldAllowClientPress(Set<Integer> heldKeys, int keyCode) {
        // A null set counts as nothing held.
        boolean selectedKeyHeld = heldKeys != null && heldKeys.contains(SELECTED_MOVE_KEY_CODE);
        return !shouldBlockPressWhileSelectedKeyHeld(selectedKeyHeld, keyCode);
    }

    public static boolean shouldAllowBinding(int keyCode) {
        if (keyCode == CLEAR_BINDING) {
            return true;
        }
        if (keyCode >= KEYBOARD_MIN && keyCode <= KEYBOARD_MAX) {
            return true;
        }
        // Mouse codes pass only for buttons 0 to 7, that is codes 100000 to 100007; everything
        // else outside the keyboard range, except -1, is refused.
        return keyCode >= MOUSE_BUTTON_OFFSET
                && keyCode <= MOUSE_BUTTON_OFFSET + MOUSE_BUTTON_MAX;
    }
}

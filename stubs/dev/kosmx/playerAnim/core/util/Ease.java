// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package dev.kosmx.playerAnim.core.util;

/** How a keyframe eases into the next. */
public enum Ease {
    LINEAR
}

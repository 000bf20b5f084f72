// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.core.util;

/** How a keyframe eases into the next. */
public enum Ease {
    LINEAR
}

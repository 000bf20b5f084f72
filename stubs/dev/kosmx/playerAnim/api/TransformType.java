// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package dev.kosmx.playerAnim.api;

/** Which transform of a body part is asked for. */
public enum TransformType {
    POSITION,
    ROTATION
}

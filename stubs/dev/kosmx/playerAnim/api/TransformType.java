// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.api;

/** Which transform of a body part is asked for. */
public enum TransformType {
    POSITION,
    ROTATION
}

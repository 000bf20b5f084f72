// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.api.layered;

/** One layer of a player's animation stack. */
public interface IAnimation {
}

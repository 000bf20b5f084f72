// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package dev.kosmx.playerAnim.api.layered;

/** One layer of a player's animation stack. */
public interface IAnimation {
}

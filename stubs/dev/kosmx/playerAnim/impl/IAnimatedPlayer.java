// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

/** Added to client players by the library: the player's animation state. */
public interface IAnimatedPlayer {
    AnimationApplier playerAnimator_getAnimation();
}

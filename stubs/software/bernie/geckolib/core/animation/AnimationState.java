// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The state handed to a model's animation callbacks for one frame. */
public class AnimationState<T extends GeoAnimatable> {
    public AnimationState() {}
}

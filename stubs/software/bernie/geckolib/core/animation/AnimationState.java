// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The state handed to a model's animation callbacks for one frame. */
public class AnimationState<T extends GeoAnimatable> {
    public AnimationState() {}
}

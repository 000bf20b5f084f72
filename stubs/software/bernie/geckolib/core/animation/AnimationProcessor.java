// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** Runs a model's animations over its bones; the stand-in loads no model, so it has no bones. */
public class AnimationProcessor<T extends GeoAnimatable> {
    public AnimationProcessor() {}

    /** The bone of that name, or null when the model has none. */
    public CoreGeoBone getBone(String boneName) { return null; }
}

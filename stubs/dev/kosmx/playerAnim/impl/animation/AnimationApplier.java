// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Applies a player's animation to the model; the stand-in's animation is never active. */
public class AnimationApplier {
    public AnimationApplier() {}

    public boolean isActive() { return false; }

    public void setTickDelta(float tickDelta) {}

    /** The bend of a part (axis, amount); none while inactive. */
    public Pair<Float, Float> getBend(String modelName) { return new Pair<>(0.0F, 0.0F); }

    /** The part's transform of the given type; value0 (unchanged) while inactive. */
    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) { return value0; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package software.bernie.geckolib.core.animatable.model;

/** One bone of a baked model. */
public interface CoreGeoBone {
    void setRotX(float value);

    void setRotY(float value);

    void setHidden(boolean hidden);

    void setScaleX(float value);

    void setScaleY(float value);

    void setScaleZ(float value);
}

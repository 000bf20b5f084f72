// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.api.layered;

/** A layer that plays the animation set on it (kept; the stand-in draws nothing). */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;

    public ModifierLayer() {}

    public void setAnimation(T animation) {
        this.animation = animation;
    }
}

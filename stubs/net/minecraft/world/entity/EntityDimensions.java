// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity;

public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;
    public final boolean f_20379_;
    public EntityDimensions(float width, float height, boolean fixed) { f_20377_ = width; f_20378_ = height; f_20379_ = fixed; }
    public static EntityDimensions m_20395_(float a0, float a1) { return new EntityDimensions(a0, a1, false); }
    public static EntityDimensions m_20398_(float a0, float a1) { return new EntityDimensions(a0, a1, true); }
    public EntityDimensions m_20388_(float a0) { return f_20379_ ? this : m_20395_(f_20377_ * a0, f_20378_ * a0); }
}

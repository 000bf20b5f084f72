// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> TYPE = new ParticleType<>(false) {};
    private final org.joml.Vector3f color;
    private final float scale;
    public DustParticleOptions(org.joml.Vector3f color, float scale) { this.color = color; this.scale = scale; }
    public org.joml.Vector3f m_252837_() { return color; }
    public float m_175813_() { return scale; }
    @Override public ParticleType<DustParticleOptions> m_6012_() { return TYPE; }
}

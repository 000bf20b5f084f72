// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}

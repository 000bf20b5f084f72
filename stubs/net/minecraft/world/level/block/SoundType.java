// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56718_ = new SoundType(1.0F, 1.0F);
    private final float volume;
    private final float pitch;
    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
    public float m_56773_() { return volume; }
    public float m_56774_() { return pitch; }
}

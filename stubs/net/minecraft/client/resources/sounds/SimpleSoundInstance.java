// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements SoundInstance {
    public SimpleSoundInstance() {}
    /** forUI(sound, pitch, volume) */
    public static SimpleSoundInstance m_119755_(net.minecraft.sounds.SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(); }
    /** forUI(sound, pitch) */
    public static SimpleSoundInstance m_263171_(net.minecraft.sounds.SoundEvent sound, float pitch) { return new SimpleSoundInstance(); }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.sounds;

/** Plays nothing. */
public class SoundManager {
    public SoundManager() {}
    /** play */
    public void m_120367_(net.minecraft.client.resources.sounds.SoundInstance sound) {}
}

// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.sounds;

/** Plays nothing. */
public class SoundManager {
    public SoundManager() {}
    /** play */
    public void m_120367_(net.minecraft.client.resources.sounds.SoundInstance sound) {}
}

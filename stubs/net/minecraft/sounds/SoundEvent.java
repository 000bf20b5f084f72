// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.sounds;

public class SoundEvent {
    private final net.minecraft.resources.ResourceLocation location;
    private SoundEvent(net.minecraft.resources.ResourceLocation location) { this.location = location; }
    public static SoundEvent m_262824_(net.minecraft.resources.ResourceLocation a0) { return new SoundEvent(a0); }
    public net.minecraft.resources.ResourceLocation m_11660_() { return location; }
}

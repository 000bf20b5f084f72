// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.sounds;

/**
 * Each sound is a new SoundEvent whose location is the field's own name in the minecraft
 * namespace, whereas the game's fields carry the registered sound ids.
 */
public class SoundEvents {
    public static final SoundEvent f_12563_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_12563_"));
    public static final SoundEvent f_11909_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_11909_"));
    public static final SoundEvent f_11913_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_11913_"));
    public static final SoundEvent f_144054_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_144054_"));
    public static final SoundEvent f_276532_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_276532_"));
    public static final SoundEvent f_215762_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_215762_"));
    public static final SoundEvent f_11852_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_11852_"));
    public static final SoundEvent f_12321_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_12321_"));
    public static final SoundEvent f_11911_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_11911_"));
    public static final SoundEvent f_12388_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_12388_"));
    public static final SoundEvent f_12490_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_12490_"));
    public static final SoundEvent f_11871_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_11871_"));
    public static final SoundEvent f_12316_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_12316_"));
    public static final SoundEvent f_11983_ = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("minecraft", "f_11983_"));
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

public class CreativeModeTabs {
    public static final net.minecraft.resources.ResourceKey<CreativeModeTab> f_256839_ = net.minecraft.resources.ResourceKey.m_135785_(
            net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("minecraft", "creative_mode_tab")),
            new net.minecraft.resources.ResourceLocation("minecraft", "combat"));
}

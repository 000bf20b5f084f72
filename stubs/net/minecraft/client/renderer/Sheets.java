// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    /** ARMOR_TRIMS_SHEET */
    public static final ResourceLocation f_265912_ = new ResourceLocation("minecraft", "textures/atlas/armor_trims.png");
    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.m_110463_();
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = RenderType.m_110466_();
    private static final RenderType ARMOR_TRIMS_SHEET_TYPE = RenderType.m_110431_(f_265912_);
    private Sheets() {}
    /** translucentCullBlockSheet */
    public static RenderType m_110792_() { return TRANSLUCENT_CULL_BLOCK_SHEET; }
    /** armorTrimsSheet */
    public static RenderType m_266442_() { return ARMOR_TRIMS_SHEET_TYPE; }
    /** cutoutBlockSheet */
    public static RenderType m_110789_() { return CUTOUT_BLOCK_SHEET; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.resources.model;

public class ModelManager {
    public ModelManager() {}
    /** getAtlas */
    public net.minecraft.client.renderer.texture.TextureAtlas m_119428_(net.minecraft.resources.ResourceLocation location) { return new net.minecraft.client.renderer.texture.TextureAtlas(); }
}

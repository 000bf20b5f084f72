// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.resources.model;

public class ModelManager {
    public ModelManager() {}
    /** getAtlas */
    public net.minecraft.client.renderer.texture.TextureAtlas m_119428_(net.minecraft.resources.ResourceLocation location) { return new net.minecraft.client.renderer.texture.TextureAtlas(); }
}

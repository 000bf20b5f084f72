// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
    public TextureAtlas() {}
    /** getSprite */
    public TextureAtlasSprite m_118316_(net.minecraft.resources.ResourceLocation location) { return new TextureAtlasSprite(); }
}

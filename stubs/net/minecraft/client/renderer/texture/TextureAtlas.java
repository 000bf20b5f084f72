// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
    public TextureAtlas() {}
    /** getSprite */
    public TextureAtlasSprite m_118316_(net.minecraft.resources.ResourceLocation location) { return new TextureAtlasSprite(); }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.resources.model;

public class BakedModel {
    public BakedModel() {}
    /** getParticleIcon */
    public net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() { return new net.minecraft.client.renderer.texture.TextureAtlasSprite(); }
}

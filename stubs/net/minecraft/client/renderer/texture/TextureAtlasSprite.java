// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    public TextureAtlasSprite() {}
    public float m_118409_() { return 0.0F; }
    public float m_118410_() { return 0.0F; }
    public float m_118411_() { return 0.0F; }
    public float m_118412_() { return 0.0F; }
    public com.mojang.blaze3d.vertex.VertexConsumer m_118381_(com.mojang.blaze3d.vertex.VertexConsumer a0) { return a0; }
}

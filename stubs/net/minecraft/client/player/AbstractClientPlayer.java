// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.player;

/** A player as the client sees it; every player wears the default skin. */
public class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    private static final net.minecraft.resources.ResourceLocation DEFAULT_SKIN =
            new net.minecraft.resources.ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    public AbstractClientPlayer() {}
    /** getSkinTextureLocation */
    public net.minecraft.resources.ResourceLocation m_108560_() { return DEFAULT_SKIN; }
    /** getModelName: "default" or "slim". */
    public String m_108564_() { return "default"; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
    public ItemBlockRenderTypes() {}
    public static void setRenderLayer(net.minecraft.world.level.block.Block a0, net.minecraft.client.renderer.RenderType a1) {}
}

// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
    public ItemBlockRenderTypes() {}
    public static void setRenderLayer(net.minecraft.world.level.block.Block a0, net.minecraft.client.renderer.RenderType a1) {}
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    public BlockRenderDispatcher() {}
    /** getBlockModel */
    public net.minecraft.client.resources.model.BakedModel m_110910_(net.minecraft.world.level.block.state.BlockState state) { return new net.minecraft.client.resources.model.BakedModel(); }
    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() { return new ModelBlockRenderer(); }
}

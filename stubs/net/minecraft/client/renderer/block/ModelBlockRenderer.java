// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer.block;

/** Draws nothing. */
public class ModelBlockRenderer {
    public ModelBlockRenderer() {}
    /** tesselateBlock */
    public void m_234379_(net.minecraft.world.level.BlockGetter level, net.minecraft.client.resources.model.BakedModel model,
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, com.mojang.blaze3d.vertex.PoseStack poseStack,
            com.mojang.blaze3d.vertex.VertexConsumer consumer, boolean checkSides, net.minecraft.util.RandomSource random, long seed, int packedOverlay) {}
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer.entity;

/** Draws nothing. */
public class ItemRenderer {
    public ItemRenderer() {}
    /** renderStatic(entity, stack, context, leftHand, pose, buffers, level, light, overlay, seed) */
    public void m_269491_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.item.ItemDisplayContext context, boolean leftHand, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffer, net.minecraft.world.level.Level level, int packedLight, int packedOverlay, int seed) {}
}

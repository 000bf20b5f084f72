// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

/** The renderer of one player skin model ("default" or "slim"). */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.m_174023_(slim
                ? net.minecraft.client.model.geom.ModelLayers.f_171166_
                : net.minecraft.client.model.geom.ModelLayers.f_171162_), slim), 0.5F);
    }
    /** setupRotations */
    protected void m_7523_(AbstractClientPlayer entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {}
}

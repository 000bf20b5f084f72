/*
 * Adds the amber layer and the transformation armor layer to the default and slim player skin
 * renderers when the client's add-layers event fires on the mod bus. The default skin is passed
 * slim=false and the slim skin slim=true. The armor layer is the only one that receives that flag.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KashimoAmberLayerRegistrar {

    private KashimoAmberLayerRegistrar() {
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        registerPlayerLayers(event, "default", false);
        registerPlayerLayers(event, "slim", true);
    }

    private static void registerPlayerLayers(EntityRenderersEvent.AddLayers event, String skinName, boolean slim) {
        LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>> skinRenderer = event.getSkin(skinName);
        // A null or non-PlayerRenderer result fails this check, so that skin gets neither layer.
        if (skinRenderer instanceof PlayerRenderer renderer) {
            // Layers are added in this order, so the amber layer comes before the armor layer in
            // the renderer's layer list.
            renderer.m_115326_(new KashimoAmberLayer<>((RenderLayerParent) renderer));
            renderer.m_115326_(new TransformationArmorLayer((RenderLayerParent) renderer, event.getEntityModels(), slim));
        }
    }
}

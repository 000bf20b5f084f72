/*
 * Attaches a LimbRegrowthLayer to both the default and slim player renderers when the client
 * builds entity render layers on the mod bus.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.limb.LimbRegrowthLayer;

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
public final class LimbRegrowthLayerRegistrar {

    private LimbRegrowthLayerRegistrar() {
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Both skin variants need the layer, otherwise players using the other skin model would
        // not show it.
        registerPlayerLayers(event, "default", false);
        registerPlayerLayers(event, "slim", true);
    }

    private static void registerPlayerLayers(EntityRenderersEvent.AddLayers event, String skinName, boolean slim) {
        LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>> skinRenderer = event.getSkin(skinName);
        // A null result or a renderer that is not a PlayerRenderer is skipped silently, so that
        // skin simply goes without the layer.
        if (skinRenderer instanceof PlayerRenderer renderer) {
            // The raw RenderLayerParent cast drops the renderer's wildcard generics so it can be
            // passed to the layer's constructor.
            renderer.m_115326_(new LimbRegrowthLayer((RenderLayerParent) renderer));
        }
    }
}

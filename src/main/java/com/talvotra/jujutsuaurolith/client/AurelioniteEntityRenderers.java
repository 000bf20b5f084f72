/*
 * Links the SEVERED_LIMB entity type to SeveredLimbRenderer when client renderers are registered
 * on the MOD bus.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.init.AurelioniteEntities;
import com.talvotra.jujutsuaurolith.limb.SeveredLimbRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AurelioniteEntityRenderers {

    private AurelioniteEntityRenderers() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference is the factory, so the game creates each renderer later from
        // its provider context instead of here.
        event.registerEntityRenderer(AurelioniteEntities.SEVERED_LIMB.get(), SeveredLimbRenderer::new);
    }
}

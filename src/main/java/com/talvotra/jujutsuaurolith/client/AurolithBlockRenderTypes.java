/*
 * Puts the curtain barrier block on the translucent render layer that CurtainRenderTypeHelper
 * supplies, once client setup runs.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.init.AurolithBlocks;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AurolithBlockRenderTypes {
    private AurolithBlockRenderTypes() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the assignment on the main thread, because client setup handlers can
        // run in parallel off that thread.
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(
                    AurolithBlocks.CURTAIN_BARRIER.get(),
                    CurtainRenderTypeHelper.getCurtainTranslucent());
        });
    }
}

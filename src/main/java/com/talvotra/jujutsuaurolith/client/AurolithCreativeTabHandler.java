/*
 * Adds the blue elixir and the essence of technique items to one vanilla creative tab while tab
 * contents are being built.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.init.AurolithItems;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AurolithCreativeTabHandler {
    private AurolithCreativeTabHandler() {
    }

    @SubscribeEvent
    public static void onBuildCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The tab key is compared by reference with CreativeModeTabs.f_256839_, and every other
        // tab is left untouched. The two items are added in the order written.
        if (event.getTabKey() == CreativeModeTabs.f_256839_) {
            event.m_246326_(AurolithItems.BLUE_ELIXIR.get());
            event.m_246326_(AurolithItems.ESSENCE_OF_TECHNIQUE.get());
        }
    }
}

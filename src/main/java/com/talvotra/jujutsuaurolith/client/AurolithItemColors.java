/*
 * Registers a tint handler so the blue elixir item's first tint layer is drawn in a fixed blue.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.init.AurolithItems;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AurolithItemColors {
    private static final int ELIXIR_BLUE = 0x6EA8FF;

    private AurolithItemColors() {
    }

    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        // Tint index 0 returns ELIXIR_BLUE. Any other index, such as 1, returns 0xFFFFFF, which
        // multiplies the texture by white and so leaves it unchanged.
        event.register(
                (stack, tintIndex) -> tintIndex == 0 ? ELIXIR_BLUE : 0xFFFFFF,
                AurolithItems.BLUE_ELIXIR.get());
    }
}

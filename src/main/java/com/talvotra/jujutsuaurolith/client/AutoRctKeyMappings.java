/*
 * Declares the client-only auto RCT toggle key and registers it on the MOD bus.
 * AutoRctKeyInputHandler matches presses against this static instance.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AutoRctKeyMappings {
    /**
     * The default is the raw key code 47 rather than an InputConstants constant. Players can
     * rebind it, and matching always uses the current binding.
     */
    public static final KeyMapping AUTO_RCT_TOGGLE_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.auto_rct_toggle",
            47,
            "key.categories.jujutsucraft_aurelionite");

    private AutoRctKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(AUTO_RCT_TOGGLE_KEY);
    }
}

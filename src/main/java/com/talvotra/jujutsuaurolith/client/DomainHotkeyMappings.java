/*
 * Declares the domain hotkey mapping as a static instance that DomainHotkeyInputHandler reads each
 * tick, and registers it on the mod bus during RegisterKeyMappingsEvent.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DomainHotkeyMappings {
    public static final KeyMapping DOMAIN_HOTKEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.domain_hotkey",
            72, // GLFW key code for H
            "key.categories.jujutsucraft_aurelionite"
    );

    private DomainHotkeyMappings() {
    }

    /**
     * The class is limited to the CLIENT dist, so this registration never runs on a dedicated
     * server.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(DOMAIN_HOTKEY);
    }
}

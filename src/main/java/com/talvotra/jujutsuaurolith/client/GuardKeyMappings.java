/*
 * Declares the guard key mapping as a static instance and registers it on the mod bus during
 * RegisterKeyMappingsEvent, so it is listed among the mod's controls.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GuardKeyMappings {
    public static final KeyMapping GUARD_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.guard",
            71, // GLFW key code for G
            "key.categories.jujutsucraft_aurelionite"
    );

    private GuardKeyMappings() {
    }

    /**
     * The class is limited to the CLIENT dist, so this registration never runs on a dedicated
     * server.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(GUARD_KEY);
    }
}

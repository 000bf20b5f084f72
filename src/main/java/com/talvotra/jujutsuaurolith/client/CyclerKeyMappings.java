/*
 * Defines the client key binding that opens the cycler, with L as the default key in the mod's own
 * key category, and registers it on the mod event bus when key mappings are registered.
 * CyclerMoveHotkeyInputHandler reads this same instance every tick.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CyclerKeyMappings {
    /**
     * Registration and the tick poll both read this one static instance, so whatever key the
     * player binds is the one that gets polled.
     */
    public static final KeyMapping OPEN_CYCLER_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.open_cycler",
            GLFW.GLFW_KEY_L,
            "key.categories.jujutsucraft_aurelionite");

    private CyclerKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_CYCLER_KEY);
    }
}

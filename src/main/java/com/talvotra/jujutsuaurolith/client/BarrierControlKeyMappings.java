/*
 * Declares the barrier control key, bound to N by default under the mod's own key category, and
 * registers it on the mod event bus when RegisterKeyMappingsEvent fires;
 * BarrierControlKeyInputHandler polls it every client tick.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BarrierControlKeyMappings {
    public static final KeyMapping BARRIER_CONTROL_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.barrier_control",
            GLFW.GLFW_KEY_N,
            "key.categories.jujutsucraft_aurelionite");

    private BarrierControlKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(BARRIER_CONTROL_KEY);
    }
}

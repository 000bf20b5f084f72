/*
 * Declares the generic barrier key mapping read by GenericBarrierKeyInputHandler and registers it
 * on the mod bus during RegisterKeyMappingsEvent, client side only.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GenericBarrierKeyMappings {
    /**
     * The default comes from InputConstants.f_84822_.m_84873_() instead of a fixed code such as
     * the 72 and 71 used by the other mappings.
     */
    public static final KeyMapping GENERIC_BARRIER_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.generic_barrier",
            InputConstants.f_84822_.m_84873_(),
            "key.categories.jujutsucraft_aurelionite"
    );

    private GenericBarrierKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(GENERIC_BARRIER_KEY);
    }
}

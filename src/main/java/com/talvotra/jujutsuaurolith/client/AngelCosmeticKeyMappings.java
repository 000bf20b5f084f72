/*
 * Declares the client-only angel cosmetic toggle key and registers it on the MOD bus.
 * AngelCosmeticKeyInputHandler tests presses against this same static instance, so both classes
 * must refer to this one field.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AngelCosmeticKeyMappings {
    /**
     * Translation keys name the binding and its category, and the default key comes from
     * InputConstants.f_84822_.
     */
    public static final KeyMapping ANGEL_COSMETIC_TOGGLE_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.angel_cosmetic_toggle",
            InputConstants.f_84822_.m_84873_(),
            "key.categories.jujutsucraft_aurelionite");

    private AngelCosmeticKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ANGEL_COSMETIC_TOGGLE_KEY);
    }
}

/*
 * Declares one client-only key mapping, built once when the class loads, with a translation key, a
 * default key taken from an InputConstants constant, and the mod's key category. The class listens
 * on the mod event bus for the key mapping registration event through onRegisterKeyMappings.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KusakabeSimpleDomainKeyMappings {

    public static final KeyMapping CYCLE_KUSAKABE_SIMPLE_DOMAIN_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.kusakabe_sd_cycle",
            InputConstants.f_84822_.m_84873_(),
            "key.categories.jujutsucraft_aurelionite"
    );

    private KusakabeSimpleDomainKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
    }
}

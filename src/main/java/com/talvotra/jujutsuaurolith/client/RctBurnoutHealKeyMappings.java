/*
 * Declares the burnout heal key mapping, with default key code 44, and registers it on the mod bus
 * under the mod's key category so it appears in the controls screen. The key input handler
 * compares incoming key events against this mapping.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the hold-to-heal burnout key. */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RctBurnoutHealKeyMappings {

    /**
     * Public and static so input handling can match key events against it; the first string is its
     * translation key.
     */
    public static final KeyMapping BURNOUT_HEAL_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.burnout_heal",
            44,
            "key.categories.jujutsucraft_aurelionite"
    );

    private RctBurnoutHealKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(BURNOUT_HEAL_KEY);
    }
}

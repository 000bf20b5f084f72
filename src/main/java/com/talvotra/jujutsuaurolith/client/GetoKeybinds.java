/*
 * Declares the key that opens Geto storage and registers it on the mod bus. The nested KeyHandler
 * listens on the game event bus: logging out empties GetoClientState, and a key press sends an
 * "open_screen" action to the server. The screen is not opened locally from here.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.GetoNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Geto-specific key bindings.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GetoKeybinds {
    /**
     * Default key code 79. It is shown under the mod's own category in the controls menu.
     */
    public static final KeyMapping OPEN_GETO_STORAGE = new KeyMapping(
            "key.jujutsucraft_aurelionite.open_geto_storage",
            79,
            "key.categories.jujutsucraft_aurelionite");

    private GetoKeybinds() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_GETO_STORAGE);
    }

    /**
     * No bus is given, so this class subscribes on Forge's default game event bus rather than the
     * mod bus used above.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", value = Dist.CLIENT)
    public static final class KeyHandler {
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Empties cached snapshot, HP and targets and drops preview entities so nothing
            // carries into the next session.
            GetoClientState.clear();
        }

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // m_90859_ is checked on each key input event, so the request fires only when this
            // binding reports a press.
            if (OPEN_GETO_STORAGE.m_90859_()) {
                // Only open if no screen is open
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91080_ == null) {
                    // Slot 0 is a placeholder argument, because this action names no slot.
                    GetoNetwork.CHANNEL.sendToServer(
                            new GetoNetwork.GetoUiActionPacket("open_screen", 0));
                }
            }
        }
    }
}

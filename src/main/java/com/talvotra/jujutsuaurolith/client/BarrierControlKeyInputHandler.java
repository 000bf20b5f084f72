/*
 * Opens the barrier control screen on a fresh press of the barrier control key. At the end of each
 * client tick, while no screen is open and a player exists, it compares the key's held state with
 * the last recorded one. On a press it shows the cached snapshot at once and asks the server for a
 * current one, which handleSnapshot later applies.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierControlKeyInputHandler {
    /**
     * Held state from the last recorded tick; reset on logout so the first press after
     * reconnecting counts.
     */
    private static boolean lastHeld;

    private BarrierControlKeyInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null || minecraft.f_91074_ == null) {
            return;
        }
        boolean held = BarrierControlKeyMappings.BARRIER_CONTROL_KEY.m_90857_();
        boolean pressed = held && !lastHeld;
        // No change since the last recorded tick, so holding the key does not reopen the screen; a
        // release only updates lastHeld.
        if (!pressed && held == lastHeld) {
            return;
        }
        lastHeld = held;
        if (!pressed) {
            return;
        }
        BarrierControlClientState.openCachedScreen();
        AurolithNetwork.requestBarrierControlOpen();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lastHeld = false;
    }
}

/*
 * Samples GENERIC_BARRIER_KEY once per client tick at END and calls
 * AurolithNetwork.sendGenericBarrierHotkey only when the held state changes, with lastHeld as the
 * previous sample. On a fresh press it first calls
 * BarrierControlClientState.commitHotkeyBarrierInteriorIfNeeded, so that client step finishes
 * before the message goes out. Logout resets lastHeld.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GenericBarrierKeyInputHandler {
    private static boolean lastHeld;

    private GenericBarrierKeyInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        final boolean held = minecraft.f_91080_ == null && GenericBarrierKeyMappings.GENERIC_BARRIER_KEY.m_90857_();
        final boolean pressed = held && !lastHeld;
        // Nothing is sent while the key stays held or stays released; a release sends (false,
        // false).
        if (!pressed && held == lastHeld) {
            return;
        }
        lastHeld = held;

        // Runs only on the tick of the press, not on later held ticks, and always before the send
        // below.
        if (pressed) {
            BarrierControlClientState.commitHotkeyBarrierInteriorIfNeeded();
        }

        AurolithNetwork.sendGenericBarrierHotkey(held, pressed);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lastHeld = false;
    }
}

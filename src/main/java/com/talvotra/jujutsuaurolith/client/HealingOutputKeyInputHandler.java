/*
 * Samples HEALING_OUTPUT_KEY once per client tick at END and calls
 * AurolithNetwork.sendHealingOutputHotkey only when the held state changes, with the static
 * lastHeld flag as the previous sample. Logout clears the flag.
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
public final class HealingOutputKeyInputHandler {
    /**
     * Held state as of the last change that was sent, and the only state kept between ticks.
     */
    private static boolean lastHeld;

    private HealingOutputKeyInputHandler() {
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

        final boolean held = minecraft.f_91080_ == null && HealingOutputKeyMappings.HEALING_OUTPUT_KEY.m_90857_();
        final boolean pressed = held && !lastHeld;
        // Example: samples false, true, true, false send (true, true), then nothing, then (false,
        // false).
        if (!pressed && held == lastHeld) {
            return;
        }
        lastHeld = held;

        AurolithNetwork.sendHealingOutputHotkey(held, pressed);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Starts the next session from a released state, so a key held at logout is not treated as
        // still held.
        lastHeld = false;
    }
}

/*
 * Turns the DOMAIN_HOTKEY mapping into network messages by sampling it once per client tick and
 * calling AurolithNetwork.sendDomainHotkey only when the held state changes. The static lastHeld
 * flag carries the previous sample from one tick to the next, and logout clears it.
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
public final class DomainHotkeyInputHandler {
    /**
     * Held state as of the last change that was sent, compared against each tick's sample to
     * detect presses and releases.
     */
    private static boolean lastHeld;

    private DomainHotkeyInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so filtering keeps this to one
        // sample per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        final boolean held = minecraft.f_91080_ == null && DomainHotkeyMappings.DOMAIN_HOTKEY.m_90857_();
        final boolean pressed = held && !lastHeld;
        // Example: samples false, true, true, false send (true, true), then nothing, then (false,
        // false).
        if (!pressed && held == lastHeld) {
            return;
        }
        lastHeld = held;

        AurolithNetwork.sendDomainHotkey(held, pressed);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lastHeld = false;
    }
}

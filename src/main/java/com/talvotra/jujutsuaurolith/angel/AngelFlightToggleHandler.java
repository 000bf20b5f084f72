/*
 * Keeps a per-player opt-out for the angel cosmetic flight in the player's persistent NBT, where
 * the key's absence means enabled. toggle flips the stored state, refreshes technique visuals and
 * flight through TransformationStateService, and sends the player a translated status message. The
 * clone handler copies a disabled state onto the new player entity, so the opt-out carries over
 * when the player is cloned.
 */
package com.talvotra.jujutsuaurolith.angel;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.transform.TransformationStateService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = JujutsuAurolithMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AngelFlightToggleHandler {
    private static final String ANGEL_COSMETIC_FLIGHT_DISABLED_KEY = "jujutsucraft_aurelionite:angel_cosmetic_flight_disabled";

    private AngelFlightToggleHandler() {}

    public static void toggle(ServerPlayer player) {
        if (player == null) {
            return;
        }
        boolean enabled = !isAngelCosmeticFlightEnabled(player);
        setAngelCosmeticFlightEnabled(player, enabled);
        TransformationStateService.refreshTechniqueVisualAndFlight(player);
        player.m_5661_(Component.m_237115_(enabled ? "message.jujutsucraft_aurelionite.angel_cosmetic_enabled" : "message.jujutsucraft_aurelionite.angel_cosmetic_disabled"), true);
    }

    public static boolean isAngelCosmeticFlightEnabled(Player player) {
        // A null player and a missing key both read as enabled, since an absent boolean key reads
        // as false.
        return player == null || !player.getPersistentData().m_128471_(ANGEL_COSMETIC_FLIGHT_DISABLED_KEY);
    }

    public static void setAngelCosmeticFlightEnabled(Player player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (enabled) {
            // Enabling removes the key rather than storing false, which keeps absence as the
            // enabled state.
            player.getPersistentData().m_128473_(ANGEL_COSMETIC_FLIGHT_DISABLED_KEY);
        } else {
            player.getPersistentData().m_128379_(ANGEL_COSMETIC_FLIGHT_DISABLED_KEY, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only the disabled state needs copying, because the new entity already reads as enabled
        // without the key.
        if (!isAngelCosmeticFlightEnabled(event.getOriginal())) {
            setAngelCosmeticFlightEnabled(event.getEntity(), false);
        }
    }
}

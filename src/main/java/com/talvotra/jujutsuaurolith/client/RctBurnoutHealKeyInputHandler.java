package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles the burnout heal key (default: comma) and sends its held/pressed
 * state to the server for burnout healing.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RctBurnoutHealKeyInputHandler {

    private RctBurnoutHealKeyInputHandler() {
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Key events are ignored while f_91080_ is set.
        if (minecraft.f_91080_ != null) {
            return;
        }

        InputConstants.Key expectedKey = InputConstants.m_84827_(event.getKey(), event.getScanCode());
        // Action 2 is a key repeat (held), action 1 a fresh press
        boolean down = RctBurnoutHealKeyMappings.BURNOUT_HEAL_KEY.isActiveAndMatches(expectedKey)
                && event.getAction() == 2;
        boolean pressed = RctBurnoutHealKeyMappings.BURNOUT_HEAL_KEY.isActiveAndMatches(expectedKey)
                && event.getAction() == 1;
        if (!down && !pressed) {
            return;
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        // Key repeats are throttled to every 2 ticks to avoid packet spam; a fresh press always goes.
        if (pressed || player.f_19797_ % 2 == 0) {
            AurolithNetwork.sendBurnoutHealKey(down, pressed);
        }
    }
}

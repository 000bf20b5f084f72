/*
 * Turns a press of the auto RCT toggle key into a network request. The handler listens on the
 * FORGE bus and ignores input while f_91080_ is set or for action values other than 1. It matches
 * the raw key against AutoRctKeyMappings.AUTO_RCT_TOGGLE_KEY and then calls
 * AurolithNetwork.sendAutoRctToggle.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AutoRctKeyInputHandler {
    private AutoRctKeyInputHandler() {
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || event.getAction() != 1) {
            return;
        }
        // The scan code is passed along with the key code, so bindings that depend on either still
        // match.
        InputConstants.Key key = InputConstants.m_84827_(event.getKey(), event.getScanCode());
        if (!AutoRctKeyMappings.AUTO_RCT_TOGGLE_KEY.isActiveAndMatches(key)) {
            return;
        }
        // The send is skipped when f_91074_ is null, even for a matching press.
        if (mc.f_91074_ != null) {
            AurolithNetwork.sendAutoRctToggle();
        }
    }
}

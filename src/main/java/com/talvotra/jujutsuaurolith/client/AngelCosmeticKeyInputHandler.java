/*
 * Turns a press of the angel cosmetic toggle key into a network request. onKeyInput listens on the
 * FORGE bus and returns early while f_91080_ is set or for any action value other than 1. It
 * matches the raw key against the mapping that AngelCosmeticKeyMappings registers, then calls
 * AurolithNetwork.sendAngelCosmeticToggle.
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
public final class AngelCosmeticKeyInputHandler {
    private AngelCosmeticKeyInputHandler() {
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || event.getAction() != 1) {
            return;
        }
        // Key code and scan code are combined into one key, so isActiveAndMatches can compare it
        // with the player's current binding.
        InputConstants.Key key = InputConstants.m_84827_(event.getKey(), event.getScanCode());
        if (!AngelCosmeticKeyMappings.ANGEL_COSMETIC_TOGGLE_KEY.isActiveAndMatches(key)) {
            return;
        }
        // No packet is sent unless f_91074_ is set.
        if (mc.f_91074_ != null) {
            AurolithNetwork.sendAngelCosmeticToggle();
        }
    }
}

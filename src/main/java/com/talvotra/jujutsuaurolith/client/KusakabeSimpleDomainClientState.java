/*
 * Holds the client's selected Kusakabe simple-domain mode in a static field that starts as
 * FALLING_BLOSSOM_EMOTION. handleSelectionSync applies a mode id from the server and shows an
 * action-bar message. A negative id keeps the current mode and shows the "none" message instead.
 * Logging out puts the mode back to the default.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainMode;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only selected Kusakabe SD mode. */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class KusakabeSimpleDomainClientState {

    private static KusakabeSimpleDomainMode selectedMode = KusakabeSimpleDomainMode.FALLING_BLOSSOM_EMOTION;

    private KusakabeSimpleDomainClientState() {
    }

    public static KusakabeSimpleDomainMode getSelectedMode() {
        return selectedMode;
    }

    public static void setSelectedMode(KusakabeSimpleDomainMode mode) {
        selectedMode = mode;
    }

    public static void handleSelectionSync(int modeId) {
        if (modeId < 0) {
            // The local player can be null, for example outside a world, and then no message is
            // shown.
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(
                        Component.m_237115_(
                                "message.jujutsucraft_aurelionite.kusakabe_sd_none"), true);
            }
            return;
        }
        // What an unrecognised id maps to is decided by fromId.
        KusakabeSimpleDomainMode mode = KusakabeSimpleDomainMode.fromId(modeId);
        // The mode is stored even when there is no player to show the message to.
        setSelectedMode(mode);
        if (Minecraft.m_91087_().f_91074_ != null) {
            // The true flag sends the message to the action bar, with the mode's translated name
            // inserted into the cycle text.
            Minecraft.m_91087_().f_91074_.m_5661_(
                    Component.m_237110_(
                            "message.jujutsucraft_aurelionite.kusakabe_sd_cycle",
                            Component.m_237115_(mode.translationKey())), true);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        selectedMode = KusakabeSimpleDomainMode.FALLING_BLOSSOM_EMOTION;
    }
}

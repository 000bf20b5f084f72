/*
 * Lets the barrier build mode consume use and attack key presses. Each press is offered to
 * BarrierControlClientState, and the interaction event is cancelled only when that handler returns
 * true; otherwise the normal use or attack goes ahead.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierBuildPreviewInputHandler {
    private BarrierBuildPreviewInputHandler() {
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // No press is offered while minecraft.f_91080_ is set or there is no f_91074_, so those
        // presses pass through unchanged.
        if (minecraft.f_91080_ != null || minecraft.f_91074_ == null) {
            return;
        }

        boolean handled = false;
        if (event.isUseItem()) {
            handled = BarrierControlClientState.handleBuildModeUse();
        } else if (event.isAttack()) {
            handled = BarrierControlClientState.handleBuildModeAttack();
        }

        if (handled) {
            event.setCanceled(true);
        }
    }
}

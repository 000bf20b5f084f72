/*
 * Calls TransformationVisualState.clearClientStates whenever the Forge client logging-out event
 * fires; it is registered on the Forge bus for the jujutsucraft_aurelionite mod, on the client
 * side only.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.util.TransformationVisualState;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TransformationVisualStateClientHandler {
	private TransformationVisualStateClientHandler() {
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		TransformationVisualState.clearClientStates();
	}
}

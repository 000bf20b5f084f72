/*
 * Clears every stored gravity visual state when the client logs out. This keeps per-player
 * reversal entries from one session from affecting overlay decisions in the next.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class KaoriGravityStateClientHandler {
	private KaoriGravityStateClientHandler() {
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		KaoriGravityVisualState.clear();
	}
}

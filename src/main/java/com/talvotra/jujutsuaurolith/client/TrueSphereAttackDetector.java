/*
 * Sends a true-sphere attack message through AurolithNetwork each time an interaction key mapping
 * fires and the event reports an attack; other interactions, such as use, send nothing.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TrueSphereAttackDetector {
	private TrueSphereAttackDetector() {
	}

	@SubscribeEvent
	public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
		if (event.isAttack()) {
			AurolithNetwork.sendTrueSphereAttack();
		}
	}
}

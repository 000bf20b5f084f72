/*
 * Watches the skill-tree key at the end of each client tick. It asks the server to open the tree
 * on the tick the key goes from released to held, and only while no screen is open and a player
 * exists. Logging out clears the remembered key state.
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

/**
 * Client-side tick poller that watches the skill-tree keybinding and sends an
 * open request when it is newly pressed while no screen is open.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SkillTreeKeyInputHandler {
	/**
	 * Key state from the last tick that ran the check, used to tell a new press from a held key.
	 */
	private static boolean lastHeld;

	private SkillTreeKeyInputHandler() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91080_ != null) {
			return;
		}

		LocalPlayer player = minecraft.f_91074_;
		if (player == null) {
			return;
		}

		boolean held = SkillTreeKeyMappings.OPEN_SKILL_TREE_KEY.m_90857_();
		boolean pressed = held && !lastHeld;
		// Nothing changed since the last check, so there is nothing to record or send.
		if (!pressed && held == lastHeld) {
			return;
		}
		lastHeld = held;
		if (pressed) {
			AurolithNetwork.requestSkillTreeOpen();
		}
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Clearing the state here means a key held across a logout doesn't block the first press
		// in the next session.
		lastHeld = false;
	}
}

/*
 * Turns use-key presses made with an imbued held weapon into a start/stop pair of network messages
 * in place of the normal item use. The key-trigger handler cancels the vanilla use and sends one
 * start message, recorded in lastHeld. The end-of-tick handler sends the stop message once the
 * hold ends, and logging out clears the flag without sending anything.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ImbuedWeaponUseInputHandler {
	private static boolean lastHeld;

	private ImbuedWeaponUseInputHandler() {
	}

	@SubscribeEvent
	public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isUseItem()) {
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
		if (!WeaponTechniqueImbueService.shouldHandleImbuedUse(player.m_21205_())) {
			return;
		}

		// The event is cancelled before the m_41519_ check, so the vanilla use is swallowed even
		// when that check blocks the start message.
		event.setCanceled(true);
		if (player.m_36335_().m_41519_(player.m_21205_().m_41720_())) {
			return;
		}

		// lastHeld makes repeated triggers during one hold send only a single start message.
		if (!lastHeld) {
			lastHeld = true;
			AurolithNetwork.sendImbuedWeaponUse(true, true);
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !lastHeld) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		// The hold ends as soon as f_91080_ becomes non-null, the player is gone, f_92095_ stops
		// reporting down, or the held item no longer qualifies.
		boolean stillHeld = minecraft.f_91080_ == null
			&& player != null
			&& minecraft.f_91066_.f_92095_.m_90857_()
			&& WeaponTechniqueImbueService.shouldHandleImbuedUse(player.m_21205_());
		if (stillHeld) {
			return;
		}

		lastHeld = false;
		AurolithNetwork.sendImbuedWeaponUse(false, false);
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		lastHeld = false;
	}
}

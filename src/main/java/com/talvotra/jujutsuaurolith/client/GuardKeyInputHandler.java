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
 * Sends the guard hotkey state on the local player's press/release edges. This is evaluated every
 * client tick; the key only counts as held while no screen is open. The raw signal is debounced:
 * a release only counts once it's been seen for {@value #RELEASE_DEBOUNCE_TICKS} consecutive
 * ticks, rather than on the first missed frame.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus
		.FORGE, value = Dist.CLIENT)
public final class GuardKeyInputHandler {
	private static boolean lastHeld;
	private static int releaseCandidateTicks;

	private static final int RELEASE_DEBOUNCE_TICKS = 2;

	private GuardKeyInputHandler() {}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Ticks fire in both START and END phases, so only END is used; otherwise the debounce
		// would count two steps per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		// An open screen counts as not pressed, so opening a GUI while guarding goes through the
		// normal debounced release.
		boolean pressed = mc.f_91080_ == null && player != null && GuardKeyMappings
				.GUARD_KEY.m_90857_();

		if (pressed) {
			releaseCandidateTicks = 0;
			if (!lastHeld) {
				lastHeld = true;
				if (player != null) {
					AurolithNetwork.sendGuardHotkey(true);
				}
			}
			return;
		}

		if (!lastHeld) {
			// Already considered released; nothing to do.
			releaseCandidateTicks = 0;
			return;
		}

		// With RELEASE_DEBOUNCE_TICKS = 2, the release packet goes out on the second unpressed
		// tick in a row. A single missed tick is absorbed because any press resets the counter.
		releaseCandidateTicks++;
		if (releaseCandidateTicks < RELEASE_DEBOUNCE_TICKS) {
			return;
		}

		releaseCandidateTicks = 0;
		lastHeld = false;
		// Without a player, the state still drops to released but no packet is sent.
		if (player != null) {
			AurolithNetwork.sendGuardHotkey(false);
		}
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// A new session starts released, so the first press always sends true.
		lastHeld = false;
		releaseCandidateTicks = 0;
	}
}

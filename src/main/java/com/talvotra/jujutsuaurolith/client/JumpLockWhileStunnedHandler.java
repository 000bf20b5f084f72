/*
 * At the start of each client tick, blocks jumping for the local player while any stun or the
 * AMBER_BURNOUT effect is present. It releases key mapping f_92089_, clears f_108572_ on f_108618_
 * and calls m_6862_(false). Unless m_150110_().f_35935_ is set, it also removes upward speed.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.guard.StunStateUtil;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class JumpLockWhileStunnedHandler {
	private JumpLockWhileStunnedHandler() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null) {
			return;
		}

		boolean stunned = StunStateUtil.hasAnyStun(player)
			|| player.m_21023_(AurolithMobEffects.AMBER_BURNOUT.get());
		if (!stunned) {
			return;
		}

		minecraft.f_91066_.f_92089_.m_7249_(false);
		if (player.f_108618_ != null) {
			player.f_108618_.f_108572_ = false;
		}

		player.m_6862_(false);
		// Only positive vertical speed is cleared, so falling goes on normally. For example,
		// motion (0.2, 0.42, 0.1) becomes (0.2, 0, 0.1).
		if (!player.m_150110_().f_35935_ && player.m_20184_().f_82480_ > 0.0) {
			player.m_20334_(player.m_20184_().f_82479_, 0.0, player.m_20184_().f_82481_);
		}
	}
}

package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.limb.LimbCapabilityProvider;
import com.talvotra.jujutsuaurolith.limb.LimbState;
import com.talvotra.jujutsuaurolith.limb.LimbType;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels {@code SWAP_ITEM_WITH_OFFHAND} at the head of {@code handlePlayerAction} while
 * either arm is not intact.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerSwapBlockMixin {

	/**
	 * This is the same player field that the gravity mixin reads through a cast.
	 */
	@Shadow
	@Final
	private ServerPlayer f_9743_;

	/**
	 * Only SWAP_ITEM_WITH_OFFHAND is ever cancelled. Every other action reaches the original
	 * handler.
	 */
	@Inject(at = @At("HEAD"), method = "handlePlayerAction", cancellable = true)
	private void aurelionite$blockSwapWhenArmGone(ServerboundPlayerActionPacket pPacket, CallbackInfo ci) {
		ServerboundPlayerActionPacket.Action action = pPacket.m_134285_();

		if (action != ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND)
			return;

		// A player without limb data can swap. Any state other than INTACT on either arm blocks
		// the swap.
		boolean armGone = LimbCapabilityProvider.get(this.f_9743_)
				.map(d -> d.getState(LimbType.RIGHT_ARM) != LimbState.INTACT
						|| d.getState(LimbType.LEFT_ARM) != LimbState.INTACT)
				.orElse(false);
		if (armGone)
			ci.cancel();
	}
}

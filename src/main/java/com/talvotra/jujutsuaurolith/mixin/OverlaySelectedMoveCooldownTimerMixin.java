/*
 * Supplies the cooldown timer text from OCoolTimeSelectingProcedure for the local client player
 * while the cycler overlay is visible. The selected move's own cooldown comes first, then the
 * global cooldown that applies to the move's physical kind. In every other case the original text
 * is left in place.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownDisplayUtil;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;

import net.mcreator.jujutsucraft.procedures.OCoolTimeSelectingProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false keeps execute as written; the method returns the timer string.
 */
@Mixin(value = OCoolTimeSelectingProcedure.class, remap = false)
public class OverlaySelectedMoveCooldownTimerMixin {

	/**
	 * Each setReturnValue at HEAD cancels the original execute, so a returned string fully
	 * replaces its output.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$showSelectedMoveCooldownTimer(Entity entity, CallbackInfoReturnable<String> cir) {
		// Does not require a selected move. Without one, the snapshot below is null and the method
		// falls through.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible()) {
			return;
		}
		// For example, 40 remaining ticks are passed to formatTicksAsSeconds as they are. A value
		// of zero or less moves on to the global cooldown check.
		int remainingTicks = CyclerClientState.getSelectedMoveCooldownTicks();
		if (remainingTicks > 0) {
			cir.setReturnValue(TechniqueCooldownDisplayUtil.formatTicksAsSeconds(remainingTicks));
			return;
		}
		// The global cooldown service needs a Player, so other entities keep the original text.
		if (!(entity instanceof Player player)) {
			return;
		}
		// An empty Optional becomes null here, which ends the method without overriding.
		CyclerMoveSnapshot selectedMove = CyclerClientState.getSelectedMoveSnapshot().orElse(null);
		// The selected move's physical() flag tells isGlobalCooldownBlocking which kind of move is
		// being checked.
		if (selectedMove == null || !TechniqueCooldownService.isGlobalCooldownBlocking(player, selectedMove.physical())) {
			return;
		}
		// Shows the remaining global cooldown ticks from the player, not the move's own cooldown,
		// which was zero or less.
		cir.setReturnValue(TechniqueCooldownDisplayUtil.formatTicksAsSeconds(TechniqueCooldownService.getRemainingGlobalCooldownTicks(player)));
	}
}

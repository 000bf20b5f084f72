/*
 * Decides the cooldown-blocked flag of OverlayCooldown2Procedure for the local client player while
 * the cycler overlay is visible. CyclerOverlayStateService chooses whether the cycler's cooldown
 * state replaces the procedure. When it does not, TechniqueCooldownService can only force the flag
 * to true for a native move's global cooldown.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerOverlayStateService;

import net.mcreator.jujutsucraft.procedures.OverlayCooldown2Procedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Slot seleccionado: el bloqueo por CD/GCD usa el estado del cycler cuando corresponde;
 * si no, solo marca bloqueo por el GCD del movimiento nativo seleccionado.
 */
@Mixin(value = OverlayCooldown2Procedure.class, remap = false)
public class OverlaySelectedMoveCooldownMixin {

	/**
	 * Cancelling at HEAD through setReturnValue skips the original execute, so only the branches
	 * that set a value replace its result.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$showSelectedMoveCooldown(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// Unlike the icon mixins, this gate does not require a selected move; that case is left to
		// CyclerOverlayStateService.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible()) {
			return;
		}
		// When the override does not apply, the original procedure still decides, except in one
		// case.
		if (!CyclerOverlayStateService.shouldOverrideSelectedMoveCooldownOverlay(entity)) {
			// This branch can only force true. If the entity is not a Player or the native move is
			// not blocked by the global cooldown, the original result stands.
			if (entity instanceof Player player && TechniqueCooldownService.isSelectedNativeMoveGlobalCooldownBlocked(player)) {
				cir.setReturnValue(true);
			}
			return;
		}
		// The override case returns the cycler's own cooldown state, which may be false and so
		// hide a block the original would show.
		cir.setReturnValue(CyclerOverlayStateService.isSelectedMoveCooldownOverlayActive(entity));
	}
}

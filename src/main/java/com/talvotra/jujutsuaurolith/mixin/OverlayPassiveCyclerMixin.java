/*
 * Makes the passive icon flag of OverlayPassiveProcedure report the cycler's selected move. This
 * applies only for the local client player while the overlay is visible and a move is selected.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.procedures.OverlayPassiveProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * El icono pasivo sigue el estado de la tecnica seleccionada en el cycler.
 */
@Mixin(value = OverlayPassiveProcedure.class, remap = false)
public class OverlayPassiveCyclerMixin {

	/**
	 * setReturnValue at HEAD cancels execute, and require = 1 makes Mixin fail when the target
	 * method is not found.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$useSelectedMovePassiveIcon(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// A null entity, another entity, a hidden overlay or no selection return early, so the
		// original passive check runs.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible() || !CyclerClientState.hasSelectedMove()) {
			return;
		}
		// The flag comes from CyclerClientState for the selected move, regardless of the entity's
		// own state.
		cir.setReturnValue(CyclerClientState.isSelectedMovePassiveIcon());
	}
}

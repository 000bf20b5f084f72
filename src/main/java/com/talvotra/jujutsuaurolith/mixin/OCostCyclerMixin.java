/*
 * Swaps the cost text from OCostProcedure for the cycler's selected move cost when the entity is
 * the local client player. This only happens while the cycler overlay is visible and a move is
 * selected.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.procedures.OCostProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = OCostProcedure.class, remap = false)
public class OCostCyclerMixin {

	/**
	 * Setting a return value at HEAD ends execute before its own body runs. require = 1 makes
	 * Mixin fail if no injection point for execute is found.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$useCyclerSelectedMoveCost(Entity entity, CallbackInfoReturnable<String> cir) {
		// A null entity, any entity other than Minecraft.m_91087_().f_91074_, a hidden overlay or
		// no selection all return early, so the original procedure builds the text.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible() || !CyclerClientState.hasSelectedMove()) {
			return;
		}
		// Keeps the translated "jujutsu.overlay.cost" label followed by ": " and puts the cycler's
		// display cost in place of the original value.
		cir.setReturnValue(Component.m_237115_("jujutsu.overlay.cost").getString() + ": " + CyclerClientState.getSelectedMoveDisplayCost());
	}
}

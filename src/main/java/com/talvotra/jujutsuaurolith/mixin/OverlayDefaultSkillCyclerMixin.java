/*
 * Makes the default-skill icon flag follow the cycler selection. For the local client player, with
 * the overlay visible and a move selected, OverlayDefaultSkillProcedure returns
 * CyclerClientState's flag.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.procedures.OverlayDefaultSkillProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Icono por defecto del jugador: sigue la seleccion del cycler.
 */
@Mixin(value = OverlayDefaultSkillProcedure.class, remap = false)
public class OverlayDefaultSkillCyclerMixin {

	/**
	 * setReturnValue at HEAD cancels execute, so the original procedure's own check never runs
	 * once the gate passes.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$useSelectedMoveDefaultIcon(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// Other entities, a null entity, a hidden overlay or an empty selection fall through to
		// the original logic.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible() || !CyclerClientState.hasSelectedMove()) {
			return;
		}
		// The returned flag comes from the selected move in CyclerClientState, not from the entity
		// passed in.
		cir.setReturnValue(CyclerClientState.isSelectedMoveDefaultIcon());
	}
}

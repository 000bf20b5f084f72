/*
 * Makes the domain-skill icon flag follow the cycler selection for the local client player while
 * the overlay is visible and a move is selected.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.procedures.OverlayDomainSkillProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets OverlayDomainSkillProcedure with remap = false, so the method name execute is used as
 * written.
 */
@Mixin(value = OverlayDomainSkillProcedure.class, remap = false)
public class OverlayDomainSkillCyclerMixin {

	/**
	 * A cancellable HEAD injection: once a value is set, the original execute does not run.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$useSelectedMoveDomainIcon(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// Any failed check leaves the procedure to compute its own flag.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible() || !CyclerClientState.hasSelectedMove()) {
			return;
		}
		// The value is read from CyclerClientState's selected move, not from the entity.
		cir.setReturnValue(CyclerClientState.isSelectedMoveDomainIcon());
	}
}

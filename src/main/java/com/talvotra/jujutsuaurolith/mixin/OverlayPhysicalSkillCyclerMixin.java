/*
 * Makes the physical-skill icon flag of OverlayPhysicalSkillProcedure follow the cycler selection
 * for the local client player. It uses the same gate as the cost and other icon mixins.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.procedures.OverlayPhysicalSkillProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Icono físico del overlay cuando el cycler tiene selección — igual criterio que OCost /
 * OverlayDomainSkill.
 */
@Mixin(value = OverlayPhysicalSkillProcedure.class, remap = false)
public class OverlayPhysicalSkillCyclerMixin {

	/**
	 * A cancellable HEAD injection, so once the gate passes the original execute body is skipped
	 * entirely.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$useSelectedMovePhysicalIcon(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// If the entity is null or not the client's f_91074_, or the overlay is hidden or nothing
		// is selected, the procedure computes its own flag.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible() || !CyclerClientState.hasSelectedMove()) {
			return;
		}
		// The result is CyclerClientState's physical flag for the selected move.
		cir.setReturnValue(CyclerClientState.isSelectedMovePhysicalIcon());
	}
}

/*
 * Makes the cursed-skill icon flag follow the cycler. For the local client player,
 * OverlayCursedSkillProcedure returns CyclerClientState's value for the selected move instead of
 * running its own logic.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.procedures.OverlayCursedSkillProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * El icono maldito sigue la tecnica seleccionada en el cycler.
 */
@Mixin(value = OverlayCursedSkillProcedure.class, remap = false)
public class OverlayCursedSkillCyclerMixin {

	/**
	 * This is a cancellable HEAD injection, so setReturnValue skips the whole original execute
	 * body. require = 1 makes Mixin fail when execute cannot be matched.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$useSelectedMoveCursedIcon(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// The same four-part gate as the other cycler icon mixins. Any failed check leaves the
		// original result untouched.
		if (entity == null || entity != Minecraft.m_91087_().f_91074_ || !CyclerClientState.isOverlayVisible() || !CyclerClientState.hasSelectedMove()) {
			return;
		}
		cir.setReturnValue(CyclerClientState.isSelectedMoveCursedIcon());
	}
}

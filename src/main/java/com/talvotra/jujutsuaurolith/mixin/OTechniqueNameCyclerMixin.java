/*
 * On the client, swaps the technique name from OTechniqueNameProcedure for the move picked in the
 * cycler overlay. This happens only for the local player, while the overlay is visible and a move
 * is selected. In every other case the original procedure supplies the name.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.procedures.OTechniqueNameProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = OTechniqueNameProcedure.class, remap = false)
public class OTechniqueNameCyclerMixin {

    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)Ljava/lang/String;", at = @At("HEAD"), cancellable = true)
    private static void aurolith$useCyclerSelectedMoveName(Entity entity, CallbackInfoReturnable<String> cir) {
        // The identity check against the client's own player lets other entities fall through to
        // the original name. It also covers the case where no local player exists.
        if (entity == null || entity != Minecraft.m_91087_().f_91074_) {
            return;
        }
        if (!CyclerClientState.isOverlayVisible() || !CyclerClientState.hasSelectedMove()) {
            return;
        }
        String selectedMoveName = CyclerClientState.getSelectedMoveDisplayName();
        // A null or blank display name is ignored, so the procedure's own name is never replaced
        // by an empty label.
        if (selectedMoveName == null || selectedMoveName.isBlank()) {
            return;
        }
        // Setting a return value from a HEAD injection cancels the original method, so its own
        // name lookup does not run.
        cir.setReturnValue(selectedMoveName);
    }
}

/*
 * Hides the core HUD overlay by cancelling OverlayDefaultOverlay's render handler for each
 * RenderGuiEvent.Pre while the cycler overlay is not visible.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.client.screens.OverlayDefaultOverlay;
import net.minecraftforge.client.event.RenderGuiEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render del overlay HUD core: se cancela cuando el overlay del cycler
 * no esta visible.
 */
@Mixin(value = OverlayDefaultOverlay.class, remap = false)
public class OverlayDefaultCyclerVisibilityMixin {

	@Inject(method = "eventHandler", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$hideCyclerOverlay(RenderGuiEvent.Pre event, CallbackInfo ci) {
		// There is no entity or selection check here. Visibility alone decides, and the icon and
		// cost mixins use the same flag to stop overriding when it is off.
		if (!CyclerClientState.isOverlayVisible()) {
			ci.cancel();
		}
	}
}

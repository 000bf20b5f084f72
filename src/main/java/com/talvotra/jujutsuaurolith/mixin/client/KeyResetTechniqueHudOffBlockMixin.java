/*
 * Cancels KeyMapping.setDown at its head for KEY_RESET_TECHNIQUE alone, and only while the cycler
 * overlay is hidden, so that key's down state is not updated. Every other mapping, and this one
 * while the overlay is shown, runs setDown normally.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyMapping.class, remap = false)
public class KeyResetTechniqueHudOffBlockMixin {

    @Inject(
            method = {"setDown", "m_7249_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void aurolith$blockResetWhenHudOff(boolean isDown, CallbackInfo ci) {
        // The identity check comes first, so the && short-circuits and other mappings never query
        // CyclerClientState.
        if ((Object) this == JujutsucraftModKeyMappings.KEY_RESET_TECHNIQUE && !CyclerClientState.isOverlayVisible()) {
            ci.cancel();
        }
    }
}

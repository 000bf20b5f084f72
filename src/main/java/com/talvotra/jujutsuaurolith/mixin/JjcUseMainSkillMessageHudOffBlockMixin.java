/*
 * Drops a use-main-skill key message before the native pressAction runs when the sender is a
 * ServerPlayer whose cycler overlay CyclerCustomizationService reports as hidden. Any other Player
 * passes through unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;

import net.mcreator.jujutsucraft.network.KeyUseMainSkillMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyUseMainSkillMessage.class, remap = false)
public class JjcUseMainSkillMessageHudOffBlockMixin {

    @Inject(method = "pressAction", at = @At("HEAD"), cancellable = true, require = 0)
    private static void aurolith$blockUseMainMessageWhenHudOff(Player entity, int type, int pressedms, CallbackInfo ci) {
        // Neither type nor pressedms is checked, so every message from such a player is dropped
        // while the overlay is hidden.
        if (entity instanceof ServerPlayer player && !CyclerCustomizationService.isOverlayVisible(player)) {
            ci.cancel();
        }
    }
}

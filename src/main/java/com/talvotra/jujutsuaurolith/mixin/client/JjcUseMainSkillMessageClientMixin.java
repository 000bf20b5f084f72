/*
 * Mixin that runs before the main-skill key message's pressAction and can stop it, tying that key
 * to the cycler overlay visibility held in CyclerClientState.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.mcreator.jujutsucraft.network.KeyUseMainSkillMessage;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the main-technique key message on the client while the cycler overlay is hidden.
 */
@Mixin(value = KeyUseMainSkillMessage.class, remap = false)
public class JjcUseMainSkillMessageClientMixin {

    /**
     * HEAD with cancellable lets ci.cancel() skip the whole pressAction body; require = 0 lets
     * loading continue if the target method is not found, leaving the key unaffected.
     */
    @Inject(method = "pressAction", at = @At("HEAD"), cancellable = true, require = 0)
    private static void aurolith$blockUseMainMessageWhenHudOff(
            Player entity, int type, int pressedms, CallbackInfo ci) {
        // The null check guards the chained calls, and the client-side level check leaves
        // server-side calls of pressAction untouched.
        if (entity != null && entity.m_9236_().m_5776_() && !CyclerClientState.isOverlayVisible()) {
            ci.cancel();
        }
    }
}

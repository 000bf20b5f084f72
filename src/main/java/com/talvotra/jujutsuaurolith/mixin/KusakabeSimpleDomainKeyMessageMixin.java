/*
 * Gives KusakabeSimpleDomainService the first chance at each simple-domain key press, before the
 * mod's own handler runs. Only type-0 presses from a non-null player are passed on, along with the
 * player's level and position. If the service reports that it handled the press, the original
 * handler is cancelled; otherwise it runs unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainService;

import net.mcreator.jujutsucraft.network.KeySimpleDomainMessage;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeySimpleDomainMessage.class, remap = false, priority = 950)
public class KusakabeSimpleDomainKeyMessageMixin {

    /**
     * With require = 0, a missing target method does not stop loading; the hook then simply never
     * runs.
     */
    @Inject(method = "pressAction(Lnet/minecraft/world/entity/player/Player;II)V", at = @At("HEAD"), cancellable = true, require = 0)
    private static void aurolith$dispatchSharedSimpleDomainAlt(
            Player player,
            int type,
            int pressedMs,
            CallbackInfo ci
    ) {
        if (player == null || type != 0) {
            return;
        }
        if (KusakabeSimpleDomainService.tryHandleSharedSimpleDomainPress(
                player.m_9236_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player
        )) {
            // Cancelling at HEAD skips the whole original press handler, so the key is not handled
            // twice.
            ci.cancel();
        }
    }
}

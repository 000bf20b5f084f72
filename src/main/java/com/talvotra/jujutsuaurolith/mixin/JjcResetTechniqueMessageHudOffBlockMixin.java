package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;

import net.mcreator.jujutsucraft.network.KeyResetTechniqueMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyResetTechniqueMessage.class, remap = false)
public class JjcResetTechniqueMessageHudOffBlockMixin {

    /**
     * On the server, a reset-technique message from a player whose cycler overlay is hidden is
     * dropped before the native handler runs, and a press (type 0) the cycler's reset handles
     * replaces the native reset. Any other entity passes through unchanged.
     */
    @Inject(method = "pressAction", at = @At("HEAD"), cancellable = true, require = 0)
    private static void aurolith$blockResetMessageWhenHudOff(Player entity, int type, int pressedms, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && (!CyclerCustomizationService.isOverlayVisible(player)
                || type == 0 && CyclerCustomizationService.handleResetSelection(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player))) {
            ci.cancel();
        }
    }
}

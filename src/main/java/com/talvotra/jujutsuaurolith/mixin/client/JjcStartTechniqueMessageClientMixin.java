/*
 * Intercepts KeyStartTechniqueMessage.pressAction and routes start-technique presses to the
 * cycler. When the cycler overlay is hidden, the press is dropped. When a move is selected, type 0
 * presses it and any other type releases it through CyclerClientHotkeyBridge.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.cycler.CyclerClientHotkeyBridge;

import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyStartTechniqueMessage.class, remap = false)
public class JjcStartTechniqueMessageClientMixin {

    @Inject(
            method = "pressAction",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$blockSelectedTechniqueMessageWhenHudOff(Player entity, int type, int pressedms, CallbackInfo ci) {
        // If the entity is null or m_5776_ on its level is false, the hook leaves the call alone
        // and the original action runs.
        if (entity == null || !entity.m_9236_().m_5776_()) {
            return;
        }

        // A hidden overlay cancels outright, so the original start action never runs.
        if (!CyclerClientState.isOverlayVisible()) {
            ci.cancel();
            return;
        }

        String selectedMoveId = CyclerClientState.getSelectedMoveId();
        // A blank selection falls through to the original pressAction.
        if (selectedMoveId.isBlank()) {
            return;
        }

        if (type == 0) {
            CyclerClientHotkeyBridge.pressMove(entity, selectedMoveId, -1000);
        } else {
            CyclerClientHotkeyBridge.releaseMove(entity, selectedMoveId, -1000);
        }
        // Cancelled after forwarding, so the press is handled once, by the cycler only.
        ci.cancel();
    }
}

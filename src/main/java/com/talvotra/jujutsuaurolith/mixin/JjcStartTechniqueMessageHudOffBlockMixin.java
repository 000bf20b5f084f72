/*
 * The three blocking conditions are checked in order and the first match cancels. A press reaches
 * native handling only when there is no current cycler move, the cooldown tag is empty and the
 * overlay is visible.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;

import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the native start-technique press (type 0) on the server when a cycler move is
 * selected, when separate move cooldowns are stored, or when the cycler overlay is hidden.
 */
@Mixin(value = KeyStartTechniqueMessage.class, remap = false)
public class JjcStartTechniqueMessageHudOffBlockMixin {

    @Inject(method = "pressAction", at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$blockDuplicateNativePress(Player pPlayer, int pType, int pPressedms, CallbackInfo ci) {
        // Client-side players and every press type other than 0 are left to the native handler.
        if (!(pPlayer instanceof ServerPlayer sp) || pType != 0) return;

        String peekId = CyclerMoveService.getCurrentMoveId(sp);
        // A null or blank move id means no cycler move is selected.
        boolean separateOn = peekId != null && !peekId.isBlank();
        if (separateOn) {
            ci.cancel();
            return;
        }

        CompoundTag root = sp.getPersistentData().m_128469_("jujutsucraft_aurelionite:separate_move_cooldowns");
        // Any non-empty cooldown compound is enough to cancel, whatever its entries are.
        if (!root.m_128456_()) {
            ci.cancel();
            return;
        }

        if (!CyclerCustomizationService.isOverlayVisible(sp)) {
            ci.cancel();
        }
    }
}

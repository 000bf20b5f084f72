/*
 * Guards the native start-technique key for server players and cancels it in a fixed order. It
 * blocks while a domain build window is open or a Mahito body-form activation is pending, and both
 * of those send a "don't use" message. It blocks silently when the guard or Hakari door state
 * forbids it. Last, it blocks when the cycler's current move belongs to the addon. Non-players,
 * and players who pass every check, fall through to the original procedure. The first matching
 * check wins, so the checks that send a message take priority over the silent ones.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.domain.DomainBuildWindowService;
import com.talvotra.jujutsuaurolith.guard.GuardStateService;
import com.talvotra.jujutsuaurolith.hakari.HakariDoorCounterService;
import com.talvotra.jujutsuaurolith.mahito.MahitoBodyFormService;

import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyStartTechniqueOnKeyPressedProcedure.class, remap = false)
public class KeyStartTechniqueCustomMoveMixin {

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true)
    private static void aurolith$routeBaseKeyLikeMoveHotkey(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) {
            if (DomainBuildWindowService.isBuildWindowOpen(player)) {
                TechniqueCooldownService.sendDontUseMessage(player);
                ci.cancel();
                return;
            }
            if (MahitoBodyFormService.isActivationPending(player)) {
                TechniqueCooldownService.sendDontUseMessage(player);
                ci.cancel();
                return;
            }
            // Either condition cancels without sending a message.
            if (GuardStateService.shouldBlockAttackStart(entity) || HakariDoorCounterService.isImmobile(player)) {
                ci.cancel();
                return;
            }
            // When shouldBypass reports true, the native procedure runs even for an addon-owned
            // move.
            if (!CyclerMoveService.shouldBypass() && isAddonOwnedCurrentMove(player)) {
                ci.cancel();
            }
        }
    }

    /**
     * A move is addon-owned when its id exists and lacks the "native:" prefix. For example,
     * "native:x" gives false, "kusakabe:x" gives true, and a null id gives false, so an empty slot
     * keeps native behaviour.
     */
    private static boolean isAddonOwnedCurrentMove(ServerPlayer player) {
        int techniqueId = CyclerDisplayService.getCurrentTechniqueId(player);
        String moveId = CyclerNbtData.getCurrentMoveId(player, techniqueId);
        return moveId != null && !moveId.startsWith("native:");
    }
}

/*
 * Decides at the head of the main-skill key procedure whether JJC's own main-skill start may run.
 * Four checks are tried in order, and the first one that applies cancels the original. The copy
 * modifier flag and the guard block both swallow the press outright. The two cycler handlers each
 * return true only when they have performed the press themselves. If no check applies, the
 * original procedure runs as usual.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.guard.GuardStateService;

import net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyUseMainSkillOnKeyPressedProcedure.class, remap = false)
public class KeyUseMainSkillCyclerMixin {

    /**
     * The full descriptor pins the execute overload that takes LevelAccessor, three doubles and
     * Entity and returns void.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true)
    private static void aurolith$useConfiguredMainMove(LevelAccessor world, double x, double y, double z,
                                                       Entity entity, CallbackInfo ci) {
        // While copyModifierDown is set, the press is dropped before the guard or any cycler
        // handler is consulted.
        if (JujutsuAurolithMod.copyModifierDown) {
            ci.cancel();
            return;
        }
        if (GuardStateService.shouldBlockAttackStart(entity)) {
            ci.cancel();
            return;
        }
        // A configured custom main skill takes precedence, and the cycler's current start is only
        // tried when this returns false.
        if (CyclerCustomizationService.handleCustomMainSkill(world, x, y, z, entity)) {
            ci.cancel();
            return;
        }
        if (CyclerCustomizationService.handleCyclerCurrentStart(world, x, y, z, entity)) {
            ci.cancel();
        }
    }
}

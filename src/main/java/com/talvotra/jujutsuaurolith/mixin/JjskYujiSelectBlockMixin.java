/*
 * Gates Yuji selection on the jjsk_modulo_yuji gamerule: with it off, the selection procedure
 * returns false before its body runs.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucrafts.procedures.ItadoriProcedure;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that forces ItadoriProcedure.execute to return false at HEAD
 * when the jjsk_modulo_yuji gamerule is OFF.
 *
 * DEFAULT PATH: With jjsk_modulo_yuji ON, original procedure runs unchanged.
 */
@Mixin(value = ItadoriProcedure.class, remap = false)
public class JjskYujiSelectBlockMixin {

    /**
     * The explicit descriptor pins the overload taking a LevelAccessor, a Player and an int and
     * returning boolean.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/player/Player;I)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$blockYujiSelect(LevelAccessor levelAccessor,
                               net.minecraft.world.entity.player.Player entity,
                               int select,
                               CallbackInfoReturnable<Boolean> cir) {
        // An accessor that is not a full Level cannot be queried for the gamerule, so the native
        // procedure runs unchanged in that case.
        if (!(levelAccessor instanceof Level level)) return;
        if (AurolithGameRules.jjskModuloYuji(level)) return;
        // Setting the return value cancels execute, so none of its side effects happen and callers
        // see false.
        cir.setReturnValue(false);
    }
}

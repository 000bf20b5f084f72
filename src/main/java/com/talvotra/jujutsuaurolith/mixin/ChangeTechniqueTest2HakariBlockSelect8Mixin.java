/*
 * Cancels ChangeTechniqueTest2Procedure.execute at its head in one case only and forces its
 * boolean result. Every other call runs the procedure unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTest2Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 기술 29 사용 중 잭팟 효과가 있으면 select 8 을 막는다.
 * HEAD에서 반환값을 지정하므로 원본 execute()는 실행되지 않는다.
 */
@Mixin(value = ChangeTechniqueTest2Procedure.class, remap = false)
public class ChangeTechniqueTest2HakariBlockSelect8Mixin {

    @Inject(
        method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;DD)Z",
        at = @At("HEAD"), cancellable = true,
        require = 1
    )
    private static void aurolith$blockHakariSelect8DuringJackpot(LevelAccessor world, double x, double y, double z,
                                                                  Entity entity, double playerCT, double playerSelect,
                                                                  CallbackInfoReturnable<Boolean> cir) {
        // All conditions must hold: CT 29, select 8, a living entity and the jackpot effect.
        // Entities that are not living never match.
        if (playerCT == 29 && playerSelect == 8
                && entity instanceof LivingEntity living
                && living.m_21023_(JujutsucraftModMobEffects.JACKPOT.get())) {
            // In every other case nothing is set, so execute runs and returns its own value.
            cir.setReturnValue(true);
        }
    }
}

/*
 * Forces JJC's ChangeTechniqueTestProcedure to return true at entry when the rounded technique
 * argument is 5 and the rounded select is 5, 6 or 7, which skips the native test. Every other pair
 * runs the native code unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChangeTechniqueTestProcedure.class, remap = false)
public class NativeCopySkillBlockMixin {

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;DD)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$blockNativeCopySkills(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect, CallbackInfoReturnable<Boolean> cir) {
        // Rounding means 4.5 counts as technique 5 and select 7.4 counts as 7, while 7.5 rounds to
        // 8 and is not forced.
        if (Math.round(playerCT) == 5.0D) {
            int select = (int) Math.round(playerSelect);
            if (select == 5 || select == 6 || select == 7) {
                cir.setReturnValue(true);
            }
        }
    }
}

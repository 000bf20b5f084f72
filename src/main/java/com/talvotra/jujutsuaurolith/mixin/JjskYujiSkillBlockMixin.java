/*
 * Blocks Itadori skill use when the jjsk_modulo_yuji gamerule is off, mirroring the selection
 * block: the skill procedure reports false and its body is skipped.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucrafts.procedures.ItadoriSkillProcedure;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that forces ItadoriSkillProcedure.execute to return false at HEAD
 * when the jjsk_modulo_yuji gamerule is OFF.
 *
 * DEFAULT PATH: With jjsk_modulo_yuji ON, original procedure runs unchanged.
 */
@Mixin(value = ItadoriSkillProcedure.class, remap = false)
public class JjskYujiSkillBlockMixin {

    /**
     * The descriptor targets the overload taking a position, the user and a skill number; require
     * = 1 makes the mixin fail to apply if that method is absent.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/LivingEntity;I)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$blockYujiSkill(LevelAccessor levelAccessor,
                                 double x, double y, double z,
                                 LivingEntity entity, int number,
                                 CallbackInfoReturnable<Boolean> cir) {
        // A non-Level accessor leaves the gamerule unread, so the skill proceeds natively.
        if (!(levelAccessor instanceof Level level)) return;
        if (AurolithGameRules.jjskModuloYuji(level)) return;
        // The skill number and the position are ignored, so every skill is refused while the
        // gamerule is off.
        cir.setReturnValue(false);
    }
}

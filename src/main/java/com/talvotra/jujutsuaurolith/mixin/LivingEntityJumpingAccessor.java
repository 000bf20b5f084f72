/*
 * Exposes LivingEntity's jumping field through a generated getter, so add-on code can read it
 * without reflection.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityJumpingAccessor {

    @Accessor("jumping")
    boolean aurolith$isJumping();
}

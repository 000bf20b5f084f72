/*
 * Lets other code overwrite the remaining duration of an existing effect instance in place,
 * through a Mixin-generated field accessor.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for the duration of a MobEffectInstance.
 */
@Mixin(MobEffectInstance.class)
public interface MobEffectInstanceAccessor {

    @Accessor("duration")
    void aurolith$setDuration(int duration);
}

package com.talvotra.jujutsuaurolith.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks removeAllEffects() so that clearing a player's effects also wipes the add-on's
 * separate and shared move cooldown NBT keys.
 */
@Mixin(LivingEntity.class)
public class LivingEntityRemoveAllEffectsMixin {

    /**
     * Runs at TAIL after the effects are cleared, whatever removeAllEffects returned. Non-player
     * persistent data is left untouched.
     */
    @Inject(method = "removeAllEffects", at = @At("TAIL"))
    private void aurolith$clearCooldownsOnEffectClear(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity entity = (LivingEntity)(Object)this;
        if (!(entity instanceof Player)) return;
        entity.getPersistentData().m_128473_("jujutsucraft_aurelionite:separate_move_cooldowns");
        entity.getPersistentData().m_128473_("jujutsucraft_aurelionite:shared_move_cooldowns");
    }
}

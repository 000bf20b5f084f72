/*
 * Forces every entity's isNoGravity to true when the gravity capability reports no gravity, or
 * when the entity is a player with Kaori self anti-gravity active; otherwise the original method
 * decides.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityCapabilityNoGravityMixin {
    /**
     * Setting a return value at HEAD cancels the original method. When neither condition holds,
     * the vanilla field-based result is used.
     */
    @Inject(method = "isNoGravity", at = @At("HEAD"), cancellable = true)
    private void aurolith$capabilityNoGravity(CallbackInfoReturnable<Boolean> cir) {
        Entity entity = (Entity) (Object) this;
        if (GravityCapabilityProvider.isNoGravity(entity)
                || entity instanceof Player player && KaoriSkillService.isSelfAntiGravityActive(player)) {
            cir.setReturnValue(true);
        }
    }
}

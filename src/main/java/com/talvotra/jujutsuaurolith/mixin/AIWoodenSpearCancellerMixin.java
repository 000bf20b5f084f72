/*
 * Stops the entity's AI procedure from running while the entity's owner has the domain expansion
 * effect and the alternate sure-hit game rule is on in the owner's level. The owner is found from
 * the OWNER_UUID string in the entity's persistent data and is looked up in the server level. In
 * all other cases the procedure runs unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIWoodenSpearProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AIWoodenSpearProcedure.class, remap = false)
public class AIWoodenSpearCancellerMixin {

    // Skips the AI while its owner has a domain expansion active under the alternate sure-hit rule.
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void aurolith$cancelAIDomainTracking(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        // With no owner tag, or on a level that is not a server level, the AI runs as usual.
        if (ownerUuid.isEmpty() || !(world instanceof ServerLevel sl)) return;
        try {
            // Only this server level is searched, so an owner not loaded here falls through to the
            // normal AI.
            Entity owner = sl.m_8791_(UUID.fromString(ownerUuid));
            if (owner instanceof LivingEntity li
                    && li.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    && AurolithGameRules.alternateSureHit(li.m_9236_())) {
                ci.cancel();
            }
        } catch (IllegalArgumentException ignored) {}
    }
}

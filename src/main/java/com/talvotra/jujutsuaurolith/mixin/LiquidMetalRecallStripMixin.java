/*
 * Wraps the liquid metal technique procedure so that the caster's linked liquid metal entity
 * carries the "aurolith:killable" flag while the procedure runs. The head injector finds that
 * entity through the id stored under LIQUID_METAL_UUID. It sets the flag only when it was unset
 * and records that in a shared local. The tail injector clears the flag only when the head set it
 * and the entity passes m_6084_. The shared LocalRef links the two injections of one call, so a
 * flag that was already true is left as found.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.mcreator.jujutsucraft.entity.LiquidMetalEntity;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueLiquidMetalProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TechniqueLiquidMetalProcedure.class, remap = false)
public class LiquidMetalRecallStripMixin {

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"))
    private static void aurolith$recallStripHead(LevelAccessor world, Entity entity, CallbackInfo ci,
            @Share("aurolith:recallStripped") LocalRef<Boolean> stripped) {
        if (!(entity instanceof LivingEntity living)) return;
        String uuid = living.getPersistentData().m_128461_("LIQUID_METAL_UUID");
        // A blank stored id means there is no linked entity to look up.
        if (uuid.isBlank()) return;
        Entity le;
        // A lookup that throws is treated as no entity, and the flag is left alone.
        try {
            le = GetEntityFromUUIDProcedure.execute(world, uuid);
        } catch (Exception ignored) {
            return;
        }
        // The stripped marker is set only when this call flips the flag, so an entity flagged
        // earlier keeps its flag after the procedure.
        if (le instanceof LiquidMetalEntity lme && !lme.getPersistentData().m_128471_("aurolith:killable")) {
            lme.getPersistentData().m_128379_("aurolith:killable", true);
            stripped.set(Boolean.TRUE);
        }
    }

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("TAIL"))
    private static void aurolith$recallStripTail(LevelAccessor world, Entity entity, CallbackInfo ci,
            @Share("aurolith:recallStripped") LocalRef<Boolean> stripped) {
        // The shared value is compared by identity with Boolean.TRUE. It stays unset when the head
        // did not flip the flag, and then the tail does nothing.
        if (stripped.get() != Boolean.TRUE) return;
        if (!(entity instanceof LivingEntity living)) return;
        String uuid = living.getPersistentData().m_128461_("LIQUID_METAL_UUID");
        if (uuid.isBlank()) return;
        Entity le;
        try {
            le = GetEntityFromUUIDProcedure.execute(world, uuid);
        } catch (Exception ignored) {
            return;
        }
        // The flag is cleared only when the entity passes m_6084_. Otherwise it stays set.
        if (le instanceof LiquidMetalEntity lme && lme.m_6084_()) {
            lme.getPersistentData().m_128379_("aurolith:killable", false);
        }
    }
}

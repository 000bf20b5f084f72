/*
 * Intercepts both overloads of Test1Procedure.execute before their bodies run and sends them into
 * one shared check that can cancel the procedure. The check acts only when the source is a
 * ServerPlayer that GetoCaptureHandler.isGeto accepts and the target is a non-player entity
 * flagged CursedSpirit with a "select" value of zero. In that case it passes the entity's name
 * string and GetoSpiritQuery id to GetoCaptureHandler.canCapture, and a refusal cancels the
 * procedure.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoCaptureHandler;
import com.talvotra.jujutsuaurolith.geto.GetoSpiritQuery;

import net.mcreator.jujutsucraft.procedures.Test1Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Test1Procedure.class, remap = false)
public class Test1CaptureMixin {

    /**
     * This matches the overload that takes a Forge Event first, and cancellable is needed for
     * ci.cancel to skip the body.
     */
    @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private static void aurolith$checkCapPrivate(Event event, LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity, CallbackInfo ci) {
        aurolith$checkCap(world, entity, sourceentity, ci);
    }

    /**
     * This matches the overload without the Event, so the check runs whichever overload is called.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private static void aurolith$checkCapPublic(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity, CallbackInfo ci) {
        aurolith$checkCap(world, entity, sourceentity, ci);
    }

    /**
     * Each early return leaves the original procedure to run unchanged, so only the final refusal
     * blocks it.
     */
    private static void aurolith$checkCap(LevelAccessor world, Entity entity, Entity sourceentity, CallbackInfo ci) {
        if (entity == null || sourceentity == null || world.m_5776_()) return;
        if (!(sourceentity instanceof ServerPlayer player)) return;

        if (!GetoCaptureHandler.isGeto(player)) return;
        if (!entity.m_6084_()) return;
        if (entity instanceof Player) return;
        if (!entity.getPersistentData().m_128471_("CursedSpirit")) return;
        // Spirits with a nonzero "select" value pass through without a capture check.
        if (entity.getPersistentData().m_128459_("select") != 0) return;

        String name = entity.m_7755_().getString();
        String entityId = GetoSpiritQuery.getEntityId((LivingEntity) entity);
        // Approval falls through, so the procedure's own capture logic runs afterwards.
        if (!GetoCaptureHandler.canCapture(player, name, entityId)) {
            ci.cancel();
        }
    }
}

/*
 * Intercepts the guard-success check inside the ranged attack procedure. The guard result still
 * decides the outcome, while a successful guard also records the attacker's damage and triggers a
 * stun.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.guard.GuardHealthService;
import com.talvotra.jujutsuaurolith.guard.PerfectGuardStunService;

import net.mcreator.jujutsucraft.procedures.LogicGuardSuccessProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Wraps the guard check in jjc's RangeAttackProcedure. The original
 * LogicGuardSuccessProcedure result is kept; when the hit is guarded, the
 * attacker's "Damage" value is stored in GuardHealthService and the perfect
 * guard stun is applied.
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class RangeAttackGuardHealthMixin {

    /**
     * The redirect's parameters are the two arguments of the original call followed by the
     * enclosing execute method's parameters. With require = 1, loading fails if this call site is
     * not found.
     */
    @Redirect(
        method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/mcreator/jujutsucraft/procedures/LogicGuardSuccessProcedure;execute(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z"
        ),
        require = 1
    )
    private static boolean aurolith$captureRangeGuardDamage(Entity guardedEntity,
            Entity guardSourceEntity, LevelAccessor world, double x, double y, double z,
            Entity entity) {
        // Calling the real procedure keeps its result, including any override applied by
        // LogicGuardSuccessProcedureMixin in Mahoraga mode.
        boolean guarded =
            LogicGuardSuccessProcedure.execute(guardedEntity,
                guardSourceEntity);
        if (guarded) {
            double amount =
                guardSourceEntity.getPersistentData().m_128459_("Damage");
            GuardHealthService.storeGuardedHitDamage(guardedEntity, amount);
            // The stun takes the attacker first and the guarding entity second, and runs only
            // after the damage is stored.
            PerfectGuardStunService.applyPerfectGuardStun(guardSourceEntity, guardedEntity);
        }
        return guarded;
    }
}

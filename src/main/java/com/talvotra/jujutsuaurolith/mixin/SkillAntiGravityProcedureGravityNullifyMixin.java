/*
 * Replaces two calls inside SkillAntiGravityProcedure.execute: the area-damage call does nothing,
 * and the knockback call instead floats nearby attackable living entities through
 * KaoriLapseAntigravityService. Both redirects use require = 1, so Mixin reports an error if its
 * target call is not found. The float path runs only on the server and sizes its search from the
 * caster's persistent "Range" value.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.kaori.KaoriLapseAntigravityService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SkillAntiGravityProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the anti-gravity impact's damage and knockback with the shared antigravity float helper.
 */
@Mixin(value = SkillAntiGravityProcedure.class, remap = false)
public class SkillAntiGravityProcedureGravityNullifyMixin {
    /**
     * The parameters match RangeAttackProcedure.execute, so the rest of execute still runs while
     * its damage step is dropped.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/mcreator/jujutsucraft/procedures/RangeAttackProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"),
            require = 1)
    private static void aurolith$suppressLapseDamage(LevelAccessor world, double x, double y, double z, Entity caster) {
        // Intentionally suppress the impact damage.
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/mcreator/jujutsucraft/procedures/KnockbackProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"),
            require = 1)
    private static void aurolith$floatInsteadOfLaunch(LevelAccessor world, double x, double y, double z, Entity caster) {
        // Client levels are skipped, so floating happens once, server-side.
        if (world == null || caster == null || world.m_5776_()) {
            return;
        }

        // Half of the caster's Range around the impact point, floated via the shared antigravity helper.
        double range = caster.getPersistentData().m_128459_("Range") / 2.0;
        // A missing or zero Range reads as 0.0 and floats nothing.
        if (range <= 0.0) {
            return;
        }

        Vec3 center = new Vec3(x, y, z);
        // A zero-size box inflated by range on every side, so Range 10 gives a 10-block cube
        // around the impact point.
        AABB box = new AABB(center, center).m_82400_(range);
        for (Entity target : world.m_6249_(caster, box, e -> true)) {
            // Entities holding the Infinity effect are left untouched.
            if (target == caster || !(target instanceof LivingEntity living)
                    || living.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) {
                continue;
            }
            // Only targets the caster is allowed to attack.
            if (LogicAttackProcedure.execute(world, caster, target)) {
                KaoriLapseAntigravityService.floatEntity(caster, target);
            }
        }
    }
}

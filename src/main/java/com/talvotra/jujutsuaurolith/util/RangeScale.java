package com.talvotra.jujutsuaurolith.util;

import com.talvotra.jujutsuaurolith.cooldown.PlayerMovementTracker;

import net.mcreator.jujutsucraft.procedures.GetReachProcedure;
import net.mcreator.jujutsucraft.procedures.GetWeaponSizeProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared scaling factors for technique range, based on entity size, weapon size, reach and
 * the movement delta recorded by {@link PlayerMovementTracker}.
 */
public class RangeScale {

    public static final double PUNCH_SCALE = 0.615D;

    public static final double SWORD_SCALE = 0.818D;

    public static final double MOTION_SCALE = 2.0D;

    public static final double MOTION_POSITION_FACTOR = 0.5D;

    public static final double SLASH_MAX_FACTOR = 6.5D;

    public static final double SLASH_OFFSET = 3.4D;

    private RangeScale() {
    }

    /** Technique reach multiplier: size² * sqrt(weapon size * reach). */
    public static double reachRange(Entity entity) {
        double size = ReturnEntitySizeProcedure.execute(entity);
        double weapon = GetWeaponSizeProcedure.execute(entity);
        double techReach = GetReachProcedure.execute(entity);
        // Example: size 2, weapon 1 and reach 4 give 2 * 2 * sqrt(4) = 8. A negative weapon *
        // reach product yields NaN.
        return size * size * Math.sqrt(weapon * techReach);
    }

    /** Length of the tracked movement delta times {@link #MOTION_SCALE}. */
    public static double movementBoost(Entity entity) {
        Vec3 delta = PlayerMovementTracker.getDelta(entity);
        // Example: a delta of (3, 0, 4) has length 5, which gives a boost of 10.
        return Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82480_ * delta.f_82480_ + delta.f_82481_ * delta.f_82481_)
                * MOTION_SCALE;
    }

    /** The tracked movement delta as a position offset. */
    public static Vec3 movementShift(Entity entity) {
        Vec3 delta = PlayerMovementTracker.getDelta(entity);
        // With n at 1 the shift equals the tracked delta, returned as a new Vec3.
        double n = 1.0D;
        return new Vec3(n * delta.f_82479_, n * delta.f_82480_, n * delta.f_82481_);
    }
}

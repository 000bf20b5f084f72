package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.AITrueSphere1Procedure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends True Sphere's movement to a stored target position.
 *
 * After AITrueSphere1Procedure runs, if cnt2 just crossed into active range (prev_cnt2 < 1,
 * cnt2 >= 1) and a stored target position exists, x/y/z_pos are set to the stored location
 * and x/y/z_power to a unit vector pointing straight at it. The stored position is then
 * cleared.
 *
 * Y position is pulled upward if the stored Y is inside a solid block.
 *
 * {@code require = 0} so an injection mismatch degrades gracefully (no fix applied)
 * rather than crashing.
 */
@Mixin(value = AITrueSphere1Procedure.class, remap = false)
public class TrueSphereStoredTargetMixin {

    private static final String STORED_X_KEY = "aurolith:ts_stored_x";
    private static final String STORED_Y_KEY = "aurolith:ts_stored_y";
    private static final String STORED_Z_KEY = "aurolith:ts_stored_z";

    /**
     * This HEAD value and the TAIL check share one persistent key. TAIL compares it with cnt2
     * after the procedure has run.
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 0)
    private static void aurolith$savePrevCnt2(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // There is no liveness check here, so the previous cnt2 is recorded even on calls that
        // TAIL skips.
        if (entity == null) return;
        // Record cnt2 before procedure runs so TAIL can detect the 0→1 transition
        entity.getPersistentData().m_128347_("aurolith:ts_store_prev_cnt2",
                entity.getPersistentData().m_128459_("cnt2"));
    }

    @Inject(method = "execute", at = @At("TAIL"), require = 0)
    private static void aurolith$applyStoredTarget(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || !entity.m_6084_() || entity.m_9236_().m_5776_()) return;

        // Only the X key marks whether a target is present; consuming the target resets X alone.
        double sx = entity.getPersistentData().m_128459_(STORED_X_KEY);
        // -9999 is the sentinel for a consumed target, and a sphere never given one has no key —
        // skip both
        if (!entity.getPersistentData().m_128441_(STORED_X_KEY) || sx < -9000) return;

        double sy = entity.getPersistentData().m_128459_(STORED_Y_KEY);
        double sz = entity.getPersistentData().m_128459_(STORED_Z_KEY);

        // Only act on the exact frame cnt2 transitions from <1 to ≥1
        double prevCnt2 = entity.getPersistentData().m_128459_("aurolith:ts_store_prev_cnt2");
        double currCnt2 = entity.getPersistentData().m_128459_("cnt2");
        // Acts only on the single call where cnt2 goes from below 1 to at least 1. Otherwise the
        // stored target is kept for a later crossing.
        if (prevCnt2 >= 1.0 || currCnt2 < 1.0) return;

        // Y: if stored Y is inside a solid block, push it up to the first clear spot.
        sy = aurolith$findClearY(entity.m_9236_(), sx, sy, sz, entity.m_20206_());

        // Power points straight at the target at a fixed speed.
        Vec3 dir = new Vec3(sx - entity.m_20185_(), sy - entity.m_20186_(), sz - entity.m_20189_()).m_82541_();
        // The unit direction times 1.0 gives power length 1 whatever the distance to the target.
        final double HOMING_SPEED = 1.0;
        entity.getPersistentData().m_128347_("x_power", dir.f_82479_ * HOMING_SPEED);
        entity.getPersistentData().m_128347_("y_power", dir.f_82480_ * HOMING_SPEED);
        entity.getPersistentData().m_128347_("z_power", dir.f_82481_ * HOMING_SPEED);
        entity.getPersistentData().m_128347_("x_pos", sx);
        entity.getPersistentData().m_128347_("y_pos", sy);
        entity.getPersistentData().m_128347_("z_pos", sz);
        // Consume the stored target
        entity.getPersistentData().m_128347_(STORED_X_KEY, -9999.0);
    }

    /**
     * Scans upward from (tx, ty, tz) and returns the first Y where an entity with the given
     * bbHeight standing at that Y doesn't intersect any solid block in the 3x3 columns around
     * (tx, tz). Stops at the build height minus bbHeight.
     */
    private static double aurolith$findClearY(LevelAccessor world, double tx, double ty, double tz, double bbHeight) {
        double checkY = ty;
        int maxY = world.m_151558_();
        // Subtracts the floored height so the box stays under the build limit. For example, 320
        // and height 1.8 give a limit of 319.
        int limit = maxY - (int) Math.floor(bbHeight);
        outer:
        while (checkY < limit) {
            int yMin = (int) Math.floor(checkY);
            // Rows from floor(checkY) up to, but not including, ceil(checkY + height) are checked.
            // For example, 64.5 and height 1.8 check rows 64, 65 and 66.
            int yMax = (int) Math.ceil(checkY + bbHeight);
            // Check 3x3 footprint in XZ at this Y
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    int bx = (int) Math.floor(tx) + dx;
                    int bz = (int) Math.floor(tz) + dz;
                    for (int by = yMin; by < yMax; by++) {
                        BlockPos bp = new BlockPos(bx, by, bz);
                        BlockState bs = world.m_8055_(bp);
                        if (!bs.m_60795_() && bs.m_280296_()) {
                            // Steps by whole blocks, so the fractional part of the stored Y is
                            // kept.
                            checkY += 1.0;
                            continue outer;
                        }
                    }
                }
            return checkY;
        }
        // Returns the first Y at or above the limit even if it is not clear. A ty already at or
        // above the limit comes back unchanged.
        return checkY; // fallback: topped out
    }
}

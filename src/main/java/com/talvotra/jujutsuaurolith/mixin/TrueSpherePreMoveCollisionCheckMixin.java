package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.AITrueSphere1Procedure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevents True Sphere from moving its user into solid blocks.
 *
 * <p>This mixin injects at the HEAD of {@code AITrueSphere1Procedure.execute()}. When the
 * entity is close to its target position, a ray cast along the planned movement scales the
 * power vector down so the step ends just before the collision surface, and a halt is
 * scheduled for the next call.
 *
 * <p>{@code require = 0} so an injection mismatch degrades gracefully (no fix
 * applied) rather than crashing.
 */
@Mixin(value = AITrueSphere1Procedure.class, remap = false)
public class TrueSpherePreMoveCollisionCheckMixin {

    /** Distance to keep from the hit surface. */
    private static final double MARGIN = 0.1;

    /**
     * Runs before the procedure reads the power values, so a power vector scaled here takes effect
     * on this same call.
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 0)
    private static void aurolith$clampToBlockEdge(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || !entity.m_6084_() || entity.m_9236_().m_5776_()) return;

        // A halt was scheduled by the previous call: skip this one and clear it.
        int halt = entity.getPersistentData().m_128451_("aurolith:ts_halt");
        // The halt flag lasts exactly one call. It is cleared here and set again only after a
        // clamp, so a clamped step is always followed by one skipped call.
        if (halt > 0) {
            entity.getPersistentData().m_128405_("aurolith:ts_halt", 0);
            if (aurolith$isInSolidBlock(entity)) {
                // Setback: move the entity up one block so it doesn't stay embedded.
                entity.m_6034_(entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_());
            }
            return;
        }

        double cnt2 = entity.getPersistentData().m_128459_("cnt2");
        // Nothing is clamped until cnt2 reaches 1.
        if (cnt2 < 1) return;

        double xPower = entity.getPersistentData().m_128459_("x_power");
        double yPower = entity.getPersistentData().m_128459_("y_power");
        double zPower = entity.getPersistentData().m_128459_("z_power");
        double speed = Math.sqrt(xPower * xPower + yPower * yPower + zPower * zPower);
        if (speed < 0.001) return;

        double targetX = entity.getPersistentData().m_128459_("x_pos");
        double targetY = entity.getPersistentData().m_128459_("y_pos");
        double targetZ = entity.getPersistentData().m_128459_("z_pos");

        double distSq = entity.m_20275_(targetX, targetY, targetZ);
        // Only checks within 6 blocks of the target (36 is 6 squared). Farther out, the step is
        // left unchanged.
        if (distSq > 36) return;

        Vec3 eye = entity.m_20182_();
        double halfWidth = entity.m_20205_() * 0.5;
        // The ray covers twice the power length plus half the width plus the margin. For example,
        // speed 1.0 and width 0.6 give 2.0 + 0.3 + 0.1 = 2.4.
        double rayLen = speed * 2.0 + halfWidth + MARGIN;
        Vec3 dir = new Vec3(xPower / speed, yPower / speed, zPower / speed);
        Vec3 end = eye.m_82549_(dir.m_82490_(rayLen));

        ClipContext ctx = new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
        BlockHitResult hit = entity.m_9236_().m_45547_(ctx);

        if (hit.m_6662_() == HitResult.Type.MISS) return;

        Vec3 blockPos = hit.m_82450_();
        double dist = eye.m_82554_(blockPos);
        // The floor at MARGIN keeps the scale positive when the hit is nearer than half the width
        // plus the margin. For example, dist 0.3 and width 0.6 give 0.3 - 0.3 - 0.1 = -0.1, which
        // is raised to 0.1.
        double maxDist = Math.max(MARGIN, dist - halfWidth - MARGIN);
        if (maxDist >= speed * 2.0) return;

        // For example, speed 1.0, width 0.6 and a hit 1.4 away give maxDist 1.0 and scale 0.5, so
        // the power is halved.
        double scale = maxDist / (speed * 2.0);
        // Because maxDist is at least 0.1, the full stop needs a scale under 0.01, which only
        // happens at speeds above 5.
        if (scale < 0.01) {
            // Too close to the wall: stop completely.
            entity.getPersistentData().m_128347_("x_power", 0.0);
            entity.getPersistentData().m_128347_("y_power", 0.0);
            entity.getPersistentData().m_128347_("z_power", 0.0);
        } else {
            // Clamp: scale power vector so the lerp destination lands just outside the wall.
            entity.getPersistentData().m_128347_("x_power", xPower * scale);
            entity.getPersistentData().m_128347_("y_power", yPower * scale);
            entity.getPersistentData().m_128347_("z_power", zPower * scale);
        }

        // Set only on the two clamp paths, so the next call is skipped.
        entity.getPersistentData().m_128405_("aurolith:ts_halt", 1);
    }

    /**
     * Returns true if the entity's bounding box overlaps any solid block.
     */
    private static boolean aurolith$isInSolidBlock(Entity entity) {
        AABB bb = entity.m_20191_();
        int minX = (int) Math.floor(bb.f_82288_);
        int minY = (int) Math.floor(bb.f_82289_);
        int minZ = (int) Math.floor(bb.f_82290_);
        // Ceil minus one leaves out a block whose face the box only touches. For example, a top of
        // 65.0 makes 64 the highest row checked.
        int maxX = (int) Math.ceil(bb.f_82291_) - 1;
        int maxY = (int) Math.ceil(bb.f_82292_) - 1;
        int maxZ = (int) Math.ceil(bb.f_82293_) - 1;
        for (int bx = minX; bx <= maxX; bx++)
            for (int by = minY; by <= maxY; by++)
                for (int bz = minZ; bz <= maxZ; bz++) {
                    BlockPos bp = new BlockPos(bx, by, bz);
                    BlockState bs = entity.m_9236_().m_8055_(bp);
                    if (!bs.m_60795_() && bs.m_280296_()) return true;
                }
        return false;
    }
}

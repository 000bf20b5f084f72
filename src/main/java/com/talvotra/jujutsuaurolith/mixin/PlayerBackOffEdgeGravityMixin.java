package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.gravity.GravityMode;
import com.talvotra.jujutsuaurolith.gravity.GravityResolvedState;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces vanilla Player#maybeBackOffFromEdge with a gravity-frame-aware edge backup whenever
 * the player's gravity (directional gravity or an active self reversal) points anywhere but down.
 * The vanilla backup is reproduced inside the rotated frame, using gravity-relative "down" for
 * drop depth and grounded checks.
 */
@Mixin(Player.class)
public abstract class PlayerBackOffEdgeGravityMixin {

    @Shadow
    protected abstract boolean m_36343_();

    /**
     * Returns null when there is neither directional gravity nor an active self reversal with a
     * nonzero vector.
     */
    @Unique
    private static Direction gravityDir(Player player) {
        GravityResolvedState state = GravityCapabilityProvider.resolved(player);
        if (state.mode() == GravityMode.DIRECTIONAL) {
            return state.direction();
        }
        // Otherwise fall back to the self reversal direction, if any.
        if (KaoriSkillService.isReversalSelfActive(player)) {
            Vec3 dir = KaoriSkillService.getReversalDir(player);
            // A zero vector has no usable direction, so it is treated as no reversal.
            if (dir.m_82556_() > 0.0D) {
                return Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_);
            }
        }
        return null;
    }

    /**
     * require = 1 makes loading fail if the target is not found, instead of silently keeping
     * world-axis edge backup under sideways gravity.
     */
    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true, require = 1)
    private void aurolith$ledgeGuardInGravityFrame(Vec3 movement, MoverType moverType,
            CallbackInfoReturnable<Vec3> cir) {
        Player self = (Player) (Object) this;
        Direction g = gravityDir(self);
        if (g == null || g == Direction.DOWN) return; // DOWN/none: let vanilla handle

        // Flying players and movers other than SELF/PLAYER are untouched.
        if (self.m_150110_().f_35935_ || moverType != MoverType.SELF && moverType != MoverType.PLAYER) {
            // Returning the movement unchanged still cancels vanilla, which would otherwise back
            // off along the world axes.
            cir.setReturnValue(movement);
            return;
        }
        // Mirror vanilla's staying-on-surface gate.
        if (!m_36343_()) {
            cir.setReturnValue(movement);
            return;
        }

        // In the player frame, y points against gravity and x and z lie along the surface.
        Vec3 local = KaoriGravityRotationUtil.vecWorldToPlayer(movement, g);
        if (local.f_82480_ > 0.0D) { // moving against gravity: no horizontal drop to backup from
            cir.setReturnValue(movement);
            return;
        }
        // Mirror vanilla's grounded check in the gravity frame.
        if (!aurolith$isAboveGroundInFrame(self, g)) {
            cir.setReturnValue(movement);
            return;
        }

        double x = local.f_82479_;
        double z = local.f_82481_;
        double step = self.m_274421_();
        AABB box = self.m_20191_();
        // Shrink each horizontal component while the box moved `step` blocks "down" in the frame
        // would have no collision (i.e., there is nothing to support the player there).
        while (x != 0.0D && self.m_9236_()
                .m_45756_(self, box.m_82383_(KaoriGravityRotationUtil.vecPlayerToWorld(x, -step, 0.0D, g)))) {
            x = aurolith$shrink(x);
        }
        while (z != 0.0D && self.m_9236_()
                .m_45756_(self, box.m_82383_(KaoriGravityRotationUtil.vecPlayerToWorld(0.0D, -step, z, g)))) {
            z = aurolith$shrink(z);
        }
        // Each axis can be supported alone while the combined diagonal move overhangs the edge.
        while (x != 0.0D && z != 0.0D && self.m_9236_()
                .m_45756_(self, box.m_82383_(KaoriGravityRotationUtil.vecPlayerToWorld(x, -step, z, g)))) {
            x = aurolith$shrink(x);
            z = aurolith$shrink(z);
        }
        // Movement along the gravity axis passes through unchanged. Only x and z are trimmed.
        cir.setReturnValue(KaoriGravityRotationUtil.vecPlayerToWorld(x, local.f_82480_, z, g));
    }

    /** Grounded check in the gravity frame, mirroring vanilla's {@code isAboveGround}. */
    @Unique
    private static boolean aurolith$isAboveGroundInFrame(Player self, Direction g) {
        if (self.m_20096_()) return true;
        // Once f_19789_ reaches a full step height, the player counts as airborne.
        if (self.f_19789_ >= self.m_274421_()) return false;
        // The probe covers only the remaining distance. With f_19789_ at 0.2 and m_274421_ at 0.6,
        // it checks 0.4 down the gravity axis.
        var probe = KaoriGravityRotationUtil.vecPlayerToWorld(0.0D,
                self.f_19789_ - self.m_274421_(), 0.0D, g);
        return !self.m_9236_().m_45756_(self, self.m_20191_().m_82383_(probe));
    }

    @Unique
    private static double aurolith$shrink(double value) {
        // Moves the value 0.05 toward zero, so 0.12 becomes 0.07, then 0.02, then 0. Snapping
        // small values to zero guarantees the loops end.
        if (Math.abs(value) <= 0.05D) return 0.0D;
        return value > 0.0D ? value - 0.05D : value + 0.05D;
    }
}

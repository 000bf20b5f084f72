/*
 * Replaces the camera-position call in setup: the eye offset is built above the entity centre,
 * turned into the world frame of the player's gravity direction, pushed out of solid volumes and
 * then stored through m_90584_. In setRotation, right after the rotationYXZ call, the rotation
 * quaternion is premultiplied by a gravity frame quaternion, and the three basis vectors are
 * rebuilt from the result. Both paths read the same client-side reversal state through
 * isReversalActive and getReversalDir. They change nothing when reversal is off or the direction
 * has zero length, except that setup still runs the escape with DOWN and an unrotated offset.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.client.KaoriGravityVisualState;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Kaori gravity: rotate eye offset and look vectors with the same gravity frame as
 * {@link com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil}, and clamp the eye
 * out of solid blocks.
 */
@Mixin(Camera.class)
public abstract class CameraGravityMixin {

    /**
     * Passed unchanged as the last argument of gravityCameraEscape in aurolith$clampEyeOutOfSolid.
     */
    @Unique
    private static final double MAX_ESCAPE_STEPS = 2.0;
    /**
     * Used for all three sizes of the box built around each probe point in
     * aurolith$eyeVolumeClear.
     */
    @Unique
    private static final double EYE_CLEARANCE = 0.1;

    @Shadow @Final
    private Quaternionf f_90559_;
    @Shadow @Final
    private Vector3f f_90554_;
    @Shadow @Final
    private Vector3f f_90555_;
    @Shadow @Final
    private Vector3f f_90556_;

    @Shadow private net.minecraft.world.entity.Entity f_90551_;
    @Shadow private float f_90558_, f_90557_;
    @Shadow private float f_90562_, f_90563_;

    @Shadow protected void m_90584_(double x, double y, double z) {}

    // ── setup(): rotate eye offset, collide as one unit, store position ──────
    @Redirect(
        method = "setup",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V")
    )
    private void aurolith$rotateEyeOffset(Camera cam, double x, double y, double z,
            BlockGetter area, Entity entity, boolean thirdPerson, boolean inverseView, float delta) {
        // eyeY is taken from f_90563_ and f_90562_ by delta; this is the eye height that gets
        // rotated below.
        double eyeY = Mth.m_14179_(delta, f_90563_, f_90562_);
        // The centre is built from the entity's fields and getters by delta, and it is also passed
        // to the escape as its pivot.
        Vec3 center = new Vec3(
            Mth.m_14139_(delta, entity.f_19854_, entity.m_20185_()),
            Mth.m_14139_(delta, entity.f_19855_, entity.m_20186_()),
            Mth.m_14139_(delta, entity.f_19856_, entity.m_20189_())
        );

        // g is null for a non-player, for inactive reversal or for a zero-length direction.
        Direction g = aurolith$gravityDir(entity);
        // With no gravity the offset points straight along +Y, which is the unrotated eye height;
        // otherwise the same 0, eyeY, 0 vector goes through the shared player-to-world rotation.
        Vec3 offset = (g == null)
            ? new Vec3(0, eyeY, 0)
            : KaoriGravityRotationUtil.vecPlayerToWorld(0, eyeY, 0, g);
        Vec3 pos = center.m_82549_(offset);

        // DOWN is substituted so the escape always receives a non-null direction, including for
        // entities without gravity.
        Vec3 finalPos = aurolith$clampEyeOutOfSolid(
                area, pos, center, g != null ? g : Direction.DOWN, entity);
        // The redirect swallows the original setPosition arguments x, y and z, so only finalPos
        // decides where the camera ends up.
        m_90584_(finalPos.f_82479_, finalPos.f_82480_, finalPos.f_82481_);
    }

    @Unique
    private static Vec3 aurolith$clampEyeOutOfSolid(BlockGetter area, Vec3 eye, Vec3 pivot,
            Direction gravity, Entity ignored) {
        return KaoriGravityRotationUtil.gravityCameraEscape(
                eye,
                pivot,
                gravity,
                probe -> aurolith$eyeVolumeClear(area, probe, ignored),
                MAX_ESCAPE_STEPS
        );
    }

    @Unique
    private static boolean aurolith$eyeVolumeClear(BlockGetter area, Vec3 point, Entity ignored) {
        // A CollisionGetter tests the whole box against collisions and skips the entity itself;
        // otherwise only the single block containing the point is checked, so EYE_CLEARANCE has no
        // effect there.
        if (area instanceof CollisionGetter collisionGetter) {
            return collisionGetter.m_45756_(ignored, AABB.m_165882_(point, EYE_CLEARANCE, EYE_CLEARANCE, EYE_CLEARANCE));
        }
        BlockPos pos = BlockPos.m_274446_(point);
        return area.m_8055_(pos).m_60812_(area, pos).m_83281_();
    }

    // ── setRotation(): remap look vectors from camera-local frame to world ──

    @Inject(
        method = "Lnet/minecraft/client/Camera;setRotation(FF)V",
        at = @At(
            value = "INVOKE",
            target = "Lorg/joml/Quaternionf;rotationYXZ(FFF)Lorg/joml/Quaternionf;",
            shift = At.Shift.AFTER,
            remap = false
        ),
        require = 1
    )
    private void aurolith$applyGravityCamera(CallbackInfo ci) {
        // Rotate the whole camera basis by the gravity frame quaternion and
        // rebuild the look, up and left vectors from it.
        Entity focused = this.f_90551_;
        // When f_90551_ is null, the entity held in f_91074_ of Minecraft.m_91087_() is used
        // instead.
        if (focused == null) {
            focused = Minecraft.m_91087_().f_91074_;
        }
        // Non-players and inactive reversal leave the rotation computed by setRotation unchanged.
        if (!(focused instanceof Player player)) {
            return;
        }
        if (!KaoriGravityVisualState.isReversalActive(player)) {
            return;
        }
        Vec3 dir = KaoriGravityVisualState.getReversalDir(player);
        // A zero-length direction cannot define a frame, so the camera keeps its rotation.
        if (dir.m_82556_() <= 0.0) {
            return;
        }
        Quaternionf frame = KaoriSkillService.computeGravityQuaternion(dir);
        // Premultiplying applies the gravity frame on top of the yaw and pitch rotation already
        // written. Normalizing keeps the product a unit quaternion before the axes are rotated by
        // it.
        this.f_90559_.premul(frame);
        this.f_90559_.normalize();
        // The three vectors are rebuilt by rotating the unit Z, Y and X axes, so they stay
        // consistent with the new quaternion.
        this.f_90554_.set(0f, 0f, 1f).rotate(this.f_90559_);
        this.f_90555_.set(0f, 1f, 0f).rotate(this.f_90559_);
        this.f_90556_.set(1f, 0f, 0f).rotate(this.f_90559_);
    }

    /**
     * Runs the same reversal checks as aurolith$applyGravityCamera but returns a Direction built
     * from dir's components with m_122366_, for use by the axis-based offset and escape in setup.
     */
    private static Direction aurolith$gravityDir(Entity entity) {
        if (entity instanceof Player player) {
            if (!KaoriGravityVisualState.isReversalActive(player)) {
                return null;
            }
            Vec3 dir = KaoriGravityVisualState.getReversalDir(player);
            if (dir.m_82556_() <= 0.0) {
                return null;
            }
            return Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_);
        }
        return null;
    }
}

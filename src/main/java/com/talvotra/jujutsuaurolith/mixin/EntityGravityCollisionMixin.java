/*
 * Under a gravity direction other than down, a player's bounding boxes, movement, collision, eye
 * position, view vector and supporting-block search are worked out in a player frame and rotated
 * to or from the world frame. gravityDir resolves the direction from the resolved gravity state or
 * from Kaori's self reversal, and every hook first checks inactive(), so non-players, a null
 * direction and DOWN keep vanilla results. Boxes are made entity-relative, rotated and recentred.
 * collide is replaced by collidePlayerSpace, which resolves movement and step-up in the player
 * frame through the shadowed static collision routine, while collideBoundingBox's shape call is
 * redirected to a player-frame axis ladder. No state is stored; the direction is resolved again on
 * every call.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.gravity.GravityMode;
import com.talvotra.jujutsuaurolith.gravity.GravityResolvedState;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rotates movement / collision / eye position / view / supporting-block
 * search between the player's gravity frame and the world frame.
 * Player-only; no gravity direction or DOWN gravity stays vanilla.
 */
@Mixin(Entity.class)
public abstract class EntityGravityCollisionMixin {

    /**
     * Stub body never runs; Mixin binds it to Entity's private static method of this signature,
     * and the redirect below calls it so inactive gravity gets unchanged behaviour.
     */
    @Shadow
    private static Vec3 m_198900_(Vec3 movement, AABB entityBoundingBox, List<VoxelShape> collisions) {
        return null;
    }

    /**
     * Stub bound to Entity's public static method of this signature; aurolith$collideBoundingBox
     * passes it world-space movement and boxes.
     */
    @Shadow
    public static Vec3 m_198894_(Entity entity, Vec3 movement, AABB entityBoundingBox, Level level,
            List<VoxelShape> collisions) {
        return null;
    }

    /**
     * Returns null for every non-player, so all hooks skip them. DIRECTIONAL mode is checked
     * before the Kaori reversal and overrides it.
     */
    @Unique
    private static Direction gravityDir(Entity e) {
        if (e instanceof Player p) {
            GravityResolvedState st = GravityCapabilityProvider.resolved(e);
            if (st.mode() == GravityMode.DIRECTIONAL)
                return st.direction();
            // Kaori's active self reversal supplies its own direction.
            if (KaoriSkillService.isReversalSelfActive(p)) {
                Vec3 v = KaoriSkillService.getReversalDir(p);
                // A zero-length reversal vector names no direction, so control falls through to
                // the vanilla null.
                if (v.m_82556_() > 0.0)
                    return Direction.m_122366_(v.f_82479_, v.f_82480_, v.f_82481_);
            }
            return null; // other modes keep the vanilla path
        }
        return null;
    }

    @Unique
    private static boolean inactive(Direction g) {
        // DOWN already matches the world frame, so rotating by it would change nothing; it is
        // treated like having no gravity.
        return g == null || g == Direction.DOWN;
    }

    /** Rotate the computed stance AABB into the world frame around the entity. */
    @Inject(method = "getBoundingBoxForPose", at = @At("RETURN"), cancellable = true)
    private void rotateBoundingBoxForPose(Pose pose, CallbackInfoReturnable<AABB> cir) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        if (inactive(g))
            return;
        AABB world = cir.getReturnValue();
        Vec3 pos = self.m_20182_();
        // The rotation works about the origin, so the box is first shifted to be relative to the
        // entity position; without this it would swing around the world origin.
        AABB player = world.m_82386_(-pos.f_82479_, -pos.f_82480_, -pos.f_82481_);
        // Same small downward nudge as in makeBoundingBox for positive-axis gravity.
        if (g.m_122421_() == Direction.AxisDirection.POSITIVE)
            player = player.m_82386_(0, -1.0E-6, 0);
        // The rotated box is moved back by the entity position so it surrounds the entity again in
        // world space.
        AABB rotated = KaoriGravityRotationUtil.boxPlayerToWorld(player, g).m_82383_(pos);
        cir.setReturnValue(rotated);
    }

    /** Rotate the computed bounding box into the world frame around the entity. */
    @Inject(method = "makeBoundingBox", at = @At("RETURN"), cancellable = true)
    private void rotateBoundingBox(CallbackInfoReturnable<AABB> cir) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        if (inactive(g))
            return;
        AABB world = cir.getReturnValue();
        Vec3 pos = self.m_20182_();
        // 1. Make the box relative to the entity position.
        AABB player = world.m_82386_(-pos.f_82479_, -pos.f_82480_, -pos.f_82481_);
        // 2. Nudge the box slightly down for positive-axis gravity.
        if (g.m_122421_() == Direction.AxisDirection.POSITIVE)
            player = player.m_82386_(0, -1.0E-6, 0);
        // 3. Rotate to the world frame and recenter.
        AABB rotated = KaoriGravityRotationUtil.boxPlayerToWorld(player, g).m_82383_(pos);
        cir.setReturnValue(rotated);
    }

    /** Rotate the player-frame movement input into the world frame. */
    @ModifyVariable(method = "move", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private Vec3 rotateMoveInput(Vec3 vec3) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        return inactive(g) ? vec3 : KaoriGravityRotationUtil.vecPlayerToWorld(vec3, g);
    }

    /** Rotate the world-frame resolved displacement into the player frame. */
    @ModifyVariable(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/profiling/ProfilerFiller;pop()V"), ordinal = 1)
    private Vec3 rotateMoveResult0(Vec3 vec3) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        return inactive(g) ? vec3 : KaoriGravityRotationUtil.vecWorldToPlayer(vec3, g);
    }

    /** Rotate the world-frame movement into the player frame. */
    @ModifyVariable(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/profiling/ProfilerFiller;pop()V"), ordinal = 0)
    private Vec3 rotateMoveResult1(Vec3 vec3) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        return inactive(g) ? vec3 : KaoriGravityRotationUtil.vecWorldToPlayer(vec3, g);
    }

    /**
     * Replace vanilla's axis collision ladder under gravity. Each axis is resolved
     * in the player frame against the world-space shapes, and the result is
     * returned as a world-space delta. Without gravity the vanilla
     * {@code Entity.collideWithShapes} helper is used.
     */
    @Redirect(method = "collideBoundingBox", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collideWithShapes(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"))
    private static Vec3 redirectCollideWithShapes(Vec3 vec3, AABB aabb, List<VoxelShape> list,
            Entity entity,
            Vec3 worldMovement, AABB bb, Level level, List<VoxelShape> entityCollisions) {
        // The trailing parameters are collideBoundingBox's own arguments, which Redirect appends
        // after the redirected call's arguments.
        Direction g = gravityDir(entity);
        if (inactive(g))
            return m_198900_(vec3, aabb, list);

        // The world delta is expressed in the player frame so the ladder can step through player
        // x, y and z in turn.
        Vec3 board = KaoriGravityRotationUtil.vecWorldToPlayer(vec3, g);
        double off_x = board.f_82479_;
        double off_y = board.f_82480_;
        double off_z = board.f_82481_;
        // Each player axis is mapped to the world direction it points along; collisions are then
        // resolved on that world axis.
        Direction x = KaoriGravityRotationUtil.dirPlayerToWorld(Direction.EAST, g);
        Direction y = KaoriGravityRotationUtil.dirPlayerToWorld(Direction.UP, g);
        Direction z = KaoriGravityRotationUtil.dirPlayerToWorld(Direction.SOUTH, g);
        if (off_y != 0.0D) {
            // The world-axis collider works on signed world offsets, so the player component is
            // multiplied by the axis sign and the result by it again. For example, if player up
            // maps to a negative world direction, 0.5 becomes -0.5 in world terms, and a clipped
            // -0.3 comes back as 0.3.
            off_y = Shapes.m_193135_(y.m_122434_(), aabb, list, off_y * y.m_122421_().m_122540_())
                    * y.m_122421_().m_122540_();
            // The box is advanced by each resolved step so that later axes collide from the new
            // position, not the start.
            if (off_y != 0.0D)
                aabb = aabb.m_82383_(KaoriGravityRotationUtil.vecPlayerToWorld(0, off_y, 0, g));
        }

        // This matches vanilla order: vertical first, then the smaller horizontal component before
        // the larger. With x=0.1 and z=0.4, z is resolved before x.
        boolean zFirst = Math.abs(off_x) < Math.abs(off_z);
        if (zFirst && off_z != 0.0D) {
            off_z = Shapes.m_193135_(z.m_122434_(), aabb, list, off_z * z.m_122421_().m_122540_())
                    * z.m_122421_().m_122540_();
            if (off_z != 0.0D)
                aabb = aabb.m_82383_(KaoriGravityRotationUtil.vecPlayerToWorld(0, 0, off_z, g));
        }

        if (off_x != 0.0D) {
            off_x = Shapes.m_193135_(x.m_122434_(), aabb, list, off_x * x.m_122421_().m_122540_())
                    * x.m_122421_().m_122540_();
            // The box only needs to move after x when z is still pending.
            if (!zFirst && off_x != 0.0D)
                aabb = aabb.m_82383_(KaoriGravityRotationUtil.vecPlayerToWorld(off_x, 0, 0, g));
        }

        if (!zFirst && off_z != 0.0D)
            off_z = Shapes.m_193135_(z.m_122434_(), aabb, list, off_z * z.m_122421_().m_122540_())
                    * z.m_122421_().m_122540_();
        // The three clipped player-frame components are rotated back to the world delta that
        // collideBoundingBox expects.
        return KaoriGravityRotationUtil.vecPlayerToWorld(off_x, off_y, off_z, g);
    }

    /**
     * Replace vanilla collide under gravity: resolve the movement and the
     * step-up candidates in the player frame, keep the one that covers more
     * horizontal distance, and return the final world-space move.
     */
    @Inject(method = "collide", at = @At("HEAD"), cancellable = true, require = 1)
    private void aurolith$collideInGravityFrame(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        // require = 1 makes mixin application fail if this head injection cannot be placed.
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        if (inactive(g)) {
            return;
        }
        // Cancelling at HEAD skips all of vanilla collide, so every collision and step-up rule for
        // gravity players lives in collidePlayerSpace.
        cir.setReturnValue(aurolith$collidePlayerSpace(self, g, movement));
    }

    @Unique
    private static Vec3 aurolith$collidePlayerSpace(Entity self, Direction g, Vec3 worldMovement) {
        Vec3 m = KaoriGravityRotationUtil.vecWorldToPlayer(worldMovement, g);
        AABB box = self.m_20191_();
        // Entity collision shapes are gathered once over the box stretched by the whole movement
        // and reused for every candidate below.
        List<VoxelShape> entityCollisions = self.m_9236_().m_183134_(self, box.m_82369_(worldMovement));
        UnaryOperator<Vec3> toWorld = vec -> KaoriGravityRotationUtil.vecPlayerToWorld(vec, g);
        UnaryOperator<Vec3> toPlayer = vec -> KaoriGravityRotationUtil.vecWorldToPlayer(vec, g);
        // Zero movement needs no collision query and is returned unchanged.
        Vec3 resolved = m.m_82556_() == 0.0D
                ? m
                : toPlayer.apply(aurolith$collideBoundingBox(self, toWorld.apply(m), box, entityCollisions));
        // Exact comparison marks an axis as clipped whenever collision changed its component at
        // all.
        boolean clippedX = m.f_82479_ != resolved.f_82479_;
        boolean clippedY = m.f_82480_ != resolved.f_82480_;
        boolean clippedZ = m.f_82481_ != resolved.f_82481_;
        // A downward move that was clipped counts as grounded even if the on-ground flag is not
        // yet set.
        boolean grounded = self.m_20096_() || clippedY && m.f_82480_ < 0.0D;
        float step = self.m_274421_();
        // Step-up is tried only with a positive step height, while grounded, and when a horizontal
        // axis was blocked.
        if (step > 0.0F && grounded && (clippedX || clippedZ)) {
            // This candidate moves horizontally and up by the step height at the same time.
            Vec3 upDiagonal = toPlayer.apply(aurolith$collideBoundingBox(self, toWorld.apply(new Vec3(m.f_82479_, step, m.f_82481_)),
                    box, entityCollisions));
            // This candidate rises straight up from a box stretched over the horizontal move, to
            // find how much headroom the step has.
            Vec3 pureUp = toPlayer.apply(aurolith$collideBoundingBox(self, toWorld.apply(new Vec3(0.0D, step, 0.0D)),
                    box.m_82369_(toWorld.apply(new Vec3(m.f_82479_, 0.0D, m.f_82481_))), entityCollisions));
            // If the full step height is not available, this tries moving horizontally from the
            // reduced height and keeps whichever candidate covers more horizontal distance.
            if (pureUp.f_82480_ < step) {
                Vec3 horizontalFromUp = toPlayer.apply(aurolith$collideBoundingBox(self,
                        toWorld.apply(new Vec3(m.f_82479_, 0.0D, m.f_82481_)),
                        box.m_82383_(toWorld.apply(pureUp)),
                        entityCollisions)).m_82549_(pureUp);
                if (horizontalFromUp.m_165925_() > upDiagonal.m_165925_())
                    upDiagonal = horizontalFromUp;
            }
            // Stepping is used only when it covers more horizontal distance than plain resolution.
            // Otherwise the plain result is returned.
            if (upDiagonal.m_165925_() > resolved.m_165925_()) {
                // After stepping, the box is moved back down by the step height plus the original
                // vertical component. For example, step 0.6 and m.y = -0.08 give a -0.68
                // player-frame probe that settles the entity onto the step.
                return toWorld.apply(upDiagonal)
                        .m_82549_(aurolith$collideBoundingBox(self,
                                toWorld.apply(new Vec3(0.0D, -upDiagonal.f_82480_ + m.f_82480_, 0.0D)),
                                box.m_82383_(toWorld.apply(upDiagonal)),
                                entityCollisions));
            }
        }
        return toWorld.apply(resolved);
    }

    @Unique
    private static Vec3 aurolith$collideBoundingBox(Entity self, Vec3 worldMovement, AABB box,
            List<VoxelShape> entityCollisions) {
        // Wraps the shadowed static routine with the entity's own level, so each call site passes
        // only world-space movement and the box.
        return m_198894_(self, worldMovement, box, self.m_9236_(), entityCollisions);
    }

    /** Rotate the eye position (player-frame y=eye height) into the world frame. */
    @Inject(method = "Lnet/minecraft/world/entity/Entity;getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void rotateEyePosition(CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        if (inactive(g))
            return;
        Vec3 pos = self.m_20182_();
        // The eye sits eye height along the player's up axis; rotating it puts it along the
        // gravity-up direction in the world.
        Vec3 worldEye = KaoriGravityRotationUtil.vecPlayerToWorld(0, self.m_20192_(), 0, g);
        cir.setReturnValue(worldEye.m_82549_(pos));
    }

    /** Rotate the interpolated eye position (player-frame y=eye height) into the world frame. */
    @Inject(method = "Lnet/minecraft/world/entity/Entity;getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void rotateEyePositionFloat(float tickDelta, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        if (inactive(g))
            return;
        // Position is interpolated by tickDelta between the stored previous coordinates and the
        // current ones, so the eye moves smoothly between ticks.
        Vec3 pos = new Vec3(
                Mth.m_14139_(tickDelta, self.f_19790_, self.m_20185_()),
                Mth.m_14139_(tickDelta, self.f_19791_, self.m_20186_()),
                Mth.m_14139_(tickDelta, self.f_19792_, self.m_20189_()));
        Vec3 worldEye = KaoriGravityRotationUtil.vecPlayerToWorld(0, self.m_20192_(), 0, g);
        cir.setReturnValue(worldEye.m_82549_(pos));
    }

    /** Rotate the computed view vector into the world frame. */
    @Inject(method = "getViewVector", at = @At("RETURN"), cancellable = true)
    private void rotateViewVector(float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        if (inactive(g))
            return;
        // Vanilla builds the vector from the entity's angles; here those angles are read in the
        // player frame, so the result is rotated to world.
        cir.setReturnValue(KaoriGravityRotationUtil.vecPlayerToWorld(cir.getReturnValue(), g));
    }

    /**
     * Search the supporting block along the gravity-down direction: the
     * downward offset is expressed in the player frame and rotated into the
     * world frame before being added to the entity position.
     */
    @Inject(method = "getOnPos(F)Lnet/minecraft/core/BlockPos;", at = @At("RETURN"), cancellable = true, require = 1)
    private void rotateSupportPos(float affectingPosOffset, CallbackInfoReturnable<BlockPos> cir) {
        Entity self = (Entity) (Object) this;
        Direction g = gravityDir(self);
        if (inactive(g))
            return;
        // The probe offset is negated along player up, then rotated. For example, offset 0.2
        // becomes 0.2 along the gravity-down direction.
        Vec3 down = KaoriGravityRotationUtil.vecPlayerToWorld(0, -affectingPosOffset, 0, g);
        cir.setReturnValue(BlockPos.m_274446_(self.m_20182_().m_82549_(down)));
    }
}

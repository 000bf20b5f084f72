/*
 * Converts vectors, directions, boxes and yaw/pitch rotations between world coordinates and a
 * player frame whose down points along a chosen gravity direction, and finds offsets that move a
 * body or camera when gravity changes. Two static blocks build lookup tables once. The first
 * finds, for each Direction, the signed axis permutation that equals a quaternion rotation. The
 * second pushes every Direction's unit vector through those permutations to build
 * Direction-to-Direction tables, so it must run after the first. All later methods look tables up
 * by index(g) and build on vecWorldToPlayer and vecPlayerToWorld.
 */
package com.talvotra.jujutsuaurolith.kaori;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class KaoriGravityRotationUtil {
    private KaoriGravityRotationUtil() {
    }

    /**
     * A signed axis permutation: output component i is input component pos[i] multiplied by
     * sign[i], so pos {2,0,1} with all signs 1 maps (x,y,z) to (z,x,y).
     */
    public record VecTransform(int[] pos, int[] sign) {
    }

    /**
     * The six orderings of the three axes, tried against every sign pattern below for 48
     * candidates per direction.
     */
    private static final Vec3i[] ALL_TRANSFORMATIONS = {
            new Vec3i(0, 1, 2),
            new Vec3i(0, 2, 1),
            new Vec3i(2, 1, 0),
            new Vec3i(2, 0, 1),
            new Vec3i(1, 2, 0),
            new Vec3i(1, 0, 2)
    };

    private static final Vec3i[] ALL_SIGNS = {
            new Vec3i(1, 1, 1),
            new Vec3i(1, 1, -1),
            new Vec3i(1, -1, 1),
            new Vec3i(1, -1, -1),
            new Vec3i(-1, 1, 1),
            new Vec3i(-1, 1, -1),
            new Vec3i(-1, -1, 1),
            new Vec3i(-1, -1, -1)
    };

    /**
     * Reads the components into an array so pos can pick them by index; the Vector3f overload
     * below does the same in float for the table search.
     */
    private static Vec3 transform(Vec3 v, VecTransform t) {
        double[] components = new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
        return new Vec3(
                components[t.pos[0]] * t.sign[0],
                components[t.pos[1]] * t.sign[1],
                components[t.pos[2]] * t.sign[2]
        );
    }

    private static Vector3f transform(Vector3f v, VecTransform t) {
        float[] components = new float[]{v.x, v.y, v.z};
        return new Vector3f(
                components[t.pos[0]] * t.sign[0],
                components[t.pos[1]] * t.sign[1],
                components[t.pos[2]] * t.sign[2]
        );
    }

    private static boolean approximatelyEquals(Vector3f a, Vector3f b) {
        return Mth.m_14033_(a.x, b.x)
                && Mth.m_14033_(a.y, b.y)
                && Mth.m_14033_(a.z, b.z);
    }

    /**
     * Filled in Direction.values() order, one entry per direction, and read back by index(g), so
     * lookups rely on list position matching that index.
     */
    private static final List<VecTransform> VEC_WORLD_TO_PLAYER = new ArrayList<>();
    private static final List<VecTransform> VEC_PLAYER_TO_WORLD = new ArrayList<>();

    // For each gravity direction, find the axis permutation and sign flip that matches the quaternion rotation.
    static {
        for (Direction d : Direction.values()) {
            Vector3f cameraRotation = new Vector3f(1, 2, 3);
            cameraRotation.rotate(getCameraRotationQuaternion(d));

            Vector3f worldRotation = new Vector3f(1, 2, 3);
            worldRotation.rotate(getWorldRotationQuaternion(d));

            // Components 1, 2 and 3 have distinct magnitudes, so a rotated copy fixes both the
            // permutation and each sign, and at most one candidate can match; the tolerant compare
            // absorbs float error from the quaternion. For g = UP the 180 degree turn gives
            // (-1,-2,3), matched by pos {0,1,2} and sign {-1,-1,1}.
            Vector3f test = new Vector3f(1, 2, 3);

            for (Vec3i pos : ALL_TRANSFORMATIONS) {
                for (Vec3i sign : ALL_SIGNS) {
                    VecTransform vt = new VecTransform(
                            new int[]{pos.m_123341_(), pos.m_123342_(), pos.m_123343_()},
                            new int[]{sign.m_123341_(), sign.m_123342_(), sign.m_123343_()}
                    );
                    // The world-rotation match feeds the world-to-player list and the
                    // camera-rotation match the player-to-world list; for DOWN both rotations are
                    // identity.
                    if (approximatelyEquals(worldRotation, transform(test, vt))) {
                        VEC_WORLD_TO_PLAYER.add(vt);
                    }
                    if (approximatelyEquals(cameraRotation, transform(test, vt))) {
                        VEC_PLAYER_TO_WORLD.add(vt);
                    }
                }
            }
        }
    }

    private static final List<Direction[]> DIR_WORLD_TO_PLAYER = new ArrayList<>();
    private static final List<Direction[]> DIR_PLAYER_TO_WORLD = new ArrayList<>();

    static {
        // Reads VEC_WORLD_TO_PLAYER and VEC_PLAYER_TO_WORLD through vecWorldToPlayer and
        // vecPlayerToWorld, which is why this block sits after the one that fills them.
        for (Direction gravityDirection : Direction.values()) {
            Direction[] wtp = new Direction[Direction.values().length];
            Direction[] ptw = new Direction[Direction.values().length];
            for (Direction direction : Direction.values()) {
                Vec3 directionVector = vecWorldToPlayer(vecOf(direction), gravityDirection);
                // Each entry is stored at the direction's index so that dirWorldToPlayer can read
                // it with index(direction).
                wtp[direction.m_122411_()] = Direction.m_122366_(directionVector.f_82479_, directionVector.f_82480_, directionVector.f_82481_);
                Vec3 pVec = vecPlayerToWorld(vecOf(direction), gravityDirection);
                ptw[direction.m_122411_()] = Direction.m_122366_(pVec.f_82479_, pVec.f_82480_, pVec.f_82481_);
            }
            DIR_WORLD_TO_PLAYER.add(wtp);
            DIR_PLAYER_TO_WORLD.add(ptw);
        }
    }

    private static Vec3 vecOf(Direction d) {
        return new Vec3(d.m_122429_(), d.m_122430_(), d.m_122431_());
    }

    private static int index(Direction d) {
        return d.m_122411_();
    }

    /**
     * Two table lookups, first by gravity, then by the direction to convert.
     */
    public static Direction dirWorldToPlayer(Direction direction, Direction gravityDirection) {
        return DIR_WORLD_TO_PLAYER.get(index(gravityDirection))[index(direction)];
    }

    public static Direction dirPlayerToWorld(Direction direction, Direction gravityDirection) {
        return DIR_PLAYER_TO_WORLD.get(index(gravityDirection))[index(direction)];
    }

    public static Vec3 vecWorldToPlayer(Vec3 v, Direction g) {
        return transform(v, VEC_WORLD_TO_PLAYER.get(index(g)));
    }

    public static Vec3 vecPlayerToWorld(Vec3 v, Direction g) {
        return transform(v, VEC_PLAYER_TO_WORLD.get(index(g)));
    }

    public static Vec3 vecWorldToPlayer(double x, double y, double z, Direction g) {
        return vecWorldToPlayer(new Vec3(x, y, z), g);
    }

    public static Vec3 vecPlayerToWorld(double x, double y, double z, Direction g) {
        return vecPlayerToWorld(new Vec3(x, y, z), g);
    }

    /**
     * Reuses the permutation but forces every sign to 1, so components are reordered without being
     * negated; for UP this returns the input unchanged while vecWorldToPlayer would negate x and
     * y.
     */
    public static Vec3 maskWorldToPlayer(double x, double y, double z, Direction g) {
        VecTransform t = VEC_WORLD_TO_PLAYER.get(index(g));
        VecTransform mask = new VecTransform(t.pos, new int[]{1, 1, 1});
        return transform(new Vec3(x, y, z), mask);
    }

    public static Vec3 maskWorldToPlayer(Vec3 v, Direction g) {
        return maskWorldToPlayer(v.f_82479_, v.f_82480_, v.f_82481_, g);
    }

    public static Vec3 maskPlayerToWorld(double x, double y, double z, Direction g) {
        VecTransform t = VEC_PLAYER_TO_WORLD.get(index(g));
        VecTransform mask = new VecTransform(t.pos, new int[]{1, 1, 1});
        return transform(new Vec3(x, y, z), mask);
    }

    public static Vec3 maskPlayerToWorld(Vec3 v, Direction g) {
        return maskPlayerToWorld(v.f_82479_, v.f_82480_, v.f_82481_, g);
    }

    /**
     * Converts the two corners separately; a sign flip can swap which corner is lower on an axis,
     * and the two-point AABB constructor orders them again.
     */
    public static AABB boxWorldToPlayer(AABB box, Direction g) {
        return new AABB(
                vecWorldToPlayer(box.f_82288_, box.f_82289_, box.f_82290_, g),
                vecWorldToPlayer(box.f_82291_, box.f_82292_, box.f_82293_, g)
        );
    }

    public static AABB boxPlayerToWorld(AABB box, Direction g) {
        return new AABB(
                vecPlayerToWorld(box.f_82288_, box.f_82289_, box.f_82290_, g),
                vecPlayerToWorld(box.f_82291_, box.f_82292_, box.f_82293_, g)
        );
    }

    /**
     * Goes through a look vector: the rotation is turned into a unit vector, that vector changes
     * frame, and the result is turned back into yaw and pitch.
     */
    public static Vec2 rotWorldToPlayer(Vec2 vec2f, Direction g) {
        Vec3 v = vecWorldToPlayer(rotToVec(vec2f.f_82470_, vec2f.f_82471_), g);
        return vecToRot(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public static Vec2 rotPlayerToWorld(Vec2 vec2f, Direction g) {
        Vec3 v = vecPlayerToWorld(rotToVec(vec2f.f_82470_, vec2f.f_82471_), g);
        return vecToRot(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /**
     * Turns yaw and pitch in degrees into a unit look vector. Yaw 0, pitch 0 gives (0,0,1); yaw 90
     * gives (-1,0,0); pitch 90 gives (0,-1,0).
     */
    public static Vec3 rotToVec(float yaw, float pitch) {
        double radPitch = pitch * 0.017453292;
        double radNegYaw = -yaw * 0.017453292;

        double cosNegYaw = Math.cos(radNegYaw);
        double sinNegYaw = Math.sin(radNegYaw);
        double cosPitch = Math.cos(radPitch);
        double sinPitch = Math.sin(radPitch);

        return new Vec3(
                sinNegYaw * cosPitch,
                -sinPitch,
                cosNegYaw * cosPitch
        );
    }

    /**
     * Inverse of rotToVec for a unit vector: pitch comes from asin of -y, then x and z divided by
     * cos(pitch) give the sine and cosine of the negated yaw.
     */
    public static Vec2 vecToRot(double x, double y, double z) {
        double sinPitch = -y;
        double radPitch = Math.asin(sinPitch);
        double cosPitch = Math.cos(radPitch);

        double sinNegYaw = x / cosPitch;
        // The -1 and 1 bounds keep the value inside the domain of acos when rounding pushes it
        // just past.
        double cosNegYaw = Mth.m_14008_(z / cosPitch, -1.0, 1.0);
        double radNegYaw = Math.acos(cosNegYaw);

        // acos only returns 0 to pi, so a negative sine moves the angle to the other half-turn.
        // For (-1,0,0) acos gives pi/2, the sine is -1, the angle becomes 3pi/2 and the yaw is
        // -270 degrees, the same heading as the 90 that rotToVec started from.
        if (sinNegYaw < 0.0D) {
            radNegYaw = (Math.PI * 2.0) - radNegYaw;
        }

        return new Vec2(Mth.m_14177_((float) -radNegYaw / 0.017453292F), (float) (radPitch / 0.017453292));
    }

    public static Vec2 vecToRot(Vec3 v) {
        return vecToRot(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public static Quaternionf getWorldRotationQuaternion(Direction g) {
        return getRotationBetween(g, Direction.DOWN);
    }

    public static Quaternionf getCameraRotationQuaternion(Direction g) {
        return getRotationBetween(Direction.DOWN, g);
    }

    /**
     * Builds the shortest rotation taking d1's unit vector onto d2's.
     */
    public static Quaternionf getRotationBetween(Direction d1, Direction d2) {
        Vec3 start = vecOf(d1);
        Vec3 end = vecOf(d2);

        // Opposite vectors have no single shortest rotation, so a fixed half-turn about -Z is used
        // instead; within this code that only happens for DOWN and UP, which it maps onto each
        // other.
        if (d1.m_122424_() == d2) {
            return new Quaternionf().fromAxisAngleDeg(new Vector3f(0.0f, 0.0f, -1.0f), 180.0f);
        }

        return new Quaternionf().rotationTo(
                new Vector3f((float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_),
                new Vector3f((float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_)
        );
    }

    /**
     * Sends the player's local down into world space and turns the result back into a Direction
     * from its components.
     */
    public static Direction gravityDownAxis(Direction g) {
        Vec3 down = vecPlayerToWorld(0.0D, -1.0D, 0.0D, g);
        return Direction.m_122366_(down.f_82479_, down.f_82480_, down.f_82481_);
    }

    /**
     * The difference between the body centre, at half height, in the old and new frames; adding it
     * to the position keeps that centre still. Old DOWN, new UP, height 1.8: centres (0,0.9,0) and
     * (0,-0.9,0) give (0,1.8,0).
     */
    public static Vec3 gravityFrameTransitionWorldOffset(Direction oldDir, Direction newDir, double height) {
        if (oldDir == newDir) return Vec3.f_82478_;
        Vec3 oldCenter = vecPlayerToWorld(0.0, height / 2.0, 0.0, oldDir);
        Vec3 newCenter = vecPlayerToWorld(0.0, height / 2.0, 0.0, newDir);
        return oldCenter.m_82546_(newCenter);
    }

    /**
     * If the level check already passes for the current box, no move is needed and zero is
     * returned.
     */
    public static Vec3 gravityClearanceWalkWorldOffset(Entity entity, Direction newDir, double height) {
        AABB box = entity.m_20191_();
        if (entity.m_9236_().m_45756_(entity, box)) {
            return Vec3.f_82478_;
        }

        Vec3 up = vecPlayerToWorld(0.0, 1.0, 0.0, newDir);
        // Tries offsets in 0.25 steps along the new frame's up, enough to cover the height; height
        // 1.8 gives 8 steps, reaching 2.0.
        int steps = (int) Math.ceil(height / 0.25);

        for (int i = 1; i <= steps; i++) {
            Vec3 offset = up.m_82490_(0.25 * i);
            if (entity.m_9236_().m_45756_(entity, box.m_82383_(offset))) {
                return offset;
            }
        }

        // Upward offsets are tried first, so a free spot above wins over an equally near one
        // below; zero is returned if neither way passes.
        for (int i = 1; i <= steps; i++) {
            Vec3 offset = up.m_82490_(-0.25 * i);
            if (entity.m_9236_().m_45756_(entity, box.m_82383_(offset))) {
                return offset;
            }
        }

        return Vec3.f_82478_;
    }

    /**
     * Returns the eye if it is free; otherwise searches outward from it for the nearest position
     * that isFree accepts, measured by distance along one of several player-frame directions.
     */
    public static Vec3 gravityCameraEscape(Vec3 eye, Vec3 center, Direction g, Predicate<Vec3> isFree, double maxStep) {
        if (isFree.test(eye)) {
            return eye;
        }

        // Player-frame up, forward, back, both sides and the diagonals between them; each is
        // converted to world space for the current gravity before use.
        double[][] playerFrameAxes = new double[][]{
                {0, 1, 0},
                {0, 0, 1},
                {0, 0, -1},
                {1, 0, 0},
                {-1, 0, 0},
                {1, 1, 0},
                {-1, 1, 0},
                {1, 0, 1},
                {-1, 0, 1},
                {1, 0, -1},
                {-1, 0, -1}
        };

        double step = 0.05;
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (double[] axis : playerFrameAxes) {
            Vec3 dir = vecPlayerToWorld(axis[0], axis[1], axis[2], g);
            if (dir.m_82556_() < 1.0E-6) continue;
            dir = dir.m_82541_();
            for (double t = step; t <= maxStep; t += step) {
                Vec3 candidate = eye.m_82549_(dir.m_82490_(t));
                // Because t must beat bestDist, once a direction finds a free point, later steps
                // on it and farther ones on other directions are not tested; on equal distance the
                // direction listed first wins.
                if (t < bestDist && isFree.test(candidate)) {
                    best = candidate;
                    bestDist = t;
                }
            }
        }
        if (best != null) {
            return best;
        }

        // Only reached when no direction found a free point within maxStep; marches from the eye
        // toward the centre in the same 0.05 steps and takes the first free point.
        Vec3 toCenter = center.m_82546_(eye);
        double dist = toCenter.m_82553_();
        if (dist > 1.0E-4) {
            Vec3 dir = toCenter.m_82541_();
            for (double t = step; t <= dist; t += step) {
                Vec3 candidate = eye.m_82549_(dir.m_82490_(t));
                if (isFree.test(candidate)) {
                    return candidate;
                }
            }
        }

        // Also the result when eye and centre nearly coincide, since the march above is skipped
        // then.
        return center;
    }
}

package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.entity.ShikigamiRikaDhruvEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the Dhruv/Bat shikigami AI with a custom patrol.
 *
 * The bat:
 * 1. Orbits its target in its own random plane at a random radius
 * 2. After a random per-bat interval, tackles the target (skill=1, handled by native AI)
 * 3. Target order: owner's target > owner's attacker > owner itself
 * 4. Leaves domain blocks along its path every few ticks
 */
@SuppressWarnings({"UnusedMixin", "MissingJavadoc", "all"})
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIShikigamiDhruvLakdawallaProcedure", remap = false)
public class AIShikigamiDhruvBatMixin {

    // ORBIT_RADIUS is used only when a bat has no stored radius of its own.
    private static final double ORBIT_RADIUS = 4.0;
    private static final double ORBIT_SPEED = 0.15;
    private static final double FLIGHT_SPEED = 0.6;
    private static final int ENEMY_SEARCH_RANGE = 20;
    private static final int TRAIL_INTERVAL = 4;

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true)
    private static void aurolith$batPatrol(LevelAccessor world, double x, double y, double z,
                                             Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ShikigamiRikaDhruvEntity bat)) return;
        if (entity.m_9236_().m_5776_()) return;
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return;

        // First-time init: run fully custom patrol on first tick
        if (!entity.getPersistentData().m_128471_("aurolith:bat_patrol")) {
            String ownerUUIDStr = entity.getPersistentData().m_128461_("OWNER_UUID");
            // Without a resolvable player owner, the native AI runs unchanged and setup is retried
            // on the next call. A non-blank UUID that is not well formed makes fromString throw.
            if (ownerUUIDStr.isBlank()) return;

            net.minecraft.world.entity.Entity rawOwner = serverLevel.m_8791_(java.util.UUID.fromString(ownerUUIDStr));
            net.minecraft.server.level.ServerPlayer owner = (rawOwner instanceof net.minecraft.server.level.ServerPlayer sp) ? sp : null;
            if (owner == null) return;

            // Set up patrol parameters
            entity.getPersistentData().m_128347_("cnt1", 999999.0);
            // Once this flag is set, later calls skip setup.
            entity.getPersistentData().m_128379_("aurolith:bat_patrol", true);
            entity.getPersistentData().m_128347_("skill", 0.0);

            // Random per-bat offsets for varied movement
            entity.getPersistentData().m_128347_("aurolith:bat_angle_offset", Math.random() * Math.PI * 2.0);
            // The base radius falls between 0.5 and 5.0 blocks.
            entity.getPersistentData().m_128347_("aurolith:bat_orbit_radius", 0.5 + Math.random() * 4.5);
            // Random tackle interval (25-75 ticks) so bats don't all tackle at once
            entity.getPersistentData().m_128405_("aurolith:bat_tackle_interval", 25 + (int)(Math.random() * 51.0));
            // Random orbit plane: random unit vector as the first basis axis
            double theta = Math.random() * Math.PI * 2;
            // The first axis is always unit length. For example, theta = 0 and phi = pi/2 give (1,
            // 0, 0).
            double phi = Math.random() * Math.PI;
            double ax1 = Math.cos(theta) * Math.sin(phi);
            double ay1 = Math.sin(theta) * Math.sin(phi);
            double az1 = Math.cos(phi);
            // Second basis axis perpendicular to (ax1,ay1,az1), via cross product with an up vector
            double ux = (Math.abs(ay1) < 0.9) ? 0 : 1;
            double uy = (Math.abs(ay1) < 0.9) ? 1 : 0;
            double ax2 = ay1 * 0 - az1 * uy;
            double ay2 = az1 * ux - ax1 * 0;
            double az2 = ax1 * uy - ay1 * ux;
            double len2 = Math.sqrt(ax2 * ax2 + ay2 * ay2 + az2 * az2);
            // After normalizing, both axes are unit length and perpendicular, so the path is a
            // circle of the given radius. For example, (1,0,0) crossed with up (0,1,0) gives
            // (0,0,1).
            ax2 /= len2; ay2 /= len2; az2 /= len2;
            entity.getPersistentData().m_128347_("aurolith:bat_ax1", ax1);
            entity.getPersistentData().m_128347_("aurolith:bat_ay1", ay1);
            entity.getPersistentData().m_128347_("aurolith:bat_az1", az1);
            entity.getPersistentData().m_128347_("aurolith:bat_ax2", ax2);
            entity.getPersistentData().m_128347_("aurolith:bat_ay2", ay2);
            entity.getPersistentData().m_128347_("aurolith:bat_az2", az2);
            entity.m_20242_(true);

            // The first call already patrols and cancels the native AI.
            patrolTick(bat, serverLevel);
            ci.cancel();
            return;
        }

        // Already initialized: while a tackle is running, let native AI handle it
        if (bat.getPersistentData().m_128459_("skill") > 0.0) {
            bat.m_20242_(true);
            return;
        }

        // Patrol mode
        entity.m_20242_(true);
        entity.getPersistentData().m_128347_("skill", 0.0);
        patrolTick(bat, serverLevel);
        ci.cancel();
    }

    private static void patrolTick(ShikigamiRikaDhruvEntity bat, ServerLevel level) {
        // Get owner reference for domain placement and fallback
        String ownerUUIDStr = bat.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUUIDStr.isBlank()) return;
        net.minecraft.world.entity.Entity rawOwner = level.m_8791_(java.util.UUID.fromString(ownerUUIDStr));
        net.minecraft.server.level.ServerPlayer owner = (rawOwner instanceof net.minecraft.server.level.ServerPlayer sp) ? sp : null;
        if (owner == null) return;

        // Target priority: owner's target > owner's attacker > owner
        LivingEntity target = findTarget(bat, owner, level);
        // A missing or dead target falls back to the owner.
        if (target == null || !target.m_6084_()) target = owner;

        // Advance per-bat orbit angle
        double angle = bat.getPersistentData().m_128459_("aurolith:bat_angle");
        double angleOffset = bat.getPersistentData().m_128459_("aurolith:bat_angle_offset");
        angle += ORBIT_SPEED;
        // At 0.15 rad per tick, one lap takes about 42 ticks.
        if (angle > Math.PI * 2) angle -= Math.PI * 2;
        bat.getPersistentData().m_128347_("aurolith:bat_angle", angle);

        // Random orbit plane from stored basis vectors (each bat has a unique orbital plane)
        double ax1 = bat.getPersistentData().m_128459_("aurolith:bat_ax1");
        double ay1 = bat.getPersistentData().m_128459_("aurolith:bat_ay1");
        double az1 = bat.getPersistentData().m_128459_("aurolith:bat_az1");
        double ax2 = bat.getPersistentData().m_128459_("aurolith:bat_ax2");
        double ay2 = bat.getPersistentData().m_128459_("aurolith:bat_ay2");
        double az2 = bat.getPersistentData().m_128459_("aurolith:bat_az2");
        // Fallback to XY plane if basis not initialized yet
        if (ax1 == 0 && ay1 == 0 && az1 == 0) {
            ax1 = 1; ay1 = 0; az1 = 0; ax2 = 0; ay2 = 1; az2 = 0;
        }

        // Random orbit radius: base + oscillation per bat
        double baseRadius = bat.getPersistentData().m_128459_("aurolith:bat_orbit_radius");
        if (baseRadius <= 0) baseRadius = ORBIT_RADIUS;
        // The oscillation runs at half the orbit rate, so it repeats about every 84 ticks. For
        // example, a base of 2.0 swings between 1.0 and 3.0 blocks before the 0.5 to 5.0 clamp.
        double effectiveRadius = baseRadius + 1.0 * Math.sin(angle * 0.5 + angleOffset);
        effectiveRadius = Math.max(0.5, Math.min(5.0, effectiveRadius));
        // Keep bat CLOSE when in owner fallback mode so it doesn't drift far away
        double radius = target == owner ? Math.min(effectiveRadius, 3.0) : effectiveRadius;
        // Orbit centered above the target (owner +2, enemy +1) in the bat's own plane
        double centerY = (target == owner ? target.m_20186_() + 2.0 : target.m_20186_() + 1.0);
        double cosA = Math.cos(angle + angleOffset);
        double sinA = Math.sin(angle + angleOffset);
        double orbitX = target.m_20185_() + radius * (ax1 * cosA + ax2 * sinA);
        double orbitY = centerY + radius * (ay1 * cosA + ay2 * sinA);
        double orbitZ = target.m_20189_() + radius * (az1 * cosA + az2 * sinA);

        // Fly toward orbit position
        double dx = orbitX - bat.m_20185_();
        double dy = orbitY - bat.m_20186_();
        double dz = orbitZ - bat.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The threshold avoids dividing by a near-zero distance. Speed is capped at 0.6 blocks per
        // tick and shrinks near the point, so the bat does not overshoot.
        if (dist > 0.01) {
            double speed = Math.min(dist, FLIGHT_SPEED);
            bat.m_20334_(dx / dist * speed, dy / dist * speed, dz / dist * speed);
            bat.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    new net.minecraft.world.phys.Vec3(orbitX, orbitY, orbitZ));
        }

        // ── Orbit tick and tackle check ──
        int orbitTick = bat.getPersistentData().m_128451_("aurolith:bat_orbit_tick");
        orbitTick++;
        bat.getPersistentData().m_128405_("aurolith:bat_orbit_tick", orbitTick);
        // Per-bat random tackle interval so bats don't all lunge at once
        int tackleInterval = bat.getPersistentData().m_128451_("aurolith:bat_tackle_interval");
        if (tackleInterval <= 0) tackleInterval = 50;
        // The counter keeps rising while the bat orbits the owner. A bat idle past its interval
        // therefore tackles on the first tick a real target appears.
        if (orbitTick >= tackleInterval && target != owner && target.m_6084_()) {
            // Interval reached -> tackle the target
            bat.getPersistentData().m_128347_("skill", 1.0);
            bat.m_6710_(target);
            // Resetting the counter starts a fresh interval after each tackle.
            bat.getPersistentData().m_128405_("aurolith:bat_orbit_tick", 0);
            return; // Native AI runs the tackle while skill=1
        }

        // Place domain block at current position every N ticks
        int trailTick = bat.getPersistentData().m_128451_("aurolith:bat_trail_tick");
        trailTick++;
        bat.getPersistentData().m_128405_("aurolith:bat_trail_tick", trailTick);
        // Every fourth patrol tick places a block. Tackle ticks return earlier and do not advance
        // this counter.
        if (trailTick % TRAIL_INTERVAL == 0) {
            BlockPos pos = bat.m_20183_();
            if (level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, JujutsucraftModBlocks.DOMAIN.get().m_49966_(), 3);
                BlockEntity be = level.m_7702_(pos);
                if (be != null) {
                    // The block entity records the owner's UUID string.
                    be.getPersistentData().m_128359_("OWNER_UUID", ownerUUIDStr);
                    be.m_6596_();
                }
            }
        }
    }

    private static LivingEntity findTarget(ShikigamiRikaDhruvEntity bat, net.minecraft.server.level.ServerPlayer owner, ServerLevel level) {
        // 1. Owner's target
        LivingEntity ownerTarget = owner.m_21214_();
        // The owner's own target wins over whoever attacked the owner. Candidates that are dead or
        // fail the 400.0 check fall through.
        if (ownerTarget != null && ownerTarget.m_6084_() && bat.m_20280_(ownerTarget) < 400.0) {
            return ownerTarget;
        }
        // 2. Owner's attacker
        LivingEntity attacker = owner.m_21188_();
        if (attacker != null && attacker.m_6084_() && bat.m_20280_(attacker) < 400.0) {
            return attacker;
        }
        return null; // fallback to owner
    }

    /** After native AI has run a tackle tick, clear skill so the bat returns to patrol. */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("TAIL"))
    private static void aurolith$batPostNative(LevelAccessor world, double x, double y, double z,
                                                Entity entity, CallbackInfo ci) {
        // This only runs when the HEAD hook did not cancel, which for a patrolling bat means a
        // tackle call.
        if (!(entity instanceof ShikigamiRikaDhruvEntity)) return;
        if (!entity.getPersistentData().m_128471_("aurolith:bat_patrol")) return;
        if (entity.getPersistentData().m_128459_("skill") > 0.0) {
            entity.getPersistentData().m_128347_("skill", 0.0);
        }
    }
}

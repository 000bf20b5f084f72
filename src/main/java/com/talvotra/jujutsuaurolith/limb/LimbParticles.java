package com.talvotra.jujutsuaurolith.limb;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side particles for severed and regrowing limbs: red dust for blood, and the white curse
 * power particles of RCT healing for regrowth. Nothing is sent from a client-side level.
 */
public final class LimbParticles {
    private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.55F, 0.0F, 0.0F), 1.2F);
    private static final DustParticleOptions BLOOD_DROP = new DustParticleOptions(new Vector3f(0.45F, 0.0F, 0.0F), 0.8F);

    private LimbParticles() {}

    /**
     * Offset from the entity's feet to the middle of the limb, scaled to its bounding box and
     * turned with its yaw. For a player (0.6 x 1.8) facing south, the left arm is at (0.35, 1.01, 0)
     * and the head at (0, 1.58, 0).
     */
    public static Vec3 getLimbOffset(LivingEntity entity, LimbType type) {
        double width = entity.m_20205_();
        double height = entity.m_20206_();
        // Heights and sideways distances are those of the humanoid model, as fractions of its
        // 32-pixel height and of the bounding box width.
        double side;
        double up;
        switch (type) {
            case LEFT_ARM -> { side = width * 0.58D; up = height * 0.5625D; }
            case RIGHT_ARM -> { side = -width * 0.58D; up = height * 0.5625D; }
            case LEFT_LEG -> { side = width * 0.2D; up = height * 0.1875D; }
            case RIGHT_LEG -> { side = -width * 0.2D; up = height * 0.1875D; }
            case HEAD -> { side = 0.0D; up = height * 0.875D; }
            default -> { side = 0.0D; up = height * 0.5625D; }
        }
        // The entity's left is (cos yaw, 0, sin yaw): east when it faces south at yaw 0.
        double yaw = Math.toRadians(entity.m_146908_());
        return new Vec3(Math.cos(yaw) * side, up, Math.sin(yaw) * side);
    }

    /** A burst of blood where the limb was; twice as much for the head and body. */
    public static void spawnSeverBloodBurst(LivingEntity entity, LimbType type) {
        int count = type.isVital() ? 48 : 24;
        send(entity, BLOOD, limbPosition(entity, type), count, 0.2D, 0.15D);
    }

    /**
     * Blood thrown away from the wound along {@code dir}, the direction from the attacker to the
     * victim. Each drop is sent on its own so it moves along its own speed.
     */
    public static void spawnBloodSpray(LivingEntity entity, LimbType type, Vec3 dir) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        Vec3 at = limbPosition(entity, type);
        for (int i = 0; i < 12; i++) {
            double speed = 0.3D + entity.m_217043_().m_188500_() * 0.3D;
            double jitterX = (entity.m_217043_().m_188500_() - 0.5D) * 0.3D;
            double jitterY = entity.m_217043_().m_188500_() * 0.2D;
            double jitterZ = (entity.m_217043_().m_188500_() - 0.5D) * 0.3D;
            // A count of 0 sends one particle that uses the offsets as its motion.
            level.m_8767_(BLOOD, at.f_82479_, at.f_82480_, at.f_82481_, 0,
                    dir.f_82479_ * speed + jitterX, dir.f_82480_ * speed + jitterY, dir.f_82481_ * speed + jitterZ, 1.0D);
        }
    }

    /** One or two drops falling from the stump of a missing limb. */
    public static void spawnBloodDrip(LivingEntity entity, LimbType type) {
        send(entity, BLOOD_DROP, limbPosition(entity, type), 1 + entity.m_217043_().m_188503_(2), 0.08D, 0.0D);
    }

    /** White curse power around a regrowing limb, more of it as regrowth goes on. */
    public static void spawnRegenParticles(LivingEntity entity, LimbType type, float progress) {
        int count = 1 + (int) (Math.max(0.0F, Math.min(1.0F, progress)) * 3.0F);
        send(entity, regenParticle(), limbPosition(entity, type), count, 0.12D, 0.02D);
    }

    /** A burst of white curse power when a limb has fully regrown. */
    public static void spawnRegenCompleteBurst(LivingEntity entity, LimbType type) {
        send(entity, regenParticle(), limbPosition(entity, type), 24, 0.25D, 0.08D);
    }

    private static SimpleParticleType regenParticle() {
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get();
    }

    private static Vec3 limbPosition(LivingEntity entity, LimbType type) {
        Vec3 offset = getLimbOffset(entity, type);
        return new Vec3(entity.m_20185_() + offset.f_82479_, entity.m_20186_() + offset.f_82480_, entity.m_20189_() + offset.f_82481_);
    }

    private static void send(LivingEntity entity, ParticleOptions particle, Vec3 at, int count, double spread, double speed) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread, spread, speed);
    }
}

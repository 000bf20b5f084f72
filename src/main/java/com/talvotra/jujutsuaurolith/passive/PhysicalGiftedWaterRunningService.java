package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Water running for the completely physically gifted: while the effect is on, an entity in water
 * is kept from sinking and carried up to the surface, where it moves on. Sneaking lets it sink as
 * usual.
 */
public final class PhysicalGiftedWaterRunningService {
    private static final int INFINITE_DURATION = -1;
    /**
     * Upward speed, in blocks per tick, given to an entity in water until it is out.
     */
    private static final double SURFACE_LIFT = 0.1D;

    private PhysicalGiftedWaterRunningService() {
    }

    /**
     * Runs every tick of the effect on both sides, so the local player's own movement is lifted
     * too.
     */
    public static void tick(LivingEntity entity) {
        if (entity == null || !entity.m_20069_() || entity.m_6144_()) {
            return;
        }
        Vec3 motion = entity.m_20184_();
        if (motion.f_82480_ < SURFACE_LIFT) {
            entity.m_20334_(motion.f_82479_, SURFACE_LIFT, motion.f_82481_);
        }
        entity.f_19789_ = 0.0F;
    }

    /**
     * A negative amplifier removes the effect; any other amplifier grants it with no end, particles
     * hidden and the icon shown, as PhysicalGiftedPassiveService gives the gifted effect.
     */
    public static void sync(ServerPlayer player, int amplifier) {
        if (amplifier < 0) {
            player.m_21195_(AurolithMobEffects.PHYSICAL_GIFTED_WATER_RUNNING.get());
            return;
        }
        player.m_7292_(new MobEffectInstance(
                AurolithMobEffects.PHYSICAL_GIFTED_WATER_RUNNING.get(),
                INFINITE_DURATION,
                amplifier,
                false,
                false,
                true
        ));
    }
}

package com.talvotra.jujutsuaurolith.yuta;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Effect applied for the duration of Full Manifestation.
 * Spawns purple flame particles around the affected entity while active.
 */
public class YutaFullManifestationEffect extends MobEffect {

    public YutaFullManifestationEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8B4513);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Purple flame particles every other tick while active (server side only)
        if (!entity.m_9236_().m_5776_()
                && entity.m_9236_() instanceof ServerLevel sl
                && entity.f_19797_ % 2 == 0) {
            // Count, spread multipliers and the final 0.0 are fixed. Position and spread scale
            // with the entity, so larger entities get a wider cloud.
            sl.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FLAME_PURPLE.get(),
                    entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() * 0.5,
                    entity.m_20189_(),
                    4, entity.m_20205_() * 0.35, entity.m_20206_() * 0.5, entity.m_20205_() * 0.35, 0.0);
        }
    }

    /**
     * Answers true for any duration and amplifier, leaving the parity check above as the only
     * throttle on particles.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) { return true; }
}

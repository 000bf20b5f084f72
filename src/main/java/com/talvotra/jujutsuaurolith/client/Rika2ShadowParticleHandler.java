package com.talvotra.jujutsuaurolith.client;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawns extra dark particles around the Rika2 entity.
 *
 * Every client tick while the entity is alive, a batch of particles is
 * placed at random positions in a volume derived from the entity's hitbox.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "jujutsucraft_aurelionite",
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Rika2ShadowParticleHandler {

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Fires for every living entity on each tick; anything that is not a Rika2Entity returns
        // here before any work is done.
        if (!(event.getEntity() instanceof Rika2Entity rika)) return;
        if (!rika.m_6084_() || !rika.m_9236_().m_5776_()) return; // alive + client only

        Level level = rika.m_9236_();
        AABB bb = rika.m_20191_();

        // Horizontal spread on X: 1.5x entity width
        double spreadXZ  = bb.m_82362_()  + bb.m_82362_()  * 0.5;
        // X and Z use different factors, 1.5 against 1.15, so a square hitbox gives a cloud that
        // is longer on X than on Z.
        double spreadZ   = bb.m_82385_() + bb.m_82385_() * 0.15; // spread on Z: 1.15x entity depth
        // Keep particles between 10% and 70% of entity height (avoid ground/head clutter)
        double minY = bb.f_82289_ + bb.m_82376_() * 0.1;
        // Example: a box with bottom at 64 and height 3 places particles between Y 64.3 and 66.1.
        double maxY = bb.f_82289_ + bb.m_82376_() * 0.7;

        double cx = rika.m_20185_();
        double cz = rika.m_20189_();

        // 40-60 particles per client tick
        int count = 40 + level.f_46441_.m_188503_(21);
        for (int i = 0; i < count; i++) {
            // Subtracting 0.5 centres the horizontal offsets on the entity position.
            double px = cx + (level.f_46441_.m_188500_() - 0.5) * spreadXZ;
            double py = minY + level.f_46441_.m_188500_() * (maxY - minY);
            double pz = cz + (level.f_46441_.m_188500_() - 0.5) * spreadZ;
            // zero velocity: particles stay where they spawn
            level.m_7106_(ParticleTypes.f_123765_, px, py, pz, 0.0, 0.0, 0.0);
        }
    }
}

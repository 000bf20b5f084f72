/*
 * Keeps an integer counter in each attacked living entity's persistent data for as long as an
 * attack event is being processed. The highest-priority listener raises it before any other
 * listener runs and the lowest-priority listener lowers it afterwards, so other code can read a
 * non-zero value as "inside an attack".
 */
package com.talvotra.jujutsuaurolith.handler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Uses a re-entrancy counter so nested attack processing cannot prematurely clear the block.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StunBlockEventHandler {
    private static final String STUN_BLOCK_KEY = "aurolith:stun_block";

    private StunBlockEventHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttackHighest(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        int depth = entity.getPersistentData().m_128451_(STUN_BLOCK_KEY);
        entity.getPersistentData().m_128405_(STUN_BLOCK_KEY, depth + 1);
    }

    /**
     * Cancelled events are received too, so the counter still drops when an earlier listener
     * cancels the attack. Example: nested attacks raise it to 2, the inner pass drops it to 1, and
     * the outer pass removes the key.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingAttackLowest(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        int depth = entity.getPersistentData().m_128451_(STUN_BLOCK_KEY);
        if (depth <= 1) {
            entity.getPersistentData().m_128473_(STUN_BLOCK_KEY);
        } else {
            entity.getPersistentData().m_128405_(STUN_BLOCK_KEY, depth - 1);
        }
    }
}

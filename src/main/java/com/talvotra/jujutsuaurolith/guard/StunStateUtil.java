/*
 * Reports whether a living entity currently has the stun effect, treating null as not stunned.
 */
package com.talvotra.jujutsuaurolith.guard;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class StunStateUtil {
    private StunStateUtil() {
    }

    public static boolean hasAnyStun(LivingEntity livingEntity) {
        return livingEntity != null && livingEntity.m_21023_(JujutsucraftModMobEffects.STUN.get());
    }
}

/*
 * Answers false for every caster when asked whether terrain needs retexturing, and leaves terrain
 * unchanged on restore, ignoring both the level and caster arguments.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class IncompleteDomainTerrainService {

    private IncompleteDomainTerrainService() {
    }

    public static boolean needsTerrainRetexture(LivingEntity caster) {
        return false;
    }

    public static void restoreTerrain(ServerLevel level, LivingEntity caster) {
        // No-op.
    }
}

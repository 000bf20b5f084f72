package com.talvotra.jujutsuaurolith.hakari;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Bifrost body of skill 2908, the Hakari door counter. It runs once per dispatch while the
 * counter holds the technique effect and advances the counter by one step.
 */
public final class SkillDoorCounterProcedure {
    private SkillDoorCounterProcedure() {
    }

    /**
     * HakariDoorCounterService.onPlayerTick does not advance the counter while the technique
     * effect is held, so the dispatch is where its states move on. Only players run a counter.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) {
            return;
        }
        HakariDoorCounterService.tickSkill(player);
    }
}

package com.talvotra.jujutsuaurolith.bifrost;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * One Bifrost-native skill, run once per dispatch while it is active.
 */
@FunctionalInterface
public interface BifrostSkill {

    /** Executes one tick of this skill for {@code entity}. */
    void run(LevelAccessor world, double x, double y, double z, Entity entity);

    /**
     * True for hold-to-charge skills that react to the charge being released.
     */
    default boolean isChargeable() {
        // With this default, routeRelease skips the skill and never calls its onRelease.
        return false;
    }

    /**
     * Called once when the charge is released, via BifrostRouter#routeRelease. Default: no-op.
     */
    default void onRelease(LevelAccessor world, double x, double y, double z, Entity entity) {
    }
}

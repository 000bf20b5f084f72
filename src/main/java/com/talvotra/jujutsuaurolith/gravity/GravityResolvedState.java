package com.talvotra.jujutsuaurolith.gravity;

import net.minecraft.core.Direction;

/** Immutable resolved gravity state of an entity. */
public record GravityResolvedState(GravityMode mode, Direction direction, double strength, String source, GravityTransition transition) {
    /**
     * Fallback used when an entity has no capability or no active source: a downward pull at
     * strength 1.0 with the standard transition.
     */
    public static final GravityResolvedState DEFAULT = new GravityResolvedState(GravityMode.DEFAULT_DOWN, Direction.DOWN, 1.0D, "", GravityTransition.DEFAULT);
}

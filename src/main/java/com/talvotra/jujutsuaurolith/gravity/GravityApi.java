/*
 * Static wrappers that look up an entity's GravityStateCore through GravityCapabilityProvider.get
 * and forward add, addNoGravity and remove to it, returning the core's result unchanged. Each
 * wrapper checks the entity first, then maps over the LazyOptional, so an entity without the
 * capability yields a rejection instead of an exception.
 */
package com.talvotra.jujutsuaurolith.gravity;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

/**
 * Server-side entry points for mutating an entity's gravity capability. The
 * methods return the validated result; client-side calls and missing entities
 * are rejected without touching any state.
 */
public final class GravityApi {
    private GravityApi() {}

    public static GravityMutationResult add(Entity entity, String source, Direction direction, int priority, double strength, int duration, GravityTransition transition) {
        // A null entity is also rejected with the CLIENT_SIDE_MUTATION code. Both early rejections
        // report GravityResolvedState.DEFAULT as the previous and current state, not the entity's
        // real state.
        if (entity == null || entity.m_9236_().m_5776_()) return GravityMutationResult.rejected(GravityMutationReject.CLIENT_SIDE_MUTATION, GravityResolvedState.DEFAULT);
        // ENTITY_UNAVAILABLE is returned only when the entity exposes no gravity capability.
        return GravityCapabilityProvider.get(entity).map(state -> state.add(source, direction, priority, strength, duration, transition)).orElseGet(() -> GravityMutationResult.rejected(GravityMutationReject.ENTITY_UNAVAILABLE, GravityResolvedState.DEFAULT));
    }

    public static GravityMutationResult addNoGravity(Entity entity, String source, GravityTransition transition) {
        if (entity == null || entity.m_9236_().m_5776_()) return GravityMutationResult.rejected(GravityMutationReject.CLIENT_SIDE_MUTATION, GravityResolvedState.DEFAULT);
        return GravityCapabilityProvider.get(entity).map(state -> state.addNoGravity(source, transition)).orElseGet(() -> GravityMutationResult.rejected(GravityMutationReject.ENTITY_UNAVAILABLE, GravityResolvedState.DEFAULT));
    }

    public static GravityMutationResult remove(Entity entity, GravitySourceHandle handle) {
        if (entity == null || entity.m_9236_().m_5776_()) return GravityMutationResult.rejected(GravityMutationReject.CLIENT_SIDE_MUTATION, GravityResolvedState.DEFAULT);
        return GravityCapabilityProvider.get(entity).map(state -> state.remove(handle)).orElseGet(() -> GravityMutationResult.rejected(GravityMutationReject.ENTITY_UNAVAILABLE, GravityResolvedState.DEFAULT));
    }
}

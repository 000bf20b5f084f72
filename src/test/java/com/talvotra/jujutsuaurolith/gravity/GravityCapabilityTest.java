/*
 * Exercises GravityApi's add and remove against the per-entity capability, read back through
 * GravityCapabilityProvider. Each add returns a result that is either accepted, with a handle for
 * later removal, or rejected with a reason. The tests check priority ordering, no-gravity
 * overriding direction, removal restoring what is left, handles being tied to their entity, and
 * the rejection codes for bad input and for client-side entities.
 */
package com.talvotra.jujutsuaurolith.gravity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The gravity capability every entity gets, and the rules its sources must follow. */
class GravityCapabilityTest {

    private static Entity entity() {
        // An entity on the host's server-side level, so changes are allowed; its gravity starts as
        // DOWN.
        return new Entity(null, ExampleHost.get().level);
    }

    @Test
    void theHighestSourceWinsNoGravityOutranksAllAndRemovingRestoresTheRest() {
        Entity entity = entity();
        // Arguments are the source id, direction, priority 500, strength 1.0, duration -1 and
        // transition.
        GravityMutationResult up = GravityApi.add(entity, "test:flip", Direction.UP, 500, 1.0D, -1, GravityTransition.DEFAULT);
        assertTrue(up.accepted());
        assertEquals(Direction.UP, GravityCapabilityProvider.direction(entity));

        GravityMutationResult floating = GravityApi.addNoGravity(entity, "test:float", GravityTransition.NO_GRAVITY_DEFAULT);
        assertTrue(GravityCapabilityProvider.isNoGravity(entity));

        // A handle used on a different fresh entity is not accepted, even though the handle itself
        // is valid.
        assertFalse(GravityApi.remove(entity(), floating.handle()).accepted(), "another entity's handle removes nothing");
        assertTrue(GravityApi.remove(entity, floating.handle()).accepted());
        assertFalse(GravityCapabilityProvider.isNoGravity(entity));
        // Removing the no-gravity source brings back the UP direction of the source still present.
        assertEquals(Direction.UP, GravityCapabilityProvider.direction(entity));

        // Adding the same source id again is refused, even with a new direction and a higher
        // priority.
        assertEquals(GravityMutationReject.SOURCE_ALREADY_OWNED,
                GravityApi.add(entity, "test:flip", Direction.DOWN, 600, 1.0D, -1, GravityTransition.DEFAULT).rejection());
    }

    @Test
    void aClientSideEntityIsNeverChanged() {
        // An entity on a client level is refused with CLIENT_SIDE_MUTATION before any change is
        // made.
        Entity entity = new Entity(null, new ClientLevel());
        assertEquals(GravityMutationReject.CLIENT_SIDE_MUTATION,
                GravityApi.add(entity, "test:flip", Direction.UP, 500, 1.0D, -1, GravityTransition.DEFAULT).rejection());
    }

    /**
     * Each row breaks one limit against values the first test accepts: an uppercase source id,
     * priority 900 or -1 against 500, strength 4.5 against 1.0, duration 0 against -1, and
     * rotation 41 against 10. The direction stays DOWN in every case.
     */
    @ParameterizedTest(name = "{0}, priority {1}, strength {2}, duration {3}, rotation {4} -> {5}")
    @CsvSource({
        "Test:Flip, 500, 1.0, -1, 10, INVALID_SOURCE",
        "test:flip, 900, 1.0, -1, 10, INVALID_PRIORITY",
        "test:flip, -1, 1.0, -1, 10, INVALID_PRIORITY",
        "test:flip, 500, 4.5, -1, 10, INVALID_STRENGTH",
        "test:flip, 500, 1.0, 0, 10, INVALID_DURATION",
        "test:flip, 500, 1.0, -1, 41, INVALID_TRANSITION"})
    void invalidSourcesAreRejectedWithoutChangingGravity(String source, int priority, double strength, int duration,
            int rotation, GravityMutationReject reject) {
        Entity entity = entity();
        // Only the transition's fourth argument varies across the rows.
        GravityMutationResult result = GravityApi.add(entity, source, Direction.UP, priority, strength, duration,
                new GravityTransition(false, true, false, rotation));
        assertEquals(reject, result.rejection());
        assertEquals(Direction.DOWN, GravityCapabilityProvider.direction(entity));
    }
}

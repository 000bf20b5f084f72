/*
 * Holds the gravity sources applied to one entity, keyed by source id, and derives one resolved
 * state from them on demand. add and addNoGravity create sources and return a handle. replace and
 * remove accept only a handle whose capability token and owner token still match the stored entry.
 * Each mutation records the resolved state before and after, so callers can see whether the
 * winning source changed. Timed sources expire only through calls to tick.
 */
package com.talvotra.jujutsuaurolith.gravity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;

/**
 * Runtime-token ownership/resolution core for one gravity-capable entity.
 * The highest priority source wins; equal priority breaks by the most recently
 * applied source. Replacing or removing a source requires its current handle.
 */
public final class GravityStateCore {
    /**
     * Directional sources must use priorities 0 to 899 and no-gravity sources exactly 1000, so a
     * no-gravity source always outranks any directional one.
     */
    public static final int SELF_REVERSAL_PRIORITY = 899;
    public static final int VEHICLE_PRIORITY = 900;
    public static final int NO_GRAVITY_PRIORITY = 1000;

    /**
     * Random for each core, so a handle from another entity's core is never current here, even for
     * the same source id.
     */
    private final UUID capabilityToken = UUID.randomUUID();
    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * Incremented for each stored entry, so priority ties go to the latest add or replace.
     */
    private long nextSequence;

    public GravityMutationResult add(String source, Direction direction, int priority, double strength, int duration, GravityTransition transition) {
        return addInternal(source, direction, priority, strength, duration, transition, false, null);
    }

    public GravityMutationResult addNoGravity(String source, GravityTransition transition) {
        return addInternal(source, Direction.DOWN, NO_GRAVITY_PRIORITY, 1.0D, -1, transition, true, null);
    }

    public GravityMutationResult replace(GravitySourceHandle handle, Direction direction, int priority, double strength, int duration, GravityTransition transition) {
        if (!isCurrent(handle)) return GravityMutationResult.rejected(GravityMutationReject.SOURCE_HANDLE_INVALID, resolved());
        // The no-gravity flag comes from the stored entry, so replacing a no-gravity source with
        // any priority other than 1000 is rejected with INVALID_PRIORITY.
        return addInternal(handle.source(), direction, priority, strength, duration, transition, entries.get(handle.source()).noGravity, handle);
    }

    public GravityMutationResult remove(GravitySourceHandle handle) {
        // Captured before removal so the result shows the change. A successful removal returns no
        // handle.
        GravityResolvedState previous = resolved();
        if (!isCurrent(handle)) return GravityMutationResult.rejected(GravityMutationReject.SOURCE_HANDLE_INVALID, previous);
        entries.remove(handle.source());
        return new GravityMutationResult(true, null, null, previous, resolved());
    }

    /** Counts down timed sources and drops those that expire; a duration of -1 never expires. */
    public void tick() {
        // A duration of 2 becomes 1 on the first tick and 0 on the second, when the entry is
        // removed. The short-circuit keeps -1 entries from being decremented.
        entries.values().removeIf(entry -> entry.duration > 0 && --entry.duration == 0);
    }

    public GravityResolvedState resolved() {
        // Example: two sources at priority 10 with sequences 3 and 5 resolve to the sequence-5
        // one. Adding a no-gravity source at 1000 makes it win. With no entries the result is
        // DEFAULT.
        return entries.values().stream()
                .max(Comparator.comparingInt((Entry entry) -> entry.priority).thenComparingLong(entry -> entry.sequence))
                .map(Entry::resolved)
                .orElse(GravityResolvedState.DEFAULT);
    }

    /**
     * Order follows HashMap iteration, not priority, and the returned list cannot be modified.
     */
    public List<GravityResolvedState> entries() {
        return entries.values().stream().map(Entry::resolved).toList();
    }

    private GravityMutationResult addInternal(String source, Direction direction, int priority, double strength, int duration, GravityTransition transition, boolean noGravity, GravitySourceHandle existing) {
        GravityResolvedState previous = resolved();
        GravityMutationReject reject = validate(source, direction, priority, strength, duration, transition, noGravity);
        if (reject != null) return GravityMutationResult.rejected(reject, previous);
        String canonical = source.toLowerCase(Locale.ROOT);
        Entry prior = entries.get(canonical);
        // A plain add of an existing source id fails. Only replace, which passes its handle, may
        // overwrite an entry.
        if (existing == null && prior != null) {
            return GravityMutationResult.rejected(GravityMutationReject.SOURCE_ALREADY_OWNED, previous);
        }
        // Replace keeps the caller's owner token, so its handle stays current. A new source gets a
        // fresh random token, so a handle kept from a removed source is rejected after that id is
        // added again.
        UUID owner = existing != null ? existing.ownerToken() : (prior == null ? UUID.randomUUID() : prior.ownerToken);
        Entry entry = new Entry(canonical, direction, priority, strength, duration, transition, noGravity, ++nextSequence, owner);
        entries.put(canonical, entry);
        GravitySourceHandle handle = new GravitySourceHandle(canonical, capabilityToken, owner);
        return new GravityMutationResult(true, null, handle, previous, resolved());
    }

    private static GravityMutationReject validate(String source, Direction direction, int priority, double strength, int duration, GravityTransition transition, boolean noGravity) {
        // Source ids must be lowercase namespace:path pairs such as mymod:pull.
        if (source == null || !source.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) return GravityMutationReject.INVALID_SOURCE;
        if (direction == null) return GravityMutationReject.INVALID_DIRECTION;
        if (noGravity ? priority != NO_GRAVITY_PRIORITY : (priority < 0 || priority > SELF_REVERSAL_PRIORITY)) return GravityMutationReject.INVALID_PRIORITY;
        // Strength must be finite, and only directional sources are limited to 0.05 to 4.0.
        if (!Double.isFinite(strength) || (!noGravity && (strength < 0.05D || strength > 4.0D))) return GravityMutationReject.INVALID_STRENGTH;
        // Duration must be positive or exactly -1.
        if (duration == 0 || duration < -1) return GravityMutationReject.INVALID_DURATION;
        if (transition == null || !transition.isValid()) return GravityMutationReject.INVALID_TRANSITION;
        return null;
    }

    private boolean isCurrent(GravitySourceHandle handle) {
        // A handle is current only if this core issued it and its owner token still matches the
        // entry stored under its source.
        if (handle == null || !capabilityToken.equals(handle.capabilityToken())) return false;
        Entry current = entries.get(handle.source());
        return current != null && current.ownerToken.equals(handle.ownerToken());
    }

    private static final class Entry {
        private final String source;
        private final Direction direction;
        private final int priority;
        private final double strength;
        private int duration;
        private final GravityTransition transition;
        private final boolean noGravity;
        private final long sequence;
        private final UUID ownerToken;

        private Entry(String source, Direction direction, int priority, double strength, int duration, GravityTransition transition, boolean noGravity, long sequence, UUID ownerToken) {
            this.source = source;
            this.direction = direction;
            this.priority = priority;
            this.strength = strength;
            this.duration = duration;
            this.transition = transition;
            this.noGravity = noGravity;
            this.sequence = sequence;
            this.ownerToken = ownerToken;
        }

        private GravityResolvedState resolved() {
            return new GravityResolvedState(this.noGravity ? GravityMode.NO_GRAVITY : GravityMode.DIRECTIONAL, this.direction, this.strength, this.source, this.transition);
        }
    }
}

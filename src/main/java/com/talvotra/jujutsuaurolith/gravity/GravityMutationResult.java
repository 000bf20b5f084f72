package com.talvotra.jujutsuaurolith.gravity;

import java.util.Optional;

/** Returned by every public gravity mutation. Rejected mutations do not alter resolved state. */
public record GravityMutationResult(boolean accepted, GravityMutationReject rejection, GravitySourceHandle handle, GravityResolvedState previous, GravityResolvedState current) {
    /**
     * A rejection leaves state untouched, so previous and current are the same value and no handle
     * is issued.
     */
    public static GravityMutationResult rejected(GravityMutationReject rejection, GravityResolvedState current) { return new GravityMutationResult(false, rejection, null, current, current); }
    public Optional<GravitySourceHandle> handleOptional() { return Optional.ofNullable(handle); }
}

/*
 * Carries four unlock flags plus a list of per-barrier entry snapshots.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.List;

public record BarrierControlSnapshot(
        boolean unlocked,
        boolean veilsUnlocked,
        boolean advancedUnlocked,
        boolean masterUnlocked,
        List<BarrierControlEntrySnapshot> barriers
) {
    /**
     * Sets every flag false and uses List.of(), an unmodifiable empty list.
     */
    public static BarrierControlSnapshot empty() {
        return new BarrierControlSnapshot(false, false, false, false, List.of());
    }
}

package com.talvotra.jujutsuaurolith.limb;

/** Per-limb state, each with a numeric id used for syncing. */
public enum LimbState {
    /**
     * Ids travel as single bytes in limb sync packets.
     */
    INTACT(0),
    SEVERED(1),
    REVERSING(2);

    private final int id;

    LimbState(int id) { this.id = id; }

    public int getId() { return id; }

    /**
     * Unknown ids fall back to INTACT instead of failing.
     */
    public static LimbState fromId(int id) {
        for (LimbState s : values()) {
            if (s.id == id) return s;
        }
        return INTACT;
    }
}

/*
 * Defines every control action a barrier interface can request, each paired with a lowercase
 * string id. id() turns a constant into its string, and fromId turns the string back into the
 * constant by scanning values() in order, so the two round-trip.
 */
package com.talvotra.jujutsuaurolith.domain;

public enum BarrierControlAction {
    NEW_BARRIER("new_barrier"),
    DELETE_BARRIER("delete_barrier"),
    RENAME("rename"),
    CREATE("create"),
    COLLAPSE("collapse"),
    TOGGLE_HOTKEY_BIND("toggle_hotkey_bind"),
    DESTABILIZE("destabilize"),
    TELEPORT("teleport"),
    TOGGLE_BUILD_MODE("toggle_build_mode"),
    CLEAR_INTERIOR("clear_interior"),
    TOGGLE_SHELL_ONLY("toggle_shell_only"),
    ADJUST_DIAMETER("adjust_diameter"),
    ADJUST_HEIGHT_SCALE("adjust_height_scale"),
    ADJUST_FLOOR_LEVEL("adjust_floor_level"),
    ADJUST_HARDNESS_TOTAL("adjust_hardness_total"),
    ADJUST_HARDNESS_SHARE("adjust_hardness_share"),
    ADJUST_OFFSET_X("adjust_offset_x"),
    ADJUST_OFFSET_Y("adjust_offset_y"),
    ADJUST_OFFSET_Z("adjust_offset_z"),
    TOGGLE_DEFAULT_PASSTHROUGH("toggle_default_passthrough"),
    TOGGLE_EXCEPTION_MODE("toggle_exception_mode"),
    ADD_SELF_EXCEPTION("add_self_exception"),
    ADD_TARGET_EXCEPTION("add_target_exception"),
    ADD_PLAYER_GROUP_EXCEPTION("add_player_group_exception"),
    ADD_MOB_GROUP_EXCEPTION("add_mob_group_exception"),
    ADD_ENTITY_GROUP_EXCEPTION("add_entity_group_exception"),
    REMOVE_EXCEPTION("remove_exception");

    private final String id;

    BarrierControlAction(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /**
     * The lookup uses action.id.equals(id), so a null argument matches nothing and reaches the
     * exception rather than throwing a NullPointerException. Matching is exact and case-sensitive:
     * "rename" returns RENAME, but "Rename" throws.
     */
    public static BarrierControlAction fromId(String id) {
        for (BarrierControlAction action : values()) {
            if (action.id.equals(id)) {
                return action;
            }
        }
        // An unknown id throws instead of returning null, so callers passing strings not produced
        // by id() must handle IllegalArgumentException.
        throw new IllegalArgumentException("Unknown barrier control action: " + id);
    }
}

package com.talvotra.jujutsuaurolith.limb;

import java.util.Locale;

/**
 * Enum of all severable body parts, each with a serialized name.
 */
public enum LimbType {
    /**
     * Declaration order is the array index used in limb sync packets, so reordering changes what
     * each index means.
     */
    LEFT_ARM("left_arm"),
    RIGHT_ARM("right_arm"),
    LEFT_LEG("left_leg"),
    RIGHT_LEG("right_leg"),
    HEAD("head"),
    BODY("body");

    private final String name;

    LimbType(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    /** Returns true if this is an arm (left or right). */
    public boolean isArm() {
        return this == LEFT_ARM || this == RIGHT_ARM;
    }

    /** Returns true if this is a leg (left or right). */
    public boolean isLeg() {
        return this == LEFT_LEG || this == RIGHT_LEG;
    }

    /** Returns true if this is the head or body. */
    public boolean isVital() {
        return this == HEAD || this == BODY;
    }

    /** Returns true if this is a left-side limb (left arm or left leg). */
    public boolean isLeft() {
        return this == LEFT_ARM || this == LEFT_LEG;
    }

    /** Returns true if this is a right-side limb (right arm or right leg). */
    public boolean isRight() {
        return this == RIGHT_ARM || this == RIGHT_LEG;
    }

    /**
     * Serialized names are tried first, then constant names in any case. "left_arm" and "Left_Arm"
     * both give LEFT_ARM; unknown names give null.
     */
    public static LimbType fromName(String name) {
        for (LimbType type : values()) {
            if (type.name.equals(name)) return type;
        }
        try {
            return LimbType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Out-of-range indices such as -1 or 6 fall back to LEFT_ARM.
     */
    public static LimbType byIndex(int index) {
        LimbType[] values = values();
        return index >= 0 && index < values.length ? values[index] : LEFT_ARM;
    }
}

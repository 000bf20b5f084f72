/*
 * Passes hit context between code on one thread: the attacking entity plus middle-hit and
 * barraging flags, each in its own ThreadLocal, with a flag that was never set read as false.
 * Writers set values first and call clear afterwards.
 */
package com.talvotra.jujutsuaurolith.armor;

import net.minecraft.world.entity.Entity;

public final class SoulSplitTracker {

    private static final ThreadLocal<Entity>  ATTACKER    = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> MIDDLE_HIT  = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> BARRAGING   = new ThreadLocal<>();

    private SoulSplitTracker() {}

    public static void setAttacker(Entity attacker) {
        ATTACKER.set(attacker);
    }

    public static Entity getAttacker() {
        return ATTACKER.get();
    }

    public static void setMiddleHit(boolean middle) {
        MIDDLE_HIT.set(middle);
    }

    public static boolean isMiddleHit() {
        return MIDDLE_HIT.get() != null && MIDDLE_HIT.get();
    }

    public static boolean isBarraging() {
        return BARRAGING.get() != null && BARRAGING.get();
    }

    public static void setBarraging(boolean b) {
        BARRAGING.set(b);
    }

    /**
     * Removes all three values, so a reused thread starts with no attacker and both flags false.
     */
    public static void clear() {
        ATTACKER.remove();
        MIDDLE_HIT.remove();
        BARRAGING.remove();
    }
}

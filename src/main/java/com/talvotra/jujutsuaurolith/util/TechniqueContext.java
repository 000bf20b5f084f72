/*
 * Holds a per-thread flag marking that a technique action is running on the current thread.
 */
package com.talvotra.jujutsuaurolith.util;

/**
 * Per-thread flag marking that a technique action is currently running.
 */
public final class TechniqueContext {

    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private TechniqueContext() {
    }

    public static boolean isActive() {
        return ACTIVE.get();
    }

    /**
     * Clearing removes the thread's value instead of storing false, and isActive then falls back
     * to the FALSE initial value.
     */
    public static void setActive(boolean active) {
        if (active) {
            ACTIVE.set(Boolean.TRUE);
        } else {
            ACTIVE.remove();
        }
    }
}

package com.talvotra.jujutsuaurolith.gravity;

/**
 * Describes how a gravity change is presented. A valid transition has a
 * rotation time between 0 and 40 inclusive.
 */
public record GravityTransition(boolean rotateVelocity, boolean rotateView, boolean alternateCenter, int rotationTime) {
    public static final GravityTransition DEFAULT = new GravityTransition(false, true, false, 10);
    public static final GravityTransition NO_GRAVITY_DEFAULT = new GravityTransition(false, false, false, 10);
    /**
     * Both bounds are inclusive: 0 and 40 pass, while 41 or any negative time gives
     * INVALID_TRANSITION.
     */
    public boolean isValid() { return rotationTime >= 0 && rotationTime <= 40; }
}

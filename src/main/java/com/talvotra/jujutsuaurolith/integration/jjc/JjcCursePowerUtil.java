/*
 * Clamps a raw value to at least 200, so 150 becomes 200 and 350 stays 350.
 */
package com.talvotra.jujutsuaurolith.integration.jjc;

public final class JjcCursePowerUtil {
    private static final double PCPF_FLOOR = 200.0D;

    private JjcCursePowerUtil() {
    }

    public static double effectiveCursePowerFormer(double rawCursePowerFormer) {
        return Math.max(PCPF_FLOOR, rawCursePowerFormer);
    }
}

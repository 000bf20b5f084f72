/*
 * Reports passive flight when either the primary or the secondary technique id exactly equals one
 * of two fixed ids.
 */
package com.talvotra.jujutsuaurolith.transform;

final class TransformationFlightTechniqueUtil {
    private static final double DAGON_TECHNIQUE_ID = 8.0;
    private static final double URO_TECHNIQUE_ID = 38.0;

    private TransformationFlightTechniqueUtil() {
    }

    static boolean hasPassiveFlightTechnique(double primaryTechnique, double secondaryTechnique) {
        return isTechnique(primaryTechnique, DAGON_TECHNIQUE_ID)
                || isTechnique(secondaryTechnique, DAGON_TECHNIQUE_ID)
                || isTechnique(primaryTechnique, URO_TECHNIQUE_ID)
                || isTechnique(secondaryTechnique, URO_TECHNIQUE_ID);
    }

    private static boolean isTechnique(double currentTechnique, double expectedTechnique) {
        // Double.compare needs an exact match, so 8.0 matches but 8.0000001 does not.
        return Double.compare(currentTechnique, expectedTechnique) == 0;
    }
}

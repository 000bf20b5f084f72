// Host stand-in (not shipped with the mod): Minecraft's random number source.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    public RandomSource() {
        this.random = new Random();
    }

    /** create: a new randomly seeded source. */
    public static RandomSource m_216327_() {
        return new RandomSource();
    }

    /** setSeed. */
    public void m_188584_(long seed) {
        random.setSeed(seed);
    }

    /** nextInt(bound): in [0, bound). */
    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }

    /** nextFloat: in [0, 1). */
    public float m_188501_() {
        return random.nextFloat();
    }

    /** nextDouble: in [0, 1). */
    public double m_188500_() {
        return random.nextDouble();
    }

    /** nextGaussian: mean 0, deviation 1. */
    public double m_188583_() {
        return random.nextGaussian();
    }
}

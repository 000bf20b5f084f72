// Host stand-in (not shipped with the mod): Minecraft's math helpers.
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    /** floor(double). */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** ceil(float). */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** ceil(double). */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** clamp(int). */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(float). */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double). */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** equal(float, float): within 1.0E-5. */
    public static boolean m_14033_(float a, float b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    /** wrapDegrees(float): into [-180, 180). */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** lerp(float). */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp(double). */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** length(x, y, z). */
    public static double m_184648_(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }
}

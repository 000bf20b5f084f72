// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.core;

public class SectionPos {
    public static int m_123171_(int a0) { return a0 >> 4; }
    public static int m_123223_(int a0) { return a0 << 4; }
}

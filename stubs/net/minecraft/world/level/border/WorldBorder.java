// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.border;

/** The default border, centred on 0,0 and 59,999,968 wide. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;
    public WorldBorder() {}
    public double m_61955_() { return centerX - size / 2.0D; }
    public double m_61956_() { return centerZ - size / 2.0D; }
    public double m_61957_() { return centerX + size / 2.0D; }
    public double m_61958_() { return centerZ + size / 2.0D; }
    public boolean m_61937_(net.minecraft.core.BlockPos a0) {
        return a0.m_123341_() + 1 > m_61955_() && a0.m_123341_() < m_61957_() && a0.m_123343_() + 1 > m_61956_() && a0.m_123343_() < m_61958_();
    }
    public void m_61949_(double a0, double a1) { centerX = a0; centerZ = a1; }
    public void m_61917_(double a0) { size = a0; }
}

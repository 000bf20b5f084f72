// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    public FoodData() {}
    public int m_38702_() { return foodLevel; }
    public void m_38705_(int a0) { foodLevel = a0; }
    public float m_38722_() { return saturationLevel; }
    public void m_38717_(float a0) { saturationLevel = a0; }
    public float m_150380_() { return exhaustionLevel; }
    public void m_150378_(float a0) { exhaustionLevel = a0; }
    public void m_38703_(float a0) { exhaustionLevel = Math.min(exhaustionLevel + a0, 40.0F); }
}

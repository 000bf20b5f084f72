// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;
    public RangedAttribute(java.lang.String a0, double a1, double a2, double a3) { super(a0, a1); minValue = a2; maxValue = a3; }
    public double m_22115_() { return minValue; }
    public double m_22120_() { return maxValue; }
    @Override public double m_6740_(double a0) { return Double.isNaN(a0) ? minValue : Math.max(minValue, Math.min(maxValue, a0)); }
}

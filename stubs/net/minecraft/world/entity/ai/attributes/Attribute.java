// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final java.lang.String descriptionId;
    private final double defaultValue;
    private boolean syncable;
    protected Attribute(java.lang.String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }
    public double m_22082_() { return defaultValue; }
    public java.lang.String m_22087_() { return descriptionId; }
    public Attribute m_22084_(boolean a0) { syncable = a0; return this; }
    public boolean m_22086_() { return syncable; }
    public double m_6740_(double a0) { return a0; }
}

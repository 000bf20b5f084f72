// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    private final java.util.UUID id;
    private final java.lang.String name;
    private final double amount;
    private final Operation operation;
    public AttributeModifier(java.lang.String a0, double a1, Operation a2) { this(java.util.UUID.randomUUID(), a0, a1, a2); }
    public AttributeModifier(java.util.UUID a0, java.lang.String a1, double a2, Operation a3) { id = a0; name = a1; amount = a2; operation = a3; }
    public java.util.UUID m_22209_() { return id; }
    public java.lang.String m_22214_() { return name; }
    public double m_22218_() { return amount; }
    public Operation m_22217_() { return operation; }
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }
}

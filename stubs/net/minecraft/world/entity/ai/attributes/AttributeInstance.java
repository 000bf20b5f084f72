// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.ai.attributes;

/** Keeps the base value and the modifiers; the value is worked out as in the host. */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final java.util.Map<java.util.UUID, AttributeModifier> modifiers = new java.util.LinkedHashMap<>();
    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.baseValue = attribute == null ? 0.0D : attribute.m_22082_(); }
    public Attribute m_22099_() { return attribute; }
    public double m_22115_() { return baseValue; }
    public void m_22100_(double a0) { baseValue = a0; }
    public double m_22135_() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0D + m.m_22218_();
        return attribute == null ? result : attribute.m_6740_(result);
    }
    public java.util.Set<AttributeModifier> m_22122_() { return new java.util.LinkedHashSet<>(modifiers.values()); }
    public AttributeModifier m_22111_(java.util.UUID a0) { return modifiers.get(a0); }
    public boolean m_22109_(AttributeModifier a0) { return modifiers.containsKey(a0.m_22209_()); }
    public void m_22118_(AttributeModifier a0) {
        if (modifiers.putIfAbsent(a0.m_22209_(), a0) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    /**
     * Permanent modifiers are kept just like transient ones here, whereas Minecraft also records
     * permanent ones so they are saved with the entity.
     */
    public void m_22125_(AttributeModifier a0) { m_22118_(a0); }
    public void m_22120_(java.util.UUID a0) { modifiers.remove(a0); }
    public void m_22130_(AttributeModifier a0) { modifiers.remove(a0.m_22209_()); }
    public boolean m_22127_(java.util.UUID a0) { return modifiers.remove(a0) != null; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.ai.attributes;

/** The attribute instances of one living entity, made on first use. */
public class AttributeMap {
    private final java.util.Map<Attribute, AttributeInstance> instances = new java.util.HashMap<>();
    public AttributeMap() {}
    public AttributeInstance m_22146_(Attribute a0) { return a0 == null ? null : instances.computeIfAbsent(a0, AttributeInstance::new); }
    public boolean m_22171_(Attribute a0) { return a0 != null; }
    public double m_22181_(Attribute a0) { return m_22146_(a0).m_22135_(); }
    public double m_22185_(Attribute a0) { return m_22146_(a0).m_22115_(); }
}

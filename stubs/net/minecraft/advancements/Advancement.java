// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.advancements;

public class Advancement {
    private final net.minecraft.resources.ResourceLocation id;
    private final java.util.Set<String> criteria;
    public Advancement(net.minecraft.resources.ResourceLocation id, java.util.Set<String> criteria) { this.id = id; this.criteria = java.util.Set.copyOf(criteria); }
    public net.minecraft.resources.ResourceLocation m_138327_() { return id; }
    public java.util.Set<String> m_138325_() { return criteria; }
}

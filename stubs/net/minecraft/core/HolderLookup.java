// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.core;

/** Looks entries of one registry up by key. */
public class HolderLookup<T> {
    private final Registry<T> registry;
    public HolderLookup(Registry<T> registry) { this.registry = registry; }
    public java.util.Optional<Holder.Reference<T>> m_254902_(net.minecraft.resources.ResourceKey<T> a0) { return java.util.Optional.of(registry.m_246971_(a0)); }
}

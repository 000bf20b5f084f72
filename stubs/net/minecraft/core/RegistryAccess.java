// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.core;

/** One registry per registry key, made empty on first use. */
public class RegistryAccess {
    private final java.util.Map<net.minecraft.resources.ResourceKey<?>, Registry<?>> registries = new java.util.concurrent.ConcurrentHashMap<>();
    public RegistryAccess() {}
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> a0) {
        return (Registry<E>) registries.computeIfAbsent(a0, k -> new MappedRegistry<>());
    }
    public <E> java.util.Optional<Registry<E>> m_6632_(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> a0) {
        return java.util.Optional.of(m_175515_(a0));
    }
}

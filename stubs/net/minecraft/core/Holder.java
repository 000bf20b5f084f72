// Host stand-in (not shipped with the mod): a reference to a registry entry, by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** unwrapKey: the key of the entry this holder refers to, if it refers to one. */
    Optional<ResourceKey<T>> m_203543_();

    /** The holder of one registry entry; a MappedRegistry hands out one per key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        Reference(ResourceKey<T> key) {
            this.key = key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}

// Host stand-in (not shipped with the mod): a registry, the id <-> value table of one kind of game object.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** getKey: the id value is registered under, or null when it is not registered. */
    ResourceLocation m_7981_(T value);

    /** get: the value registered under id, or null. */
    T m_7745_(ResourceLocation id);

    /** getHolderOrThrow: the holder of the entry key names (see MappedRegistry for unregistered keys). */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);
}

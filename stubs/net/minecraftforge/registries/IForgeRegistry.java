// Host stand-in (not shipped with the mod): Forge's view of a registry, by ResourceLocation.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** Puts value under key; DeferredRegister does this when its RegisterEvent is posted. */
    void register(ResourceLocation key, V value);

    /** The value registered under key, or null. */
    V getValue(ResourceLocation key);

    /** Whether anything is registered under key. */
    boolean containsKey(ResourceLocation key);

    /** The id value is registered under, or null. */
    ResourceLocation getKey(V value);
}

// Host stand-in (not shipped with the mod): the one table behind both a ForgeRegistries and a BuiltInRegistries field.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;

final class ForgeRegistry<V> extends MappedRegistry<V> implements IForgeRegistry<V> {
    @Override
    public V getValue(ResourceLocation key) {
        return m_7745_(key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return m_7745_(key) != null;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return m_7981_(value);
    }
}

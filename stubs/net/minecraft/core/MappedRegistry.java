// Host stand-in (not shipped with the mod): the working registry, keeping id -> value and value -> id.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Entries are put in by register (the stand-in's own entry point: DeferredRegister and host stand-ins
 * call it). Values are matched by identity.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> idByValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new HashMap<>();

    /** Puts value under id; registering an id again replaces its value. */
    public synchronized void register(ResourceLocation id, T value) {
        Objects.requireNonNull(value, () -> "Null value registered under " + id);
        T old = byId.put(id, value);
        if (old != null)
            idByValue.remove(old);
        idByValue.put(value, id);
        Holder.Reference<T> holder = holders.get(id);
        if (holder != null)
            holder.bindValue(value);
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        return idByValue.get(value);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        return byId.get(id);
    }

    /**
     * The stand-in loads no data packs, so a key nothing registered (a damage type, say) still gets its
     * holder, with no value bound, instead of an exception.
     */
    @Override
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return holders.computeIfAbsent(key.m_135782_(), id -> {
            Holder.Reference<T> holder = new Holder.Reference<>(key);
            holder.bindValue(byId.get(id));
            return holder;
        });
    }
}

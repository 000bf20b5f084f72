// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Keeps one saved-data object per name (made with the supplier on first use; nothing is read from disk). */
public class DimensionDataStorage {
    private final java.util.Map<String, SavedData> cache = new java.util.HashMap<>();
    public DimensionDataStorage() {}
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(java.util.function.Function<CompoundTag, T> a0, java.util.function.Supplier<T> a1, String a2) {
        return (T) cache.computeIfAbsent(a2, k -> a1.get());
    }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(java.util.function.Function<CompoundTag, T> a0, String a1) { return (T) cache.get(a1); }
    public void m_164855_(String a0, SavedData a1) { cache.put(a0, a1); }
}

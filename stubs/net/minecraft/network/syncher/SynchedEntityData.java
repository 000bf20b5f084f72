// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.network.syncher;

/** Keeps the values set on an entity's data slots (unset slots read as null). */
public class SynchedEntityData {
    private final java.util.Map<EntityDataAccessor<?>, Object> values = new java.util.HashMap<>();
    public SynchedEntityData(net.minecraft.world.entity.Entity entity) {}
    public <T> void m_135372_(EntityDataAccessor<T> a0, T a1) { values.putIfAbsent(a0, a1); }
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> a0) { return (T) values.get(a0); }
    public <T> void m_135381_(EntityDataAccessor<T> a0, T a1) { values.put(a0, a1); }
}

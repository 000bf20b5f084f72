// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;
    public EntityDataAccessor(int id) { this.id = id; }
    public int m_135015_() { return id; }
}

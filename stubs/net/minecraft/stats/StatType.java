// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.stats;

public class StatType<T> {
    private final java.util.Map<T, Stat<T>> stats = new java.util.concurrent.ConcurrentHashMap<>();
    public StatType() {}
    public Stat<T> m_12902_(T a0) { return a0 == null ? new Stat<>(this, null) : stats.computeIfAbsent(a0, v -> new Stat<>(this, v)); }
}

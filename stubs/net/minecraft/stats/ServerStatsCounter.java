// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.stats;

/** Keeps each stat's value. */
public class ServerStatsCounter {
    private final java.util.Map<Stat<?>, Integer> values = new java.util.HashMap<>();
    public ServerStatsCounter() {}
    public int m_13015_(Stat<?> a0) { return values.getOrDefault(a0, 0); }
    public void m_6085_(net.minecraft.world.entity.player.Player a0, Stat<?> a1, int a2) { values.put(a1, a2); }
    public void m_13023_(net.minecraft.world.entity.player.Player a0, Stat<?> a1, int a2) { values.put(a1, m_13015_(a1) + a2); }
}

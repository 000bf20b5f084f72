// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

/** Keeps each item's cooldown length (it does not run down: nothing ticks it). */
public class ItemCooldowns {
    private final java.util.Map<Item, Integer> cooldowns = new java.util.HashMap<>();
    public ItemCooldowns() {}
    public boolean m_41519_(Item a0) { return cooldowns.containsKey(a0); }
    public float m_41521_(Item a0, float a1) { return m_41519_(a0) ? 1.0F : 0.0F; }
    public void m_41524_(Item a0, int a1) { if (a1 > 0) cooldowns.put(a0, a1); else cooldowns.remove(a0); }
    public void m_41527_(Item a0) { cooldowns.remove(a0); }
}

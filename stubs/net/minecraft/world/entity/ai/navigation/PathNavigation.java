// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public PathNavigation() {}
    public void m_26573_() {}
    public boolean m_26571_() { return true; }
}

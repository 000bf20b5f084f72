// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.material;

/** The stand-in keeps no fluids: every fluid state is empty. */
public class FluidState {
    public static final FluidState EMPTY = new FluidState();
    public boolean m_76178_() { return true; }
}

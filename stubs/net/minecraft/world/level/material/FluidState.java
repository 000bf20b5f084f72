// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.world.level.material;

/** The stand-in keeps no fluids: every fluid state is empty. */
public class FluidState {
    public static final FluidState EMPTY = new FluidState();
    public boolean m_76178_() { return true; }
}

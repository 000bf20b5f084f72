// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public LevelRenderer() {}
    public static int m_109541_(net.minecraft.client.multiplayer.ClientLevel a0, net.minecraft.core.BlockPos a1) { return 0; }
}

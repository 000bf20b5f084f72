// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public LevelRenderer() {}
    public static int m_109541_(net.minecraft.client.multiplayer.ClientLevel a0, net.minecraft.core.BlockPos a1) { return 0; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    public ClientLevel() { super(f_46428_, true); }
    /** getChunkSource */
    public ClientChunkCache m_7726_() { return chunkSource; }
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID a0) { return null; }
}

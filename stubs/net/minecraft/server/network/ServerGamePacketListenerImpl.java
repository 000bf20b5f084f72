// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server.network;

/** A player's connection: sending does nothing; teleport moves the player. */
public class ServerGamePacketListenerImpl {
    public final net.minecraft.server.MinecraftServer f_9745_;
    public net.minecraft.server.level.ServerPlayer f_9743_;
    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer a0, net.minecraft.server.level.ServerPlayer a1) { f_9745_ = a0; f_9743_ = a1; }
    public void m_9829_(net.minecraft.network.protocol.Packet<?> a0) {}
    public void m_9774_(double a0, double a1, double a2, float a3, float a4) { f_9743_.m_7678_(a0, a1, a2, a3, a4); }
}

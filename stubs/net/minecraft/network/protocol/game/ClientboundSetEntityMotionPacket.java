// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final int id;
    private final net.minecraft.world.phys.Vec3 motion;
    public ClientboundSetEntityMotionPacket(net.minecraft.world.entity.Entity a0) { this(a0.m_19879_(), a0.m_20184_()); }
    public ClientboundSetEntityMotionPacket(int a0, net.minecraft.world.phys.Vec3 a1) { id = a0; motion = a1; }
    public int m_133192_() { return id; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket implements net.minecraft.network.protocol.Packet<Object> {
    public ServerboundMovePlayerPacket() {}
    public double m_134129_(double a0) { return 0.0D; }
    public double m_134140_(double a0) { return 0.0D; }
    public double m_134146_(double a0) { return 0.0D; }
}

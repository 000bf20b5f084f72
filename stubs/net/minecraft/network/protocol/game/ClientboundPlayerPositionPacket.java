// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerPositionPacket implements net.minecraft.network.protocol.Packet<Object> {
    public ClientboundPlayerPositionPacket() {}
}

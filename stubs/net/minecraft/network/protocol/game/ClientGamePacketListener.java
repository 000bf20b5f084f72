// Host stand-in (not shipped with the mod): the client side's handler of game packets (only named by packet types).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}

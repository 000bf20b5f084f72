// Host stand-in (not shipped with the mod): Forge's network helpers used by entities.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    private NetworkHooks() {
    }

    /**
     * The packet that spawns the entity on clients. In the loopback the client sees the server's
     * entities directly, so there is nothing to send: null.
     */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }
}

// Host stand-in (not shipped with the mod): network event, whose Context is handed to packet handlers.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** What a packet handler knows about the packet it handles. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** Stand-in constructor, used by SimpleChannel's loopback: sender is null for client-bound packets. */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** There is no separate main thread in the stand-in: the work runs at once, here. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** The player who sent a server-bound packet; null for a client-bound one. */
        public ServerPlayer getSender() {
            return sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        /** Stand-in hook for tests: whether the handler marked the packet handled. */
        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.LogicalSide;

/** Posted by the host at the START and END of each tick (of the server, each player, the client). */
public class TickEvent extends net.minecraftforge.eventbus.api.Event {
    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START, END;
    }

    public static class ServerTickEvent extends TickEvent {
        private final BooleanSupplier haveTime;
        private final MinecraftServer server;

        public ServerTickEvent(BooleanSupplier haveTime, Phase phase, MinecraftServer server) {
            super(phase);
            this.haveTime = haveTime;
            this.server = server;
        }

        public MinecraftServer getServer() { return server; }
    }

    public static class PlayerTickEvent extends TickEvent {
        public final Player player;
        /** The side ticking the player: a server player ticks on the server, any other on the client. */
        public final LogicalSide side;

        public PlayerTickEvent(Phase phase, Player player) {
            super(phase);
            this.player = player;
            this.side = player instanceof ServerPlayer ? LogicalSide.SERVER : LogicalSide.CLIENT;
        }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}

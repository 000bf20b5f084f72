// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;

/** The local player joining, leaving or respawning. */
public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    private final LocalPlayer player;
    protected ClientPlayerNetworkEvent(LocalPlayer player) { this.player = player; }
    public LocalPlayer getPlayer() { return player; }
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) { super(player); }
    }
    /** player may be null when the connection closes before a player exists. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) { super(player); }
    }
    /** The local player replaced by a new one, as on respawn; getPlayer is the new player. */
    public static class Clone extends ClientPlayerNetworkEvent {
        public Clone(LocalPlayer newPlayer) { super(newPlayer); }
    }
}

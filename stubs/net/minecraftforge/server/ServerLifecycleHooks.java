// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** The running server, as the host sets it when the server starts (null while none runs). */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Stand-in hook for the example program and tests: the server that getCurrentServer reports. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}

// Host stand-in (not shipped with the mod): the way a play packet travels (client to server or server to client).
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}

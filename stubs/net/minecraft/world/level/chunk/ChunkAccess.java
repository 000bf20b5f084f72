// Host stand-in (not shipped with the mod): Minecraft's base of chunks (kept to what is named).
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}

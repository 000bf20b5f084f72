// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.world.level;

public interface WorldGenLevel extends net.minecraft.world.level.ServerLevelAccessor {
}

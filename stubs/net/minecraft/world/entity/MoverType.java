// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}

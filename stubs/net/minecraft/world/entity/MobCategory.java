// Host stand-in (not shipped with the mod): Minecraft's spawn category of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}

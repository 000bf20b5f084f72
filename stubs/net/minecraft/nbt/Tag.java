// Host stand-in (not shipped with the mod): Minecraft's NBT tag base type.
package net.minecraft.nbt;

public interface Tag {
    int TAG_DOUBLE = 6;
    int TAG_COMPOUND = 10;

    /** copy (deep). */
    Tag m_6426_();

    /** getId: the standard NBT type id (1 byte .. 12 long array). */
    byte m_7060_();

    /** getAsString. */
    String m_7916_();
}

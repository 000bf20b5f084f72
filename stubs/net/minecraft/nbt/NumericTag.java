// Host stand-in (not shipped with the mod): Minecraft's base for numeric NBT tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    abstract long asLong();

    abstract double asDouble();

    int asInt() {
        return (int) asLong();
    }

    float asFloat() {
        return (float) asDouble();
    }

    byte asByte() {
        return (byte) asInt();
    }

    @Override
    public String m_7916_() {
        return toString();
    }
}

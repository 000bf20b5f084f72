// Host stand-in (not shipped with the mod): Minecraft's NBT long tag.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    final long value;

    LongTag(long value) {
        this.value = value;
    }

    @Override
    long asLong() {
        return value;
    }

    @Override
    double asDouble() {
        return value;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTag other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}

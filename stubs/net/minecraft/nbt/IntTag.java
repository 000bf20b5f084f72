// Host stand-in (not shipped with the mod): Minecraft's NBT int tag.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    final int value;

    IntTag(int value) {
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
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag other && other.value == value;
    }

    @Override
    public int hashCode() {
        // Minecraft hashes to the value itself; this differs for negative values.
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}

// Host stand-in (not shipped with the mod): Minecraft's NBT byte tag.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    final byte value;

    ByteTag(byte value) {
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
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteTag other && other.value == value;
    }

    @Override
    public int hashCode() {
        // Minecraft hashes to the byte itself; this differs for negative bytes.
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}

// Host stand-in (not shipped with the mod): Minecraft's NBT double tag.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    final double value;

    DoubleTag(double value) {
        this.value = value;
    }

    @Override
    long asLong() {
        return (long) Math.floor(value);
    }

    @Override
    int asInt() {
        return (int) Math.floor(value);
    }

    @Override
    double asDouble() {
        return value;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DoubleTag other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}

// Host stand-in (not shipped with the mod): Minecraft's NBT float tag.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    final float value;

    FloatTag(float value) {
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
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatTag other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}

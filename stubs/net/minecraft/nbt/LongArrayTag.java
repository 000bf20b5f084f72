// Host stand-in (not shipped with the mod): Minecraft's NBT long-array tag.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's class is also a list of long tags; this stub offers no element access.
 */
public class LongArrayTag implements Tag {
    final long[] value;

    LongArrayTag(long[] value) {
        this.value = value;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public byte m_7060_() {
        return 12;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < value.length; i++) {
            sb.append(i == 0 ? "" : ",").append(value[i]).append("L");
        }
        return sb.append(']').toString();
    }
}

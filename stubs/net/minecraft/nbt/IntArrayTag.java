// Host stand-in (not shipped with the mod): Minecraft's NBT int-array tag.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's class is also a list of int tags; this stub offers no element access.
 */
public class IntArrayTag implements Tag {
    final int[] value;

    IntArrayTag(int[] value) {
        this.value = value;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public byte m_7060_() {
        return 11;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) {
            sb.append(i == 0 ? "" : ",").append(value[i]).append("");
        }
        return sb.append(']').toString();
    }
}

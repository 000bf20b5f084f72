package com.talvotra.jujutsuaurolith.cycler;

import java.util.BitSet;
import java.util.List;

/**
 * Pure helpers for the cycler availability bit-lane's wire format. Stateless;
 * no Forge / Minecraft / network references.
 *
 * <p>The bit array is indexed by position in the editor-ordered move list the
 * server derived. {@link #orderHash(List)} versions that ordering so bits can
 * be matched against the list they were built for.
 */
public final class CyclerAvailabilityBits {

    private CyclerAvailabilityBits() {
    }

    /** Java list hash of the move ids in order. */
    public static int orderHash(List<String> moveIds) {
        // Same formula as List.hashCode, with a null id counted as 0. For example, ["a"] gives 31
        // * 1 + 97 = 128. Overflow wraps silently.
        int hash = 1;
        for (String id : moveIds) {
            hash = 31 * hash + (id == null ? 0 : id.hashCode());
        }
        return hash;
    }

    public static byte[] toBytes(BitSet bits) {
        // Trailing zero bytes are dropped, so an all-clear set encodes as an empty array and the
        // array length does not carry the bit count.
        return bits.toByteArray();
    }

    /** Rebuilds the set bits, dropping anything past {@code bitCount}. LSB-first
     * packing keeps bit {@code i} at {@code bytes[i >> 3] & (1 << (i & 7))}. */
    public static BitSet fromBytes(byte[] bytes, int bitCount) {
        BitSet bits = BitSet.valueOf(bytes);
        // Clears bits at and above bitCount; a negative bitCount clears everything.
        if (bitCount < bits.length()) {
            bits.clear(Math.max(0, bitCount), bits.length());
        }
        return bits;
    }

    public static boolean get(byte[] bytes, int bitCount, int index) {
        // An out-of-range index or null bytes read as unset.
        if (index < 0 || index >= bitCount || bytes == null) {
            return false;
        }
        int byteIndex = index >> 3;
        // Bytes trimmed off by toBytes read as unset, matching the all-zero tail they stood for.
        if (byteIndex >= bytes.length) {
            return false;
        }
        return (bytes[byteIndex] & (1 << (index & 7))) != 0;
    }
}

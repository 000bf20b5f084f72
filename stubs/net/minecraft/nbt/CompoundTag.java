// Host stand-in (not shipped with the mod): Minecraft's NBT compound tag, a map of typed values by key.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** The type id stored under the key, 0 if absent. */
    private byte typeOf(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    private NumericTag number(String key) {
        return m_128425_(key, 99) ? (NumericTag) tags.get(key) : null;
    }

    /** put(String, Tag): returns the previous tag. */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, value);
    }

    /** putInt. */
    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    /** putLong. */
    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    /** putFloat. */
    public void m_128350_(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    /** putDouble. */
    public void m_128347_(String key, double value) {
        tags.put(key, new DoubleTag(value));
    }

    /** putString. */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    /** putBoolean (stored as a byte). */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    /** putIntArray. */
    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    /** putLongArray. */
    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    /** putUUID (stored as an int array of four). */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** hasUUID. */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.value.length == 4;
    }

    /** getUUID: fails like the host when the key holds no UUID. */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag array) || array.value.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4");
        }
        int[] v = array.value;
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** get: the raw tag, or null. */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** contains(key). */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, typeId): 99 matches any numeric type (1..6). */
    public boolean m_128425_(String key, int type) {
        int actual = typeOf(key);
        if (actual == type) {
            return true;
        }
        return type == 99 && actual >= 1 && actual <= 6;
    }

    /** getInt. */
    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.asInt();
    }

    /** getLong. */
    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.asLong();
    }

    /** getFloat. */
    public float m_128457_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0F : n.asFloat();
    }

    /** getDouble. */
    public double m_128459_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0D : n.asDouble();
    }

    /** getBoolean: a non-zero byte. */
    public boolean m_128471_(String key) {
        NumericTag n = number(key);
        return n != null && n.asByte() != 0;
    }

    /** getString. */
    public String m_128461_(String key) {
        return m_128425_(key, 8) ? tags.get(key).m_7916_() : "";
    }

    /** getIntArray. */
    public int[] m_128465_(String key) {
        return m_128425_(key, 11) ? ((IntArrayTag) tags.get(key)).value : new int[0];
    }

    /** getLongArray. */
    public long[] m_128467_(String key) {
        return m_128425_(key, 12) ? ((LongArrayTag) tags.get(key)).value : new long[0];
    }

    /** getCompound: the stored compound, or a new empty one (not stored). */
    public CompoundTag m_128469_(String key) {
        return m_128425_(key, 10) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    /** getList: the stored list if its elements are of the type (or it is empty), else a new empty one. */
    public ListTag m_128437_(String key, int type) {
        if (typeOf(key) == 9) {
            ListTag list = (ListTag) tags.get(key);
            if (!list.isEmpty() && list.elementType() != type) {
                return new ListTag();
            }
            return list;
        }
        return new ListTag();
    }

    /** getAllKeys: a live view of the keys. */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** remove. */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /** isEmpty. */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** merge: copies every entry of the other in, merging nested compounds; returns this. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag otherChild && tags.get(entry.getKey()) instanceof CompoundTag child) {
                child.m_128391_(otherChild);
            } else {
                tags.put(entry.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    /** The entries, for serialization. */
    Map<String, Tag> entries() {
        return tags;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            copy.tags.put(entry.getKey(), entry.getValue().m_6426_());
        }
        return copy;
    }

    @Override
    public byte m_7060_() {
        return 10;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag other && Objects.equals(tags, other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return sb.append('}').toString();
    }
}

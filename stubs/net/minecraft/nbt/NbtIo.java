// Host stand-in (not shipped with the mod): Minecraft's NBT binary reader/writer (standard NBT format).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private NbtIo() {
    }

    /** readCompressed: a gzip-compressed root compound. */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        }
    }

    /** writeCompressed: a gzip-compressed root compound. */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    /** Writes a named root compound (type id, empty name, payload). */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        writePayload(tag, out);
    }

    /** Reads a named root compound written by {@link #write}. */
    public static CompoundTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(id, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) {
            out.writeByte(t.value);
        } else if (tag instanceof IntTag t) {
            out.writeInt(t.value);
        } else if (tag instanceof LongTag t) {
            out.writeLong(t.value);
        } else if (tag instanceof FloatTag t) {
            out.writeFloat(t.value);
        } else if (tag instanceof DoubleTag t) {
            out.writeDouble(t.value);
        } else if (tag instanceof StringTag t) {
            out.writeUTF(t.value);
        } else if (tag instanceof ListTag t) {
            out.writeByte(t.elementType());
            out.writeInt(t.size());
            for (Tag element : t) {
                writePayload(element, out);
            }
        } else if (tag instanceof CompoundTag t) {
            for (Map.Entry<String, Tag> entry : t.entries().entrySet()) {
                out.writeByte(entry.getValue().m_7060_());
                out.writeUTF(entry.getKey());
                writePayload(entry.getValue(), out);
            }
            out.writeByte(0);
        } else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.value.length);
            for (int v : t.value) {
                out.writeInt(v);
            }
        } else if (tag instanceof LongArrayTag t) {
            out.writeInt(t.value.length);
            for (long v : t.value) {
                out.writeLong(v);
            }
        } else {
            throw new IOException("Unsupported tag " + tag.getClass().getName());
        }
    }

    private static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        // Ids 2 (short) and 7 (byte array), which Minecraft reads, reach the default branch here
        // and throw an IOException.
        switch (id) {
            case 1:
                return new ByteTag(in.readByte());
            case 3:
                return new IntTag(in.readInt());
            case 4:
                return new LongTag(in.readLong());
            case 5:
                return new FloatTag(in.readFloat());
            case 6:
                return new DoubleTag(in.readDouble());
            case 8:
                return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int size = in.readInt();
                // A list read empty keeps element type 0 here, so it is written back with type 0,
                // while Minecraft's list keeps the element type it read.
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in, depth + 1));
                }
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                byte type;
                while ((type = in.readByte()) != 0) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(type, in, depth + 1));
                }
                return compound;
            }
            case 11: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            case 12: {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readLong();
                }
                return new LongArrayTag(values);
            }
            default:
                throw new IOException("Unsupported NBT tag type " + id);
        }
    }
}

// Host stand-in (not shipped with the mod): Minecraft's packet byte buffer (standalone; reads back what was written, in order).
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Unlike Minecraft's class, which wraps a Netty buffer passed to its constructor, this stub owns a
 * growable array and reads and writes multi-byte values big-endian, as Netty does by default.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + count));
        }
    }

    private void checkReadable(int count) {
        if (readerIndex + count > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    private void put(long value, int bytes) {
        ensureWritable(bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            data[writerIndex++] = (byte) (value >>> (i * 8));
        }
    }

    private long take(int bytes) {
        checkReadable(bytes);
        long value = 0L;
        for (int i = 0; i < bytes; i++) {
            value = value << 8 | (data[readerIndex++] & 0xFFL);
        }
        return value;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        put(value, 1);
        return this;
    }

    public byte readByte() {
        return (byte) take(1);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        put(value, 4);
        return this;
    }

    public int readInt() {
        return (int) take(4);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToRawIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        put(Double.doubleToRawLongBits(value), 8);
        return this;
    }

    public double readDouble() {
        return Double.longBitsToDouble(take(8));
    }

    /** writeVarInt: 7 bits a byte, high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** readVarInt. */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    /** writeUtf(String). */
    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, DEFAULT_MAX_STRING_LENGTH);
    }

    /** writeUtf(String, maxLength): varint byte length, then UTF-8 bytes. */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    /** readUtf(). */
    public String m_130277_() {
        return m_130136_(DEFAULT_MAX_STRING_LENGTH);
    }

    /** readUtf(maxLength). */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        checkReadable(length);
        String value = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    /** writeUUID. */
    public FriendlyByteBuf m_130077_(UUID value) {
        put(value.getMostSignificantBits(), 8);
        put(value.getLeastSignificantBits(), 8);
        return this;
    }

    /** readUUID. */
    public UUID m_130259_() {
        long most = take(8);
        long least = take(8);
        return new UUID(most, least);
    }

    /** writeEnum: the ordinal as a varint. */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum. */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** writeBlockPos: the packed long. */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        put(pos.m_121878_(), 8);
        return this;
    }

    /** readBlockPos. */
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(take(8));
    }

    /** writeNbt: a nullable compound (a single end byte for null). */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            return writeByte(0);
        }
        try {
            NbtIo.write(tag, new DataOutputStream(new OutputStream() {
                @Override
                public void write(int b) {
                    writeByte(b);
                }
            }));
        } catch (IOException e) {
            // Minecraft wraps this failure in Netty's EncoderException rather than an
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt: the compound written by {@link #m_130079_}, or null. */
    public CompoundTag m_130260_() {
        checkReadable(1);
        if (data[readerIndex] == 0) {
            readerIndex++;
            return null;
        }
        // Minecraft's readNbt reads through a byte quota and wraps failures in EncoderException;
        // this stub sets no quota and throws IllegalStateException.
        try {
            return NbtIo.read(new DataInputStream(new InputStream() {
                @Override
                public int read() {
                    return readableBytes() > 0 ? readByte() & 0xFF : -1;
                }
            }));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;
    public ChunkPos(int a0, int a1) { f_45578_ = a0; f_45579_ = a1; }
    public ChunkPos(long a0) { this((int) a0, (int) (a0 >> 32)); }
    public ChunkPos(net.minecraft.core.BlockPos a0) { this(a0.m_123341_() >> 4, a0.m_123343_() >> 4); }
    public static long m_45589_(int a0, int a1) { return (long) a0 & 4294967295L | ((long) a1 & 4294967295L) << 32; }
    public long m_45588_() { return m_45589_(f_45578_, f_45579_); }
    public int m_45604_() { return f_45578_ << 4; }
    public int m_45605_() { return f_45579_ << 4; }
    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }
    @Override public int hashCode() { return Long.hashCode(m_45588_()); }
    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}

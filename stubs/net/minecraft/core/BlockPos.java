// Host stand-in (not shipped with the mod): Minecraft's immutable block position (+ its mutable cursor).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    /** ZERO. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** asLong(x, y, z): packs 26 bits of x, 26 of z and 12 of y. */
    public static long m_121882_(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) z & XZ_MASK) << Z_SHIFT | (long) y & Y_MASK;
    }

    /** of(long): unpacks {@link #m_121882_}. */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    /** containing(x, y, z): the block holding the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(Position). */
    public static BlockPos m_274446_(Vec3 pos) {
        return m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** betweenClosed: every position of the box, corners included. */
    public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2);
        int maxY = Math.max(y1, y2);
        int maxZ = Math.max(z1, z2);
        // This stub builds every position up front as a separate immutable BlockPos, with x
        // varying fastest, then y, then z. Minecraft's betweenClosed instead iterates lazily and
        // hands out one MutableBlockPos cursor that moves at each step. Code that keeps the
        // yielded positions without calling immutable therefore works here but not in the game.
        List<BlockPos> positions = new ArrayList<>();
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    /** asLong. */
    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    /** offset(dx, dy, dz). */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** relative(Direction). */
    public BlockPos m_121945_(Direction direction) {
        return new BlockPos(m_123341_() + direction.m_122429_(), m_123342_() + direction.m_122430_(), m_123343_() + direction.m_122431_());
    }

    /** above. */
    public BlockPos m_7494_() {
        return m_121945_(Direction.UP);
    }

    /** below. */
    public BlockPos m_7495_() {
        return m_121945_(Direction.DOWN);
    }

    /** north. */
    public BlockPos m_122012_() {
        return m_121945_(Direction.NORTH);
    }

    /** south. */
    public BlockPos m_122019_() {
        return m_121945_(Direction.SOUTH);
    }

    /** west. */
    public BlockPos m_122024_() {
        return m_121945_(Direction.WEST);
    }

    /** east. */
    public BlockPos m_122029_() {
        return m_121945_(Direction.EAST);
    }

    /** immutable. */
    public BlockPos m_7949_() {
        return this;
    }

    /** distToCenterSqr(Position): squared distance from the block's centre. */
    public double m_203193_(Vec3 pos) {
        double dx = m_123341_() + 0.5D - pos.f_82479_;
        double dy = m_123342_() + 0.5D - pos.f_82480_;
        double dz = m_123343_() + 0.5D - pos.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        /** set(x, y, z). */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            setCoordinates(x, y, z);
            return this;
        }

        /** setY. */
        public MutableBlockPos m_142448_(int y) {
            return m_122178_(m_123341_(), y, m_123343_());
        }

        /** setWithOffset(Vec3i, Direction). */
        public MutableBlockPos m_122159_(Vec3i pos, Direction direction) {
            return m_122178_(pos.m_123341_() + direction.m_122429_(), pos.m_123342_() + direction.m_122430_(), pos.m_123343_() + direction.m_122431_());
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return super.m_7918_(dx, dy, dz).m_7949_();
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}

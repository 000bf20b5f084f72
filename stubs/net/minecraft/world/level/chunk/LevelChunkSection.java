// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of a chunk: reads go to the level. */
public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;
    public LevelChunkSection(Level level, ChunkPos chunk, int sectionY) { this.level = level; this.chunk = chunk; this.sectionY = sectionY; }
    private boolean contains(BlockPos p) { return p.m_123341_() >> 4 == chunk.f_45578_ && p.m_123343_() >> 4 == chunk.f_45579_ && p.m_123342_() >> 4 == sectionY; }
    public boolean m_188008_() { return level.storedBlockStates().keySet().stream().noneMatch(this::contains); }
    public boolean m_63002_(Predicate<BlockState> a0) {
        return a0.test(net.minecraft.world.level.block.Blocks.f_50016_.m_49966_())
                || level.storedBlockStates().entrySet().stream().anyMatch(e -> contains(e.getKey()) && a0.test(e.getValue()));
    }
    public BlockState m_62982_(int a0, int a1, int a2) { return level.m_8055_(new BlockPos(chunk.m_45604_() + a0, (sectionY << 4) + a1, chunk.m_45605_() + a2)); }
}

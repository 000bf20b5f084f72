// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of its level: reads and writes go to the level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }
    public ChunkPos m_7697_() { return pos; }
    public Level m_62953_() { return level; }
    public LevelChunkSection[] m_7103_() {
        int min = level.m_141937_() >> 4, count = (level.m_151558_() - level.m_141937_()) >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) sections[i] = new LevelChunkSection(level, pos, min + i);
        return sections;
    }
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        level.storedBlockEntities().forEach((p, be) -> { if (p.m_123341_() >> 4 == pos.f_45578_ && p.m_123343_() >> 4 == pos.f_45579_) out.put(p, be); });
        return out;
    }
    public BlockState m_8055_(BlockPos a0) { return level.m_8055_(a0); }
    public BlockState m_6978_(BlockPos a0, BlockState a1, boolean a2) { BlockState old = level.m_8055_(a0); level.m_7731_(a0, a1, 3); return old; }
}

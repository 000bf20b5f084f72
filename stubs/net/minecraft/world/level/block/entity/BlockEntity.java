// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps its type, position, state, level and persistent data. */
public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    protected Level f_58857_;
    private CompoundTag persistentData;
    public BlockEntity(BlockEntityType<?> a0, BlockPos a1, BlockState a2) { type = a0; f_58858_ = a1.m_7949_(); blockState = a2; }
    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState a0) { blockState = a0; }
    public Level m_58904_() { return f_58857_; }
    public void m_142339_(Level a0) { f_58857_ = a0; }
    public boolean m_58898_() { return f_58857_ != null; }
    public void m_6596_() {}
    public net.minecraft.network.protocol.Packet<?> m_58483_() { return null; }
    public CompoundTag m_5995_() { return new CompoundTag(); }
    public void m_142466_(CompoundTag a0) { if (a0.m_128441_("ForgeData")) persistentData = a0.m_128469_("ForgeData"); }
    protected void m_183515_(CompoundTag a0) { if (persistentData != null) a0.m_128365_("ForgeData", persistentData.m_6426_()); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
}

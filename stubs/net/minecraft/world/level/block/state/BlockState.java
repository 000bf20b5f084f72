// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.block.state;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(net.minecraft.world.level.block.Block owner) { super(owner); }
    @Override protected BlockState m_7160_() { return this; }
    /** As the game prints a state without properties: its block, Block{namespace:id}. */
    @Override public String toString() { return String.valueOf(m_60734_()); }
}

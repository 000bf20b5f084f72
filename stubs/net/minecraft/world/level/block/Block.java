// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultBlockState = new BlockState(this);

    public Block() { this(Properties.m_284310_()); }
    public Block(Properties a0) { super(a0); }

    public static VoxelShape m_49796_(double a0, double a1, double a2, double a3, double a4, double a5) {
        return Shapes.m_83048_(a0 / 16.0D, a1 / 16.0D, a2 / 16.0D, a3 / 16.0D, a4 / 16.0D, a5 / 16.0D);
    }
    public final BlockState m_49966_() { return defaultBlockState; }
    public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) { return m_49966_(); }
    public String m_7705_() { return "block." + getClass().getSimpleName(); }
    public SoundType m_49962_(BlockState a0) { return f_60446_; }
    @Override public Item m_5456_() { return Items.f_41852_; }
    /** As the game prints it: Block{namespace:id}. */
    @Override public String toString() { return "Block{" + net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this) + "}"; }
}

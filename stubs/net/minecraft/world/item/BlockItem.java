// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

public class BlockItem extends Item {
    private final net.minecraft.world.level.block.Block block;
    public BlockItem() { this(null, new Properties()); }
    public BlockItem(net.minecraft.world.level.block.Block a0, Properties a1) { super(a1); block = a0; }
    public net.minecraft.world.level.block.Block m_40614_() { return block; }
}

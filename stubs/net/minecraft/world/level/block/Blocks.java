// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new AirBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_().m_60910_());
    public static final Block f_50081_ = new Block();
    public static final Block f_50082_ = new Block();
    public static final Block f_50139_ = new Block();
    public static final Block f_50140_ = new Block();
    public static final Block f_50681_ = new Block();
    public static final Block f_50682_ = new Block();

    static {
        net.minecraftforge.registries.ForgeRegistries.BLOCKS.register(new net.minecraft.resources.ResourceLocation("minecraft", "air"), f_50016_);
    }
}

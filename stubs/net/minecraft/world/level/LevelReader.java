// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

public interface LevelReader extends CollisionGetter {
    boolean m_5776_();
    net.minecraft.core.RegistryAccess m_9598_();
    default int m_151558_() { return 320; }
    default int m_141937_() { return -64; }
    default boolean m_46749_(net.minecraft.core.BlockPos a0) { return true; }
    default net.minecraft.core.HolderLookup<net.minecraft.world.level.block.Block> m_246945_(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends net.minecraft.world.level.block.Block>> a0) {
        return new net.minecraft.core.HolderLookup<>(m_9598_().m_175515_(a0));
    }
}

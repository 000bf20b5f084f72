// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext a0) { super(a0.m_43725_(), a0.m_43723_(), a0.m_43724_(), a0.m_43718_()); }
    public net.minecraft.core.BlockPos m_8083_() { return super.m_8083_().m_121945_(m_43719_()); }
}

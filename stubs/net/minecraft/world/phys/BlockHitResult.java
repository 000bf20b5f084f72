// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    private final net.minecraft.core.Direction direction;
    private final net.minecraft.core.BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;
    public BlockHitResult(Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2, boolean a3) { this(false, a0, a1, a2, a3); }
    private BlockHitResult(boolean miss, Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2, boolean a3) {
        super(a0); this.miss = miss; direction = a1; blockPos = a2; inside = a3;
    }
    public static BlockHitResult m_82426_(Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2) { return new BlockHitResult(true, a0, a1, a2, false); }
    @Override public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
    public net.minecraft.core.BlockPos m_82425_() { return blockPos; }
    public net.minecraft.core.Direction m_82434_() { return direction; }
    public boolean m_82436_() { return inside; }
}

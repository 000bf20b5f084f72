// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

public interface BlockGetter {
    net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos a0);
    net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0);
    /** clip: the stand-in traces nothing and always misses. */
    default net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext a0) {
        net.minecraft.world.phys.Vec3 to = a0.m_45693_();
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, net.minecraft.core.BlockPos.m_274446_(to));
    }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Air: empty, not drawn; its properties give it no collision and no occlusion. */
public class AirBlock extends Block {
    public AirBlock(Properties a0) { super(a0); }
    @Override public RenderShape m_7514_(BlockState a0) { return RenderShape.INVISIBLE; }
    @Override public VoxelShape m_5940_(BlockState a0, BlockGetter a1, BlockPos a2, CollisionContext a3) { return Shapes.m_83040_(); }
}

/*
 * Declares one block type whose properties are fixed in its constructor. Its five overrides are
 * invoked per state and position, and none of them reads or stores any instance data.
 */
package com.talvotra.jujutsuaurolith.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The overrides below return fixed values, except the collision shape: it is the block's own, and
 * is declared here so the managed-passthrough mixins have a method to inject into.
 */
public final class CurtainBarrierBlock extends Block {
    public CurtainBarrierBlock() {
        // Every property is set once here and is shared by every state of this block, since
        // nothing else in the class changes it.
        super(BlockBehaviour.Properties.m_284310_()
            .m_60913_(-1.0F, 3600000.0F)
            .m_60918_(SoundType.f_56718_)
            .m_60955_());
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return super.m_5939_(state, level, pos, context);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentBlockState, Direction direction) {
        // A neighbour that is this same block gives true before the superclass is asked. For any
        // other neighbour, the superclass result decides. So the face between two adjacent blocks
        // of this type always gets true.
        return adjacentBlockState.m_60713_(this) || super.m_6104_(state, adjacentBlockState, direction);
    }
}

package com.talvotra.jujutsuaurolith.block;

import com.talvotra.jujutsuaurolith.block.entity.BarrierBuildPreviewBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carrier block of the barrier build preview. BarrierControlService places it, tags its block
 * entity with the preview owner, barrier id and old block, and handles right-clicks on it.
 */
public final class BarrierBuildPreviewBlock extends Block implements EntityBlock {
    public BarrierBuildPreviewBlock() {
        super(BlockBehaviour.Properties.m_284310_()
            .m_60913_(-1.0F, 3600000.0F)
            .m_60955_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BarrierBuildPreviewBlockEntity(pos, state);
    }
}

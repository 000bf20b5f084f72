/*
 * Supplies a block entity with no fields or logic of its own. It only ties each instance, at its
 * position and state, to the registered BARRIER_BUILD_PREVIEW type.
 */
package com.talvotra.jujutsuaurolith.block.entity;

import com.talvotra.jujutsuaurolith.init.AurolithBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BarrierBuildPreviewBlockEntity extends BlockEntity {
    public BarrierBuildPreviewBlockEntity(BlockPos pos, BlockState state) {
        super(AurolithBlockEntities.BARRIER_BUILD_PREVIEW.get(), pos, state);
    }
}

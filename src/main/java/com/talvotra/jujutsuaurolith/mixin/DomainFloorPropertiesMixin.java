/*
 * Replaces the collision shape of universe barrier blocks whose block entity stores domain id 6
 * with a box 14 pixels tall; every other block keeps the shape from the original method.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.JujutsuBarrierBase;
import net.mcreator.jujutsucraft.block.BlockUniverseBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = JujutsuBarrierBase.class, remap = false)
public class DomainFloorPropertiesMixin {

    /**
     * Both the named and the SRG method names are listed, so either can match while remapping is
     * off; require = 0 keeps a missed match from failing.
     */
    @Inject(method = { "getCollisionShape", "m_5939_" }, at = @At("HEAD"), cancellable = true, require = 0)
    private void aurolith$domainFloorMegumiShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {

        // The mixin targets the shared barrier base class, so only universe blocks go on.
        if (!(((Object) this) instanceof BlockUniverseBlock)) {
            return;
        }

        // A block with no block entity keeps its normal shape.
        BlockEntity be = level.m_7702_(pos);
        if (be == null) {
            return;
        }

        // An absent key reads as 0.0 and so keeps the normal shape.
        if (be.getPersistentData().m_128459_("aurolith:domain_id") != 6.0) {
            return;
        }

        // Domain id 6 floor blocks use a slightly lowered collision box
        cir.setReturnValue(Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 14.0D, 16.0D));
    }
}

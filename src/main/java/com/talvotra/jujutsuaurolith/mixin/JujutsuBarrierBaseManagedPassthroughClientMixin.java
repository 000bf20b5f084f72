/*
 * Gives a barrier block an empty collision shape on the client when BarrierControlClientState
 * allows the local player through at that position. Only entity collision contexts are considered.
 * For other contexts, or when the state refuses, the block's own shape applies.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.BarrierControlClientState;

import net.mcreator.jujutsucraft.JujutsuBarrierBase;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = JujutsuBarrierBase.class, remap = false)
public class JujutsuBarrierBaseManagedPassthroughClientMixin {

    @Inject(method = "m_5939_", at = @At("HEAD"), cancellable = true)
    private void aurolith$allowManagedBarrierPassthroughClient(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir
    ) {
        // Only an EntityCollisionContext carries an entity to test, so other contexts return and
        // keep the native shape.
        if (!(context instanceof EntityCollisionContext entityContext)) {
            return;
        }
        Entity entity = entityContext.m_193113_();
        // The entity from the context is passed on together with the block position, and the
        // client state makes the whole decision.
        if (!BarrierControlClientState.canLocalPlayerPassThroughManagedBarrier(entity, pos)) {
            return;
        }
        // Returning a value from this cancellable HEAD injection skips the block's own shape
        // logic, and the empty shape means no collision there.
        cir.setReturnValue(Shapes.m_83040_());
    }
}

/*
 * Client-side mixin on CurtainBarrierBlock that can override m_5939_ for an entity the local
 * client state lets through the managed barrier at this position. If BarrierControlClientState
 * allows passage, the method returns Shapes.m_83040_ before its own body runs; otherwise the
 * block's normal result stands.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.block.CurtainBarrierBlock;
import com.talvotra.jujutsuaurolith.client.BarrierControlClientState;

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

@Mixin(
   value = {CurtainBarrierBlock.class},
   remap = false
)
public class CurtainBarrierManagedPassthroughClientMixin {
   // Setting a return value on a cancellable HEAD injection ends the call there, so the original
   // body never runs for allowed entities.
   @Inject(method = {"m_5939_"}, at = {@At("HEAD")}, cancellable = true, remap = false)
   private void aurolith$allowCurtainBarrierPassthroughClient(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
      // Only entity contexts carry an entity to test; any other context keeps the default shape.
      if (context instanceof EntityCollisionContext entityContext) {
         Entity entity = entityContext.m_193113_();
         if (!BarrierControlClientState.canLocalPlayerPassThroughManagedBarrier(entity, pos)) {
            // Returning without setting a value lets the original method compute the shape.
            return;
         }

         cir.setReturnValue(Shapes.m_83040_());
      }
   }
}

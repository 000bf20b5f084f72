/*
 * Mixin on CurtainBarrierBlock that can override m_5939_ for entities BarrierControlService allows
 * through the managed barrier. The entity comes from the collision context and is checked against
 * the level and block position. When it is allowed, the method returns Shapes.m_83040_ at its head
 * and the block's own body is skipped. Every other case falls through to the original method.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.block.CurtainBarrierBlock;
import com.talvotra.jujutsuaurolith.domain.BarrierControlService;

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
public class CurtainBarrierManagedPassthroughMixin {
   @Inject(method = {"m_5939_"}, at = {@At("HEAD")}, cancellable = true, remap = false)
   private void aurolith$allowCurtainBarrierPassthrough(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
      if (context instanceof EntityCollisionContext entityContext) {
         Entity entity = entityContext.m_193113_();
         // Entity contexts can hold no entity, so this stops before the service call and keeps the
         // default shape.
         if (entity == null) {
            return;
         }

         // A refusal falls through, leaving the block's normal result in place.
         if (!BarrierControlService.canEntityPassThroughManagedBarrier(entity, level, pos)) {
            return;
         }

         cir.setReturnValue(Shapes.m_83040_());
      }
   }
}

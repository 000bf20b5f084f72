/*
 * Gives a barrier block an empty collision shape when BarrierControlService allows the colliding
 * entity through at that position in the level being queried. Contexts without an entity, a null
 * entity, or a refusal from the service all keep the block's native shape.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.BarrierControlService;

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
public class JujutsuBarrierBaseManagedPassthroughMixin {

    @Inject(method = "m_5939_", at = @At("HEAD"), cancellable = true)
    private void aurolith$allowManagedBarrierPassthrough(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir
    ) {
        // Only an EntityCollisionContext exposes an entity, so any other context keeps the native
        // shape.
        if (!(context instanceof EntityCollisionContext entityContext)) {
            return;
        }
        Entity entity = entityContext.m_193113_();
        // The null check keeps the service from being called without an entity.
        if (entity == null) {
            return;
        }
        // The service gets the queried level and position, so the decision can differ per block
        // within the same barrier.
        if (!BarrierControlService.canEntityPassThroughManagedBarrier(entity, level, pos)) {
            return;
        }
        // Setting the return value cancels the native method, and the empty shape removes
        // collision for this entity at this position only.
        cir.setReturnValue(Shapes.m_83040_());
    }
}

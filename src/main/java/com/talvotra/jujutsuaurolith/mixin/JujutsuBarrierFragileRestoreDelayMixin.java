/*
 * Before the barrier block's update tick, this cancels the whole tick when
 * BarrierTerrainRestoreService says the block stored under "old_block" in the block entity's
 * persistent data should not be restored yet. A null world, one where m_5776_() is true, or a
 * position without a block entity runs the native tick unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.BarrierTerrainRestoreService;

import net.mcreator.jujutsucraft.procedures.JujutsuBarrierUpdateTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JujutsuBarrierUpdateTickProcedure.class, remap = false)
public class JujutsuBarrierFragileRestoreDelayMixin {

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDD)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void aurolith$delayFragileRestore(
            LevelAccessor world,
            double x,
            double y,
            double z,
            CallbackInfo ci
    ) {
        if (world == null || world.m_5776_()) {
            return;
        }
        // The double coordinates the procedure receives are turned into a block position for the
        // block-entity lookup.
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        BlockEntity blockEntity = world.m_7702_(pos);
        if (blockEntity == null) {
            return;
        }

        // The stored id is passed as read, and the service decides what to do with a blank or
        // unknown value.
        String oldBlock = blockEntity.getPersistentData().m_128461_("old_block");
        if (BarrierTerrainRestoreService.shouldDelayFragileRestore(world, pos, oldBlock)) {
            // Cancelling at HEAD skips every step of the native tick for this call, not only the
            // restore.
            ci.cancel();
        }
    }
}

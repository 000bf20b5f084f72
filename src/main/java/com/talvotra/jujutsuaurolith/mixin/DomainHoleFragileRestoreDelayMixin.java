/*
 * Cancels the domain hole block's tick procedure before it runs whenever
 * BarrierTerrainRestoreService.shouldDelayFragileRestore rejects restoring the block recorded
 * under old_block at this position, so that call does nothing. A null world, a true m_5776_(), a
 * missing block entity or a false answer from the check lets the original procedure run unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.BarrierTerrainRestoreService;

import net.mcreator.jujutsucraft.procedures.DomainHoleOnTickUpdateProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainHoleOnTickUpdateProcedure.class, remap = false)
public class DomainHoleFragileRestoreDelayMixin {
	/**
	 * require = 0 keeps loading from failing if the target lacks this signature, and cancellable
	 * is what allows ci.cancel() below to skip the whole original body.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDD)V", at = @At("HEAD"), cancellable = true, require = 0)
	private static void aurolith$delayFragileRestore(LevelAccessor world, double x, double y, double z, CallbackInfo ci) {
		if (world == null || world.m_5776_()) {
			return;
		}
		BlockPos pos = BlockPos.m_274561_(x, y, z);
		BlockEntity blockEntity = world.m_7702_(pos);
		// Without a block entity there is no stored old_block value to check, so the original
		// procedure is left to handle the position itself.
		if (blockEntity == null) {
			return;
		}
		String oldBlock = blockEntity.getPersistentData().m_128461_("old_block");
		if (BarrierTerrainRestoreService.shouldDelayFragileRestore(world, pos, oldBlock)) {
			ci.cancel();
		}
	}
}

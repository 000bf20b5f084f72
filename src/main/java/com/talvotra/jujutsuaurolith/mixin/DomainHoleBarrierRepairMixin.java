/*
 * Adjusts the domain hole tick procedure on the server. The head hook leaves holes under a caster
 * with the Cover flag to the original code. It cancels the tick when
 * DomainBarrierUtil.handleBarrierHoleTick reports it handled the hole. Otherwise, for hole block
 * entities flagged for custom repair, it records the old block, old barrier and caster in a
 * thread-local and syncs the hole state. After the original procedure returns, that record
 * restores the barrier hole block, unless the hole is a frozen escape hole of a still-active
 * domain.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;

import net.mcreator.jujutsucraft.procedures.DomainHoleOnTickUpdateProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainHoleOnTickUpdateProcedure.class, remap = false)
public class DomainHoleBarrierRepairMixin {

	private static final ThreadLocal<HoleRepairContext> AUROLITH_HOLE_REPAIR_CONTEXT = new ThreadLocal<>();

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDD)V", at = @At("HEAD"), cancellable = true, require = 0)
	private static void aurolith$captureHoleState(LevelAccessor world, double x, double y, double z, CallbackInfo ci) {
		// Reset first so each tick starts without a record from a previous call.
		AUROLITH_HOLE_REPAIR_CONTEXT.remove();
		if (world == null || world.m_5776_()) {
			return;
		}
		BlockPos pos = BlockPos.m_274561_(x, y, z);
		if (!DomainBarrierUtil.isDomainHoleBlock((Level) world, pos)) {
			return;
		}
		if (world instanceof ServerLevel serverLevel && isWinnerCoverHole(serverLevel, pos)) {
			return;
		}
		// When the shared tick handler takes the hole, neither the original procedure nor the
		// repair record runs.
		if (world instanceof ServerLevel serverLevel && DomainBarrierUtil.handleBarrierHoleTick(serverLevel, pos)) {
			ci.cancel();
			return;
		}
		var holeEntity = world.m_7702_(pos);
		if (holeEntity == null) {
			return;
		}
		if (!holeEntity.getPersistentData().m_128471_("jujutsucraft_aurelionite:barrier_hole_custom_repair")) {
			return;
		}
		String oldBlock = holeEntity.getPersistentData().m_128461_("old_block");
		String casterId = holeEntity.getPersistentData().m_128461_("caster");
		String oldBarrier = holeEntity.getPersistentData().m_128461_("old_barrier");
		AUROLITH_HOLE_REPAIR_CONTEXT.set(new HoleRepairContext(pos, oldBlock, oldBarrier, casterId));
		if (world instanceof ServerLevel serverLevel) {
			DomainBarrierUtil.syncBarrierHoleState(serverLevel, pos, casterId);
		}
	}

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDD)V", at = @At("RETURN"), require = 0)
	private static void aurolith$restoreBarrierHealth(LevelAccessor world, double x, double y, double z, CallbackInfo ci) {
		HoleRepairContext context = AUROLITH_HOLE_REPAIR_CONTEXT.get();
		// Removed before any check, so an early return here cannot leave the record for a later
		// tick.
		AUROLITH_HOLE_REPAIR_CONTEXT.remove();
		if (context == null || world == null || world.m_5776_()) {
			return;
		}
		if (world instanceof ServerLevel serverLevel) {
			BlockPos pos = BlockPos.m_274561_(x, y, z);
			// A record only applies to the block position it was captured for.
			if (!context.pos().equals(pos)) {
				return;
			}
			var holeEntity = serverLevel.m_7702_(pos);
			if (holeEntity != null
					&& holeEntity.getPersistentData().m_128471_("jujutsucraft_aurelionite:escape_hole_frozen")
					&& DomainBarrierUtil.isEscapeHoleFrozenForActiveDomain(serverLevel, pos)) {
				return;
			}
			DomainBarrierUtil.restoreBarrierHoleBlock(serverLevel, pos, context.oldBlock(), context.oldBarrier(), context.casterId());
		}
	}

	private record HoleRepairContext(BlockPos pos, String oldBlock, String oldBarrier, String casterId) {
	}

	/**
	 * A frozen escape hole never counts; otherwise the hole counts only when its resolved domain
	 * caster exists and has the Cover flag set.
	 */
	private static boolean isWinnerCoverHole(ServerLevel serverLevel, BlockPos pos) {
		if (serverLevel == null || pos == null) {
			return false;
		}
		var be = serverLevel.m_7702_(pos);
		if (be != null && be.getPersistentData().m_128471_("jujutsucraft_aurelionite:escape_hole_frozen")) {
			return false;
		}
		LivingEntity domainCaster = DomainBarrierUtil.resolveDomainCaster(serverLevel, be, pos);
		return domainCaster != null && domainCaster.getPersistentData().m_128471_("Cover");
	}
}

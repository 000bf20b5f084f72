/*
 * Redirects block placement done by the domain expansion build procedure. At the head of execute,
 * a per-thread BuildContext is built for a living caster. Managed barrier casters get a context
 * that makes placeBlockSafe skip every placement. Other casters building inside someone else's
 * barrier get a context carrying that barrier's placement limit. placeBlockSafe then either
 * cancels outright or writes the block through BarrierBlockStateService and cancels the native
 * write, and the return hook clears both thread-locals.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.BarrierBlockStateService;
import com.talvotra.jujutsuaurolith.domain.BarrierControlService;
import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainConstructPlacementLimit;
import com.talvotra.jujutsuaurolith.domain.GenericBarrierService;

import net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionBattleProcedure.class, remap = false)
public class DomainExpansionPlaceBlockFastMixin {

	/**
	 * Per-thread context for the current execute call; null means placeBlockSafe keeps its native
	 * behaviour, apart from the hole-block check.
	 */
	@Unique
	private static final ThreadLocal<BuildContext> AUROLITH_BUILD_CONTEXT = new ThreadLocal<>();
	/**
	 * Set to true only together with a context whose cancelNativePlacement is true, and
	 * placeBlockSafe needs both to skip a placement.
	 */
	@Unique
	private static final ThreadLocal<Boolean> AUROLITH_ACTIVATION_BUILD = new ThreadLocal<>();
	@Unique
	private static final Logger LOGGER = LoggerFactory.getLogger("ClashBlk");

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), remap = false, require = 1)
	private static void aurolith$captureManagedBarrierBuild(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Cleared first so a context left by a call that never reached the return hook, for
		// example after an exception, cannot leak into this call.
		AUROLITH_BUILD_CONTEXT.remove();
		AUROLITH_ACTIVATION_BUILD.remove();
		if (entity instanceof LivingEntity caster) {
			boolean managed = BarrierControlService.isManagedBarrierCaster(caster);
			LOGGER.info("capture: entity={} managed={}", entity.m_7755_().getString(), managed);
			// The limit is only searched on a ServerLevel; elsewhere it stays null, so an
			// unmanaged caster then gets no context.
			DomainConstructPlacementLimit nestedBuildLimit = world instanceof ServerLevel serverLevel
					? resolveNestedBuildLimit(serverLevel, caster, new Vec3(x, y, z))
					: null;
			// Context and activation flag are always set together for managed casters. Unmanaged
			// builds inside another barrier get a context holding only the limit; other unmanaged
			// builds run the original placement.
			if (managed) {
				AUROLITH_BUILD_CONTEXT.set(new BuildContext(true, nestedBuildLimit));
				AUROLITH_ACTIVATION_BUILD.set(true);
			} else if (nestedBuildLimit != null) {
				AUROLITH_BUILD_CONTEXT.set(new BuildContext(false, nestedBuildLimit));
			}
		}
	}

	/**
	 * Optional hook; if it is not applied, the head hook's removal at the next call still stops
	 * old state carrying over.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 0)
	private static void aurolith$clearManagedBarrierBuild(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		AUROLITH_BUILD_CONTEXT.remove();
		AUROLITH_ACTIVATION_BUILD.remove();
	}

	@Inject(method = "placeBlockSafe(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Ljava/lang/String;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private static void aurolith$useCachedBlockStates(LevelAccessor world, BlockPos pos, String blockName, CallbackInfo ci) {
		// Domain hole blocks are never overwritten, whatever the caster or context.
		if (world instanceof Level level && DomainBarrierUtil.isDomainHoleBlock(level, pos)) {
			ci.cancel();
			return;
		}
		BuildContext context = AUROLITH_BUILD_CONTEXT.get();
		if (context == null) {
			return;
		}
		// Managed casters place nothing here, so their nested limit is never consulted.
		if (context.cancelNativePlacement() && Boolean.TRUE.equals(AUROLITH_ACTIVATION_BUILD.get())) {
			ci.cancel();
			return;
		}
		// A build nested in another barrier drops any position that barrier's limit rejects.
		if (context.nestedBuildLimit() != null && !context.nestedBuildLimit().allows(pos)) {
			ci.cancel();
			return;
		}
		resolveTrackedRestoreState(world, pos);
		BarrierBlockStateService.applyBlockString(world, pos, blockName);
		ci.cancel();
	}

	/**
	 * Gives a non-blank old_block value stored on the block entity first, then the current block
	 * state as a string; a non-server level or null position yields minecraft:air.
	 */
	@Unique
	private static String resolveTrackedRestoreState(LevelAccessor world, BlockPos pos) {
		if (world instanceof ServerLevel level && pos != null) {
			BlockEntity existingBlockEntity = level.m_7702_(pos);
			if (existingBlockEntity != null) {
				String existingOldBlock = existingBlockEntity.getPersistentData().m_128461_("old_block");
				if (!existingOldBlock.isBlank()) {
					return existingOldBlock;
				}
			}
			return BarrierControlService.toBlockStateString(level.m_8055_(pos));
		}
		return "minecraft:air";
	}

	/**
	 * Scans every entity except the source for a managed barrier, then a generic one, containing
	 * the build centre. Among matches the smallest sortKey wins and ties keep the first found;
	 * with no match the result is null.
	 */
	@Unique
	private static DomainConstructPlacementLimit resolveNestedBuildLimit(ServerLevel level, LivingEntity source, Vec3 buildCenter) {
		DomainConstructPlacementLimit bestLimit = null;
		for (Entity candidate : level.m_8583_()) {
			if (candidate == source || !(candidate instanceof LivingEntity living)) {
				continue;
			}
			DomainConstructPlacementLimit candidateLimit = null;
			if (BarrierControlService.isManagedBarrierCaster(living)
					&& BarrierControlService.hasConstructedBarrierVolume(living)
					&& BarrierControlService.isInsideManagedBarrier(living, buildCenter)) {
				candidateLimit = new DomainConstructPlacementLimit.Managed(
						BarrierControlService.getManagedBarrierCenter(living),
						BarrierControlService.getManagedBarrierRadius(living),
						BarrierControlService.getManagedBarrierHeightRadius(living),
						living.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_shell_only"));
			} else if (GenericBarrierService.isGenericBarrierCaster(living)
					&& GenericBarrierService.hasConstructedBarrierVolume(living)
					&& GenericBarrierService.isInsideGenericBarrier(living, buildCenter)) {
				candidateLimit = new DomainConstructPlacementLimit.Generic(
						GenericBarrierService.getBarrierCenter(living),
						GenericBarrierService.getBarrierRadius(level));
			}
			if (candidateLimit == null) {
				continue;
			}
			if (bestLimit == null || candidateLimit.sortKey() < bestLimit.sortKey()) {
				bestLimit = candidateLimit;
			}
		}
		return bestLimit;
	}

	@Unique
	private record BuildContext(boolean cancelNativePlacement, DomainConstructPlacementLimit nestedBuildLimit) {
	}
}

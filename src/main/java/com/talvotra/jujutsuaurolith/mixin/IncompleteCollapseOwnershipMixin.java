/*
 * Wraps each barrier-update call made by the AI domain expansion procedure. For a living caster
 * carrying an incomplete-collapse owner UUID on a server level, a block is skipped when its block
 * entity resolves to a different caster whose domain effect is active. Otherwise the floor
 * standees at that position are raised first and the native update runs after. In every other case
 * the native call runs unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainFloorService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.mcreator.jujutsucraft.procedures.AIDomainExpansionEntityProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mixin that adds ownership checks before environment collapse block mutations.
 *
 * Purpose: prevent an incomplete collapse from altering blocks that belong to
 * another caster's active domain.
 */
@Mixin(value = AIDomainExpansionEntityProcedure.class, remap = false)
public class IncompleteCollapseOwnershipMixin {

    @WrapOperation(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/mcreator/jujutsucraft/procedures/JujutsuBarrierUpdateTickProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDD)V",
                     remap = false),
            require = 1
    )
    private static void aurolith$skipForeignOwnedBlocks(LevelAccessor world,
                                                        double x, double y, double z,
                                                        Operation<Void> original, @Local(argsOnly = true) Entity entity) {
        if (world instanceof ServerLevel serverLevel && entity instanceof LivingEntity living) {
            String ownerUuid = living.getPersistentData().m_128461_("aurolith:incomplete_collapse_owner");
            // An empty or whitespace-only owner tag means no ownership is being enforced, so the
            // native update runs as before.
            if (ownerUuid.isBlank()) {
                original.call(world, x, y, z);
                return;
            }

            BlockPos pos = BlockPos.m_274561_(x, y, z);
            // When the level reports false for this position, no block entity is inspected and the
            // update proceeds unguarded.
            if (!serverLevel.m_46749_(pos)) {
                original.call(world, x, y, z);
                return;
            }

            // Returning without calling original skips the update for this position, and the
            // standees there are not raised either.
            if (aurolith$isForeignOwnedBlock(serverLevel, pos, ownerUuid)) {
                return;
            }

            IncompleteDomainFloorService.raiseMegumiFloorStandees(serverLevel, pos, living);
            original.call(world, x, y, z);
            return;
        }

        original.call(world, x, y, z);
    }

    @Unique
    private static boolean aurolith$isForeignOwnedBlock(ServerLevel level, BlockPos pos, String ownerUuid) {
        BlockEntity blockEntity = level.m_7702_(pos);
        LivingEntity domainCaster = DomainBarrierUtil.resolveCasterFromBlockEntity(level, blockEntity);
        // A block with no resolvable caster never counts as foreign, nor does one cast by the
        // owner; a foreign caster whose domain effect has ended also lets the update through.
        if (domainCaster == null || ownerUuid.equals(domainCaster.m_20149_())) {
            return false;
        }
        return DomainClashService.hasActiveDomainEffect(domainCaster);
    }
}

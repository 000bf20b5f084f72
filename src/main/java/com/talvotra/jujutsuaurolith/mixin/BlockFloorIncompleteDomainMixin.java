/*
 * Runs when an entity is inside a block, but acts only for BlockUniverseBlock and living entities.
 * On the server it resolves the domain caster for the block position. If that caster's domain is
 * both a Megumi domain and incomplete, it applies the soul-sand effect to every entity except the
 * caster. On the client it relies on isFloorCaster and applyMegumiSoulSandIfMegumiFloor, because
 * no caster entity is resolved there.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.IncompleteDomainFloorService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;

import net.mcreator.jujutsucraft.block.BlockUniverseBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.class)
public class BlockFloorIncompleteDomainMixin {

    @Inject(method = "entityInside", at = @At("HEAD"), require = 1)
    private void aurolith$incompleteDomainFloorMegumiSoulSand(BlockState state, Level level, BlockPos pos, Entity entity, CallbackInfo ci) {
        // The mixin targets BlockBehaviour, which covers all blocks, so this check limits the
        // effect to one block class.
        if (!((Object) this instanceof BlockUniverseBlock)) {
            return;
        }
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            Entity caster = IncompleteDomainFloorService.resolveCaster(serverLevel, pos);
            // All three caster checks must pass. Matching UUIDs exclude the caster, so the caster
            // is never slowed by its own floor.
            if (caster != null
                    && IncompleteDomainFloorService.isMegumiDomain(caster)
                    && IncompleteDomainUtil.isIncompleteDomain(caster)
                    && !entity.m_20148_().equals(caster.m_20148_())) {
                IncompleteDomainFloorService.applyMegumiSoulSand(living);
            }
        } else if (!IncompleteDomainFloorService.isFloorCaster(level, pos, entity)) {
            IncompleteDomainFloorService.applyMegumiSoulSandIfMegumiFloor(level, pos, living);
        }
    }
}

/*
 * Adds a server-side damage effect to stepOn for CoffinoftheIronmountain2Block. It resolves the
 * domain caster for the block. If isJogoDomain accepts that caster, it applies Jogo floor damage
 * to any entity other than the caster. A sound plays at the block centre only when applyJogoDamage
 * reports damage above zero. The hook never cancels the normal stepOn.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.IncompleteDomainFloorService;

import net.mcreator.jujutsucraft.block.CoffinoftheIronmountain2Block;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
public class BlockFloorStepOnMixin {

    @Inject(method = "stepOn", at = @At("HEAD"), require = 1)
    private void aurolith$incompleteDomainFloorJogoMagma(Level level, BlockPos pos, BlockState state, Entity entity, CallbackInfo ci) {
        // The mixin covers every Block, so this check limits it to the one block class.
        if (!((Object) this instanceof CoffinoftheIronmountain2Block)) {
            return;
        }
        // Client-side levels stop here. The ServerLevel check that follows also protects the cast
        // below.
        if (level.m_5776_()) {
            return;
        }
        if (!(level instanceof ServerLevel)) {
            return;
        }
        if (entity == null) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        Entity caster = IncompleteDomainFloorService.resolveCaster(serverLevel, pos);
        if (caster == null) {
            return;
        }
        if (!IncompleteDomainFloorService.isJogoDomain(caster)) {
            return;
        }
        // Matching UUIDs exclude the caster from its own floor damage.
        if (entity.m_20148_().equals(caster.m_20148_())) {
            return;
        }
        float damage = IncompleteDomainFloorService.applyJogoDamage(serverLevel, entity, caster, pos);
        if (damage > 0.0F) {
            // Volume is 0.5. The pitch is 0.8 plus a random float in [0, 1) times 0.4, giving a
            // range of 0.8 up to just under 1.2.
            serverLevel.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, SoundEvents.f_11909_, SoundSource.BLOCKS, 0.5F, 0.8F + level.f_46441_.m_188501_() * 0.4F);
        }
    }
}

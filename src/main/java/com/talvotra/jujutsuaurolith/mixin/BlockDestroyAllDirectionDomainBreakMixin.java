/*
 * Replaces BlockDestroyAllDirectionProcedure.execute with a sphere scan around (x, y, z). Blocks
 * tagged as barriers are collected and passed to DomainBarrierUtil.domainBlockBreakScan. Other
 * breakable blocks are set to air, but only when the rule read into canGriefTerrain is on. The
 * drops rule is turned off for the scan and turned back on in a finally block. Afterwards the
 * entity's BlockRange, BlockDamage and noParticle values are reset. The original body is skipped
 * by cancelling at the end, but it runs unchanged when the entity is null or the level is not a
 * ServerLevel.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlockDestroyAllDirectionProcedure.class, remap = false)
public class BlockDestroyAllDirectionDomainBreakMixin {

    private static final ResourceLocation BARRIER_TAG_ID = ResourceLocation.parse("jujutsucraft:barrier");
    private static final TagKey<Block> BARRIER_TAG = BlockTags.create(BARRIER_TAG_ID);
    /**
     * Default diameter used when neither BlockRange nor Range is at least 1. It gives a radius of
     * 3.
     */
    private static final int DEFAULT_SCAN_RANGE = 6;
    /**
     * Upper limit on the diameter. It caps the cube scanned at about 49 blocks per side.
     */
    private static final int MAX_SCAN_RANGE = 48;

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$stageDomainBarrierBreak(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (entity == null) {
            return;
        }
        if (!(world instanceof ServerLevel serverLevel)) {
            return;
        }
        boolean canGriefTerrain = serverLevel.m_46469_().m_46207_(GameRules.f_46132_);
        GameRules.BooleanValue dropsRule = (GameRules.BooleanValue) (Object) serverLevel.m_46469_().m_46170_(GameRules.f_46136_);
        boolean hadDrops = dropsRule.m_46223_();
        // The drops rule is only touched if it was on, so a rule that started off stays off after
        // the finally block.
        if (hadDrops) {
            dropsRule.m_46246_(false, serverLevel.m_7654_());
        }
        try {
            double blockRangeNbt = entity.getPersistentData().m_128459_("BlockRange");
            if (blockRangeNbt < 1.0) {
                blockRangeNbt = entity.getPersistentData().m_128459_("Range");
            }
            // The NBT value is treated as a radius and doubled into a diameter. Example:
            // BlockRange 5 gives 10, a radius of 5. BlockRange 30 gives 60, which is capped to 48.
            // Values below 1 in both keys give 6.
            int range = blockRangeNbt >= 1.0 ? (int) Math.round(blockRangeNbt * 2.0) : DEFAULT_SCAN_RANGE;
            if (range > MAX_SCAN_RANGE) {
                range = MAX_SCAN_RANGE;
            }
            double rangeHalf = range * 0.5;
            double rangeHalfSq = rangeHalf * rangeHalf;
            List<BlockPos> barrierTargets = new ArrayList<>();
            int minX = (int) Math.floor(x - rangeHalf);
            int minY = (int) Math.floor(y - rangeHalf);
            int minZ = (int) Math.floor(z - rangeHalf);
            int maxX = (int) Math.ceil(x + rangeHalf);
            int maxY = (int) Math.ceil(y + rangeHalf);
            int maxZ = (int) Math.ceil(z + rangeHalf);

            // The corners of this bounding cube lie outside the sphere and are dropped by the
            // distance test below.
            for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
                double dx = pos.m_123341_() + 0.5 - x;
                double dy = pos.m_123342_() + 0.5 - y;
                double dz = pos.m_123343_() + 0.5 - z;
                // Compares squared distances from the block centre, so no square root is needed.
                if (dx * dx + dy * dy + dz * dz > rangeHalfSq) {
                    continue;
                }
                // Block coordinates shifted right by 4 give chunk coordinates. Positions in chunks
                // the chunk source does not report are skipped.
                if (!serverLevel.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                    continue;
                }
                BlockState state = world.m_8055_(pos);
                if (state.m_60795_()) {
                    continue;
                }
                if (state.m_204336_(BARRIER_TAG)) {
                    // The position from betweenClosed is a reused mutable object, so it is copied
                    // before being kept in the list.
                    barrierTargets.add(pos.m_7949_());
                    continue;
                }
                // Barrier blocks are collected whatever the griefing rule says; only ordinary
                // blocks need the rule.
                if (!canGriefTerrain) {
                    continue;
                }
                // Skips blocks whose fluid state is not empty.
                if (!state.m_60819_().m_76178_()) {
                    continue;
                }
                // A negative destroy speed marks an unbreakable block.
                if (state.m_60800_(world, pos) < 0.0F) {
                    continue;
                }
                if (DomainBarrierUtil.isBuriedBarrierBlock(world, pos, false)) {
                    continue;
                }
                // Flag 3 updates neighbours and sends the change to clients.
                serverLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }

            if (!barrierTargets.isEmpty()) {
                DomainBarrierUtil.domainBlockBreakScan(serverLevel, entity, barrierTargets);
            }

            // With BlockRange reset to 0, the next call falls back to Range or the default unless
            // BlockRange is set again.
            entity.getPersistentData().m_128347_("BlockRange", 0.0);
            entity.getPersistentData().m_128347_("BlockDamage", 0.0);
            entity.getPersistentData().m_128379_("noParticle", false);
        } finally {
            if (hadDrops) {
                dropsRule.m_46246_(true, serverLevel.m_7654_());
            }
        }
        // Only reached when the try block finishes normally. If it throws, the exception
        // propagates and the original body is not cancelled by this line.
        ci.cancel();
    }
}

/*
 * Judges block strings of the form id or id[properties], using only the text before '[', and
 * checks the default state of that block. A block is fragile if it carries one of six vanilla tags
 * or its id contains one of several words. shouldDelayFragileRestore holds back fragile restores
 * that have no support. Leaves wait until some neighbour is solid and not a temporary barrier.
 * Other fragile blocks wait while the block below is a temporary barrier, air, or fails m_60783_
 * for its top face.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class BarrierTerrainRestoreService {
    private static final ResourceLocation BARRIER_TAG_ID = ResourceLocation.parse("jujutsucraft:barrier");
    private static final TagKey<Block> BARRIER_TAG = BlockTags.create(BARRIER_TAG_ID);
    private static final ResourceLocation REPLACEABLE_PLANTS_TAG_ID = ResourceLocation.parse("minecraft:replaceable_plants");
    private static final ResourceLocation TALL_FLOWERS_TAG_ID = ResourceLocation.parse("minecraft:tall_flowers");
    private static final ResourceLocation SAPLINGS_TAG_ID = ResourceLocation.parse("minecraft:saplings");
    private static final ResourceLocation FLOWERS_TAG_ID = ResourceLocation.parse("minecraft:flowers");
    private static final ResourceLocation CROPS_TAG_ID = ResourceLocation.parse("minecraft:crops");
    private static final ResourceLocation LEAVES_TAG_ID = ResourceLocation.parse("minecraft:leaves");

    private static final String DOMAIN_HOLE = "jujutsucraft:domain_hole";
    private static final String IN_BARRIER = "jujutsucraft:in_barrier";

    private BarrierTerrainRestoreService() {
    }

    public static boolean isFragileRestoreState(String oldBlock) {
        BlockState state = getRestoreState(oldBlock);
        if (state == null || state.m_60795_()) {
            return false;
        }

        // Tag keys are created on every call, not cached like BARRIER_TAG.
        if (state.m_204336_(BlockTags.create(REPLACEABLE_PLANTS_TAG_ID))
                || state.m_204336_(BlockTags.create(TALL_FLOWERS_TAG_ID))
                || state.m_204336_(BlockTags.create(SAPLINGS_TAG_ID))
                || state.m_204336_(BlockTags.create(FLOWERS_TAG_ID))
                || state.m_204336_(BlockTags.create(CROPS_TAG_ID))
                || state.m_204336_(BlockTags.create(LEAVES_TAG_ID))) {
            return true;
        }

        String blockId = extractBlockId(oldBlock);
        // This is a substring match, so it also catches ids such as minecraft:grass_block and
        // minecraft:snow_block.
        return blockId.contains("snow")
                || blockId.contains("grass")
                || blockId.contains("fern")
                || blockId.contains("bush")
                || blockId.contains("mushroom")
                || blockId.contains("vine")
                || blockId.contains("roots")
                || blockId.contains("lichen")
                || blockId.contains("petals")
                || blockId.contains("carpet");
    }

    public static boolean shouldDelayFragileRestore(LevelAccessor level, BlockPos pos, String oldBlock) {
        if (!isFragileRestoreState(oldBlock)) {
            return false;
        }

        BlockState state = getRestoreState(oldBlock);
        if (state == null || state.m_60795_()) {
            return false;
        }

        if (state.m_204336_(BlockTags.create(LEAVES_TAG_ID))) {
            // Delay leaves if no adjacent block is non-air and not a temporary barrier
            return !hasAnyStableNeighbor(level, pos);
        }

        BlockPos belowPos = pos.m_7495_();
        BlockState belowState = level.m_8055_(belowPos);
        // Temporary barrier blocks below never count as support, because they will be removed.
        if (isTemporaryBarrierState(belowState)) {
            return true;
        }

        // Otherwise the restore waits if the block below is air or m_60783_ is false for its
        // upward face.
        return belowState.m_60795_() || !belowState.m_60783_(level, belowPos, Direction.UP);
    }

    private static boolean hasAnyStableNeighbor(LevelAccessor level, BlockPos pos) {
        // All six directions are checked, and one suitable neighbour is enough.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            BlockState neighborState = level.m_8055_(neighborPos);

            // If neighbor is non-air AND not a temporary barrier, the leaves are stable
            if (!neighborState.m_60795_() && !isTemporaryBarrierState(neighborState)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTemporaryBarrierState(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        // A block counts as a temporary barrier through the barrier tag or through either of the
        // two ids named above.
        if (state.m_204336_(BARRIER_TAG)) {
            return true;
        }

        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key == null) {
            return false;
        }

        String id = key.toString();
        return DOMAIN_HOLE.equals(id) || IN_BARRIER.equals(id);
    }

    private static BlockState getRestoreState(String oldBlock) {
        String blockId = extractBlockId(oldBlock);
        // Air and blank strings give null, so they are never fragile and never delayed.
        if (blockId.isBlank() || "minecraft:air".equals(blockId)) {
            return null;
        }

        // Properties are ignored because the default state is used, so the tag checks depend only
        // on the block type.
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(blockId));
        return block == null ? null : block.m_49966_();
    }

    private static String extractBlockId(String oldBlock) {
        if (oldBlock == null || oldBlock.isBlank()) {
            return "";
        }
        // For example, minecraft:oak_leaves[distance=7] gives minecraft:oak_leaves.
        int propertyIndex = oldBlock.indexOf('[');
        return propertyIndex >= 0 ? oldBlock.substring(0, propertyIndex) : oldBlock;
    }
}

// Host stand-in (not shipped with the mod): Minecraft's block entity type, holding its supplier and valid blocks.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory;
    private final List<Block> validBlocks;

    private BlockEntityType(BlockEntitySupplier<? extends T> factory, List<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    /** Makes a block entity at the given position for the given state. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final List<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, List<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** of(BlockEntitySupplier, Block...). */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            return new Builder<>(factory, new ArrayList<>(Arrays.asList(validBlocks)));
        }

        /** build(datafixer type): the stand-in has no data fixers, so the argument (null in the mod) is ignored. */
        public BlockEntityType<T> m_58966_(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks);
        }
    }
}

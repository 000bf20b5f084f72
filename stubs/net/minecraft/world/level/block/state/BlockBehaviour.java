// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean f_60443_;
    protected final float f_60445_;
    protected final float f_60444_;
    protected final SoundType f_60446_;
    protected final boolean canOcclude;
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties a0) {
        f_60439_ = a0;
        f_60443_ = a0.hasCollision;
        f_60445_ = a0.explosionResistance;
        f_60444_ = a0.destroyTime;
        f_60446_ = a0.soundType;
        canOcclude = a0.canOcclude;
    }

    public boolean m_7420_(BlockState a0, BlockGetter a1, BlockPos a2) { return !canOcclude; }
    public float m_7749_(BlockState a0, BlockGetter a1, BlockPos a2) { return 1.0F; }
    public RenderShape m_7514_(BlockState a0) { return RenderShape.MODEL; }
    public boolean m_6104_(BlockState a0, BlockState a1, Direction a2) { return false; }
    public VoxelShape m_5940_(BlockState a0, BlockGetter a1, BlockPos a2, CollisionContext a3) { return Shapes.m_83144_(); }
    public VoxelShape m_5939_(BlockState a0, BlockGetter a1, BlockPos a2, CollisionContext a3) { return f_60443_ ? m_5940_(a0, a1, a2, a3) : Shapes.m_83040_(); }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        float explosionResistance;
        float destroyTime;
        SoundType soundType = SoundType.f_56736_;
        Properties() {}
        public static Properties m_284310_() { return new Properties(); }
        public static Properties m_60926_(BlockBehaviour a0) {
            Properties p = new Properties();
            p.hasCollision = a0.f_60443_; p.canOcclude = a0.canOcclude; p.explosionResistance = a0.f_60445_; p.destroyTime = a0.f_60444_; p.soundType = a0.f_60446_;
            return p;
        }
        public Properties m_60913_(float a0, float a1) { destroyTime = a0; explosionResistance = Math.max(0.0F, a1); return this; }
        public Properties m_60978_(float a0) { return m_60913_(a0, a0); }
        public Properties m_60918_(SoundType a0) { soundType = a0; return this; }
        public Properties m_60955_() { canOcclude = false; return this; }
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
    }

    /** A state of a block; the stand-in's blocks have one state each, without properties. */
    public abstract static class BlockStateBase {
        private final Block owner;
        protected BlockStateBase(Block owner) { this.owner = owner; }
        protected abstract BlockState m_7160_();
        public Block m_60734_() { return owner; }
        public boolean m_60713_(Block a0) { return owner == a0; }
        public boolean m_204336_(TagKey<Block> a0) { return net.minecraft.tags.BlockTags.contains(a0, owner); }
        public boolean m_60795_() { return owner == null || owner == net.minecraft.world.level.block.Blocks.f_50016_; }
        public boolean m_280296_() { return !m_60795_() && owner.f_60443_; }
        /**
         * Always empty here, so no state holds a fluid or is waterlogged, unlike the game.
         */
        public FluidState m_60819_() { return FluidState.EMPTY; }
        public float m_60800_(BlockGetter a0, BlockPos a1) { return owner == null ? 0.0F : owner.f_60444_; }
        /**
         * Any non-air block with collision counts as sturdy on every face here, where the game
         * checks the face of its support shape.
         */
        public boolean m_60783_(BlockGetter a0, BlockPos a1, Direction a2) { return !m_60795_() && owner.f_60443_; }
        /**
         * The packed position itself is used, where the game hashes it into a seed.
         */
        public long m_60726_(BlockPos a0) { return a0.m_121878_(); }
        public RenderShape m_60799_() { return owner == null ? RenderShape.INVISIBLE : owner.m_7514_(m_7160_()); }
        public boolean m_60815_() { return owner != null && owner.canOcclude; }
        public VoxelShape m_60812_(BlockGetter a0, BlockPos a1) { return m_60742_(a0, a1, CollisionContext.m_82749_()); }
        /**
         * This goes through the collision shape, so a block without collision has an empty outline
         * here; the game asks the block's outline shape.
         */
        public VoxelShape m_60742_(BlockGetter a0, BlockPos a1, CollisionContext a2) { return m_60795_() ? Shapes.m_83040_() : owner.m_5939_(m_7160_(), a0, a1, a2); }
        public boolean m_60719_(BlockState a0, Direction a1) { return owner != null && owner.m_6104_(m_7160_(), a0, a1); }
    }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, "jujutsucraft");
    public static final RegistryObject<Block> DOMAIN = REGISTRY.register("domain", () -> new Block(BlockBehaviour.Properties.m_284310_()));

    // The host's barrier blocks that the project names by id: each keeps its data in a block entity;
    // the barrier block and the hole are in the host's block tag jujutsucraft:barrier.
    static {
        REGISTRY.register("jujutsu_barrier", () -> barrier(new BarrierBlock(BlockBehaviour.Properties.m_284310_())));
        REGISTRY.register("in_barrier", () -> new BarrierBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
        REGISTRY.register("domain_hole", () -> barrier(new BarrierBlock(BlockBehaviour.Properties.m_284310_().m_60910_())));
        REGISTRY.register("domain_white", () -> new BarrierBlock(BlockBehaviour.Properties.m_284310_()));
    }

    private static Block barrier(Block block) {
        net.minecraft.tags.BlockTags.bind(net.minecraft.tags.BlockTags.create(new net.minecraft.resources.ResourceLocation("jujutsucraft", "barrier")), block);
        return block;
    }

    /** A host block whose block entity keeps the tags placed on it. */
    static final class BarrierBlock extends Block implements net.minecraft.world.level.block.EntityBlock {
        BarrierBlock(BlockBehaviour.Properties properties) { super(properties); }
        @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
            return new net.minecraft.world.level.block.entity.BlockEntity(null, pos, state);
        }
    }

    public JujutsucraftModBlocks() {}

    /** Adds this class's entries to the mod bus's registration. */
    public static void register(IEventBus modBus) {
        REGISTRY.register(modBus);
    }
}

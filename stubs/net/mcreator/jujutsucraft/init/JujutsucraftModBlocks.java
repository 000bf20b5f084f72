// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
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

    public JujutsucraftModBlocks() {}

    /** Adds this class's entries to the mod bus's registration. */
    public static void register(IEventBus modBus) {
        REGISTRY.register(modBus);
    }
}

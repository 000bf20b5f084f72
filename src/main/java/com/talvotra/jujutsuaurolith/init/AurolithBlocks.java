/*
 * Registers the mod's two blocks, the barrier build preview and the curtain barrier, through a
 * deferred register. Each constructor reference runs once, when the block registry event fires.
 */
package com.talvotra.jujutsuaurolith.init;

import com.talvotra.jujutsuaurolith.block.BarrierBuildPreviewBlock;
import com.talvotra.jujutsuaurolith.block.CurtainBarrierBlock;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AurolithBlocks {
	private AurolithBlocks() {
	}

	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS,
			"jujutsucraft_aurelionite");

	/**
	 * AurolithBlockEntities resolves this entry through get() when it builds its block entity
	 * type. The block must therefore be registered on the bus whenever that type is.
	 */
	public static final RegistryObject<Block> BARRIER_BUILD_PREVIEW =
			BLOCKS.register("barrier_build_preview", BarrierBuildPreviewBlock::new);

	public static final RegistryObject<Block> CURTAIN_BARRIER =
			BLOCKS.register("curtain_barrier", CurtainBarrierBlock::new);

	public static void register(IEventBus eventBus) {
		BLOCKS.register(eventBus);
	}
}

/*
 * Registers the block entity type behind the barrier build preview block by tying
 * BarrierBuildPreviewBlockEntity's constructor to the block from AurolithBlocks. It takes effect
 * only after register attaches BLOCK_ENTITIES to the mod event bus.
 */
package com.talvotra.jujutsuaurolith.init;

import com.talvotra.jujutsuaurolith.block.entity.BarrierBuildPreviewBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AurolithBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES,
			"jujutsucraft_aurelionite");

	/**
	 * The supplier calls AurolithBlocks.BARRIER_BUILD_PREVIEW.get(). This works only because Forge
	 * fills the block registry before block entity types, and AurolithBlocks must be registered on
	 * the same bus.
	 */
	public static final RegistryObject<BlockEntityType<BarrierBuildPreviewBlockEntity>> BARRIER_BUILD_PREVIEW = BLOCK_ENTITIES.register(
			"barrier_build_preview",
			() -> BlockEntityType.Builder.m_155273_(BarrierBuildPreviewBlockEntity::new,
					AurolithBlocks.BARRIER_BUILD_PREVIEW.get()).m_58966_(null));

	private AurolithBlockEntities() {
	}

	public static void register(IEventBus eventBus) {
		BLOCK_ENTITIES.register(eventBus);
	}
}

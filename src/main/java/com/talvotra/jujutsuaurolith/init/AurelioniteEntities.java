/*
 * Declares the mod's entity types through a deferred register in the jujutsucraft_aurelionite
 * namespace. Its one type, the severed limb, uses SeveredLimbEntity's constructor and the MISC
 * category, and it is built only when the registry event runs the supplier.
 */
package com.talvotra.jujutsuaurolith.init;

import com.talvotra.jujutsuaurolith.limb.SeveredLimbEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AurelioniteEntities {
	public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,
			"jujutsucraft_aurelionite");

	/**
	 * The builder chain runs inside this supplier, at registration time, and the id passed to its
	 * final call repeats the registry path "severed_limb".
	 */
	public static final RegistryObject<EntityType<SeveredLimbEntity>> SEVERED_LIMB = ENTITIES.register("severed_limb",
			() -> EntityType.Builder.<SeveredLimbEntity>m_20704_(SeveredLimbEntity::new, MobCategory.MISC)
					.m_20699_(0.4F, 0.15F)
					.m_20702_(8)
					.m_20717_(20)
					.m_20712_("severed_limb"));

	private AurelioniteEntities() {
	}

	public static void register(IEventBus eventBus) {
		ENTITIES.register(eventBus);
	}
}

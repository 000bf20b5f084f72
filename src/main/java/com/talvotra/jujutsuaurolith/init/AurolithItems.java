/*
 * Registers four items in the jujutsucraft_aurelionite namespace. Three come from their own
 * no-argument constructors, while the blue elixir receives an Item.Properties built here. Entries
 * exist only after register attaches ITEMS to the mod event bus and the item registry event fires.
 */
package com.talvotra.jujutsuaurolith.init;

import com.talvotra.jujutsuaurolith.item.BlueElixirItem;
import com.talvotra.jujutsuaurolith.item.CursedFingerItem;
import com.talvotra.jujutsuaurolith.item.CursedHandItem;
import com.talvotra.jujutsuaurolith.item.EssenceOfTechniqueItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AurolithItems {
	private AurolithItems() {
	}

	public static final DeferredRegister<Item> ITEMS =
			DeferredRegister.create(ForgeRegistries.ITEMS, "jujutsucraft_aurelionite");

	/**
	 * The properties object, including the value 16 set on it, is created here and passed in.
	 * Changing it affects only the blue elixir, not the other items.
	 */
	public static final RegistryObject<Item> BLUE_ELIXIR =
			ITEMS.register("blue_elixir", () -> new BlueElixirItem(new Item.Properties().m_41487_(16)));

	public static final RegistryObject<Item> ESSENCE_OF_TECHNIQUE =
			ITEMS.register("essence_of_technique", EssenceOfTechniqueItem::new);

	public static final RegistryObject<Item> CURSED_HAND =
			ITEMS.register("cursed_hand", CursedHandItem::new);

	public static final RegistryObject<Item> CURSED_FINGER =
			ITEMS.register("cursed_finger", CursedFingerItem::new);

	public static void register(IEventBus eventBus) {
		ITEMS.register(eventBus);
	}
}

/*
 * Defines six ranged attributes in the jujutsucraft_aurelionite namespace and attaches all of them
 * to the vanilla entity type f_20532_. The register method must first hook the deferred register
 * onto the mod bus. The class is also auto-subscribed to that bus, where the attribute
 * modification event resolves each attribute with get() and adds it to that type.
 */
package com.talvotra.jujutsuaurolith.init;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AurolithAttributes {
	public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES,
			"jujutsucraft_aurelionite");

	/**
	 * Serves as both the default and the minimum of TECHNIQUE_DAMAGE. The attribute's value is
	 * therefore clamped into 3.0 to 10000.0 and never drops below its starting value.
	 */
	public static final double TECHNIQUE_DAMAGE_BASE = 3.0D;

	public static final RegistryObject<Attribute> TECHNIQUE_DAMAGE = ATTRIBUTES.register("technique_damage",
			() -> new RangedAttribute("attribute.jujutsucraft_aurelionite.technique_damage",
					TECHNIQUE_DAMAGE_BASE, TECHNIQUE_DAMAGE_BASE, 10000.0D).m_22084_(true));

	/**
	 * This modifier and the next two default to 1.0, the top of their 0.0 to 1.0 range, so only
	 * downward changes take effect. For example, a total of -1.4 from 1.0 is clamped to 0.0.
	 */
	public static final RegistryObject<Attribute> RCT_FATIGUE_COST_MODIFIER = ATTRIBUTES.register("rct_fatigue_cost_modifier",
			() -> new RangedAttribute("attribute.jujutsucraft_aurelionite.rct_fatigue_cost_modifier", 1.0D, 0.0D, 1.0D).m_22084_(true));

	public static final RegistryObject<Attribute> MOVES_COST_LESS_MODIFIER = ATTRIBUTES.register("moves_cost_less_modifier",
			() -> new RangedAttribute("attribute.jujutsucraft_aurelionite.moves_cost_less_modifier", 1.0D, 0.0D, 1.0D).m_22084_(true));

	public static final RegistryObject<Attribute> COOLDOWN_REDUCTION_MODIFIER = ATTRIBUTES.register("cooldown_reduction_modifier",
			() -> new RangedAttribute("attribute.jujutsucraft_aurelionite.cooldown_reduction_modifier", 1.0D, 0.0D, 1.0D).m_22084_(true));

	/**
	 * This bonus and the next one start at 0.0, which is also their floor, with caps of 100000.0
	 * and 1000.0 respectively.
	 */
	public static final RegistryObject<Attribute> CURSE_POWER_MAX_BONUS = ATTRIBUTES.register("curse_power_max_bonus",
			() -> new RangedAttribute("attribute.jujutsucraft_aurelionite.curse_power_max_bonus", 0.0D, 0.0D, 100000.0D).m_22084_(true));

	public static final RegistryObject<Attribute> CURSE_ENERGY_REGEN_BONUS = ATTRIBUTES.register("curse_energy_regen_bonus",
			() -> new RangedAttribute("attribute.jujutsucraft_aurelionite.curse_energy_regen_bonus", 0.0D, 0.0D, 1000.0D).m_22084_(true));

	private AurolithAttributes() {
	}

	public static void register(IEventBus eventBus) {
		ATTRIBUTES.register(eventBus);
	}

	/**
	 * This event fires on the mod bus after the registries are filled, which is why get() is
	 * usable here. Each add attaches the attribute at its default value, and an attribute
	 * registered above but not added here is absent from that entity type.
	 */
	@SubscribeEvent
	public static void onEntityAttributeModification(EntityAttributeModificationEvent event) {
		event.add(EntityType.f_20532_, TECHNIQUE_DAMAGE.get());
		event.add(EntityType.f_20532_, RCT_FATIGUE_COST_MODIFIER.get());
		event.add(EntityType.f_20532_, MOVES_COST_LESS_MODIFIER.get());
		event.add(EntityType.f_20532_, COOLDOWN_REDUCTION_MODIFIER.get());
		event.add(EntityType.f_20532_, CURSE_POWER_MAX_BONUS.get());
		event.add(EntityType.f_20532_, CURSE_ENERGY_REGEN_BONUS.get());
	}
}

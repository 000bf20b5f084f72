/*
 * While a domain is active, execute halves the base value of the living entity's cooldown
 * reduction attribute using a -0.5 MULTIPLY_BASE modifier, and removeModifier takes it away again.
 * Calls on the client side are ignored.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.LevelAccessor;

public class ChojuroDomainActive {
	/**
	 * A name-based UUID, so every call gets the same ID. This lets the existence check and
	 * removeModifier find the modifier.
	 */
	private static final UUID CHOJURO_MODIFIER_ID = UUID.nameUUIDFromBytes("aurolith:chojuro_cooldown".getBytes());

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_()) {
			return;
		}
		if (entity instanceof LivingEntity living) {
			AttributeInstance attr = living.m_21051_(AurolithAttributes.COOLDOWN_REDUCTION_MODIFIER.get());
			// Halve cooldowns once while the domain is active
			if (attr != null && attr.m_22111_(CHOJURO_MODIFIER_ID) == null) {
				// With a base of 1.0, this modifier adds -0.5. Because the UUID is checked first,
				// repeated calls never stack it.
				attr.m_22118_(new AttributeModifier(CHOJURO_MODIFIER_ID, "chojuro_domain_cooldown", -0.5,
						AttributeModifier.Operation.MULTIPLY_BASE));
			}
		}
	}

	/**
	 * Does nothing if the attribute is missing or the modifier is absent.
	 */
	public static void removeModifier(LivingEntity living) {
		if (living == null) {
			return;
		}
		AttributeInstance attr = living.m_21051_(AurolithAttributes.COOLDOWN_REDUCTION_MODIFIER.get());
		if (attr != null) {
			attr.m_22120_(CHOJURO_MODIFIER_ID);
		}
	}
}

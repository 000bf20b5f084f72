package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Kugisaki (domain 34): marks the caster with the redirect flag while the domain is active. The
 * domain-expire hook clears it through clearRedirect.
 */
public class KugisakiDomainActive {
	private static final String REDIRECT_KEY = "aurolith:kugisaki_redirect";

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;

		if (entity instanceof LivingEntity living) {
			// Set on every call, so the flag stays true for as long as the domain keeps ticking.
			living.getPersistentData().m_128379_(REDIRECT_KEY, true);
		}
	}

	/**
	 * Null-safe. Does nothing when the flag is absent.
	 */
	public static void clearRedirect(LivingEntity living) {
		if (living == null) {
			return;
		}
		living.getPersistentData().m_128473_(REDIRECT_KEY);
	}
}

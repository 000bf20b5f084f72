/*
 * Server-side watchdog that runs each tick for living entities carrying the domain expansion
 * effect and clears domain state that has been left behind. It keeps two independent counters in
 * the entity's persistent data, and every tick that fails a condition resets the relevant counter,
 * so only consecutive qualifying ticks count. The 60-tick check removes a closed domain's effect
 * when no live domain entity is nearby and no clash is active. If that does not fire, the 40-tick
 * check force-collapses a domain flagged defeated or failed through BarrierDestabilizeService. A
 * set "Cover" flag suspends both counters.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainClashStateCleanupHandler {
	/**
	 * Counter for the 40-tick defeated/failed collapse path.
	 */
	private static final String STALE_DOMAIN_TICKS_KEY = "jujutsucraft_aurelionite:stale_domain_ticks";
	/**
	 * Counter for the 60-tick closed-domain cleanup path.
	 */
	private static final String STALE_DOMAIN_EFFECT_TICKS_KEY = "jujutsucraft_aurelionite:stale_domain_effect_ticks";
	private static final int STALE_DOMAIN_COLLAPSE_TICKS = 40;
	private static final int STALE_CLOSED_DOMAIN_EFFECT_TICKS = 60;
	private static final double DOMAIN_ENTITY_SEARCH_RADIUS = 1.5D;

	private DomainClashStateCleanupHandler() {
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity entity = event.getEntity();
		// Client-side and dead entities are skipped, so counters only advance on the server for
		// living casters.
		if (entity == null || entity.m_9236_().m_5776_() || !entity.m_6084_()) {
			return;
		}

		if (!entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			return;
		}

		CompoundTag data = entity.getPersistentData();
		// While "Cover" is set, both timers restart from zero and nothing else runs this tick.
		if (data.m_128471_("Cover")) {
			data.m_128473_(STALE_DOMAIN_TICKS_KEY);
			data.m_128473_(STALE_DOMAIN_EFFECT_TICKS_KEY);
			return;
		}

		// PROBE60 — independent of the 40-tick defeated/failed path below.
		if (cleanupStaleClosedDomainEffect(entity, data)) {
			// The cleanup already removed the effect and reset all domain keys, so the collapse
			// path must not run on the same tick.
			return;
		}

		// Only defeated or failed domains advance the collapse counter; any other tick clears it.
		if (!data.m_128471_("DomainDefeated") && !data.m_128471_("Failed")) {
			data.m_128473_(STALE_DOMAIN_TICKS_KEY);
			return;
		}

		// A domain still being built must not count toward the collapse timer.
		if (IncompleteDomainUtil.isIncompleteDomain(entity)) {
			data.m_128473_(STALE_DOMAIN_TICKS_KEY);
			return;
		}

		// A live domain entity near the center or an ongoing clash means the domain is still in
		// use, so the count restarts.
		if (hasNearbyDomainEntity(entity) || isInActiveClash(entity)) {
			data.m_128473_(STALE_DOMAIN_TICKS_KEY);
			return;
		}

		// An absent key reads as 0, so the first qualifying tick stores 1 and the 40th consecutive
		// one reaches the threshold.
		int staleTicks = data.m_128451_(STALE_DOMAIN_TICKS_KEY) + 1;
		if (staleTicks == 1) {
			DomainClashDebug.event("STALE40_ARM",
					"nearbyDomainEntity=" + hasNearbyDomainEntity(entity) + " "
							+ DomainClashDebug.state(entity));
		}
		data.m_128405_(STALE_DOMAIN_TICKS_KEY, staleTicks);
		if (staleTicks < STALE_DOMAIN_COLLAPSE_TICKS) {
			return;
		}

		// The counter is cleared before collapsing, so a domain flagged again later starts from
		// zero.
		data.m_128473_(STALE_DOMAIN_TICKS_KEY);
		DomainClashDebug.event("STALE40_FIRE", DomainClashDebug.state(entity));
		BarrierDestabilizeService.forceCollapseDomain(entity);
	}

	/**
	 * Returns true only on the tick it removes the effect; every disqualifying case clears this
	 * path's counter and returns false.
	 */
	private static boolean cleanupStaleClosedDomainEffect(LivingEntity entity, CompoundTag data) {
		MobEffectInstance domainEffect = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (domainEffect == null) {
			data.m_128473_(STALE_DOMAIN_EFFECT_TICKS_KEY);
			return false;
		}

		// A resolved domain id of 25 is exempt from this cleanup.
		if (resolveDomainId(entity, data) == 25.0D) {
			data.m_128473_(STALE_DOMAIN_EFFECT_TICKS_KEY);
			return false;
		}

		// A domain still being built must not count toward the close-out timer.
		if (IncompleteDomainUtil.isIncompleteDomain(entity)) {
			data.m_128473_(STALE_DOMAIN_EFFECT_TICKS_KEY);
			return false;
		}

		// Open domains (amplifier above 0), domains with a live domain entity nearby,
		// and clashing domains are not stale.
		if (domainEffect.m_19564_() > 0 || hasNearbyDomainEntity(entity) || isInActiveClash(entity)) {
			data.m_128473_(STALE_DOMAIN_EFFECT_TICKS_KEY);
			return false;
		}

		// Counts the same way as the collapse path: the 60th consecutive qualifying tick fires.
		int staleTicks = data.m_128451_(STALE_DOMAIN_EFFECT_TICKS_KEY) + 1;
		if (staleTicks == 1) {
			DomainClashDebug.event("PROBE60_ARM", describeProbe(entity, data, domainEffect));
		}
		data.m_128405_(STALE_DOMAIN_EFFECT_TICKS_KEY, staleTicks);
		if (staleTicks < STALE_CLOSED_DOMAIN_EFFECT_TICKS) {
			return false;
		}

		DomainClashDebug.event("PROBE60_FIRE", describeProbe(entity, data, domainEffect));
		// Reset the leftover domain state and drop the stale effect.
		data.m_128473_(STALE_DOMAIN_EFFECT_TICKS_KEY);
		data.m_128473_(STALE_DOMAIN_TICKS_KEY);
		data.m_128473_("Failed");
		data.m_128473_("DomainDefeated");
		data.m_128473_("Cover");
		data.m_128473_("aurolith:kugisaki_redirect");
		// The domain's counters, damage total and secondary center are zeroed so a later expansion
		// starts clean.
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt_cover", 0.0D);
		data.m_128347_("cnt5", 0.0D);
		data.m_128347_("totalDamage", 0.0D);
		// oldHealth is seeded with current health rather than zero.
		data.m_128347_("oldHealth", entity.m_21223_());
		data.m_128347_("x_pos_doma2", 0.0D);
		data.m_128347_("y_pos_doma2", 0.0D);
		data.m_128347_("z_pos_doma2", 0.0D);
		// The effect is removed only after the state reset.
		entity.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		return true;
	}

	/**
	 * skill_domain takes precedence unless it is 0; with skill_domain 0 and select 7 the result is
	 * 7.
	 */
	private static double resolveDomainId(LivingEntity entity, CompoundTag data) {
		double skillDomain = data.m_128459_("skill_domain");
		return skillDomain != 0.0D ? skillDomain : data.m_128459_("select");
	}

	/**
	 * Looks for an alive domain expansion entity in a box extending 1.5 blocks in each direction
	 * around the resolved center; off the server this is always false.
	 */
	private static boolean hasNearbyDomainEntity(LivingEntity entity) {
		if (entity.m_9236_() instanceof ServerLevel level) {
			Vec3 center = resolveDomainCenter(entity);
			return !level.m_6443_(DomainExpansionEntityEntity.class,
					new AABB(center, center).m_82400_(DOMAIN_ENTITY_SEARCH_RADIUS), candidate -> candidate.m_6084_())
					.isEmpty();
		}
		return false;
	}

	/**
	 * Returns on the first caster that clashes with this one; otherwise it logs, rate-limited per
	 * entity UUID, why each other caster was rejected.
	 */
	private static boolean isInActiveClash(LivingEntity domainEntity) {
		if (domainEntity.m_9236_() instanceof ServerLevel level) {
			List<LivingEntity> others = new ArrayList<>();
			for (LivingEntity other : DomainRuntimeService.getActiveDomainCasters(level)) {
				if (other == domainEntity) {
					continue;
				}
				if (DomainClashService.areDomainsClashing(domainEntity, other)) {
					return true;
				}
				others.add(other);
			}
			// Log why no clash was found, rate-limited and only when other active casters exist.
			if (!others.isEmpty()) {
				StringBuilder rej = new StringBuilder();
				for (LivingEntity other : others) {
					rej.append(' ').append(DomainClashDebug.clashExplain(domainEntity, other));
				}
				DomainClashDebug.rateLimited(
						"noClash:" + domainEntity.m_20148_(),
						"CLASH_GUARD_FALSE",
						"opponents=" + others.size() + " " + rej);
			}
		}
		return false;
	}

	/**
	 * Builds the debug line for the probe events; calling isInActiveClash here can also emit its
	 * own rate-limited log.
	 */
	private static String describeProbe(LivingEntity entity, CompoundTag data, MobEffectInstance effect) {
		StringBuilder rej = new StringBuilder();
		if (entity.m_9236_() instanceof ServerLevel level) {
			for (LivingEntity other : DomainRuntimeService.getActiveDomainCasters(level)) {
				if (other == entity) {
					continue;
				}
				rej.append(' ').append(DomainClashDebug.clashExplain(entity, other));
			}
		}
		return String.format(
				"domainId=%.0f incomplete=%b nearEntity=%b inClash=%b %s opponents=[%s]",
				resolveDomainId(entity, data),
				IncompleteDomainUtil.isIncompleteDomain(entity),
				hasNearbyDomainEntity(entity),
				isInActiveClash(entity),
				DomainClashDebug.state(entity),
				rej);
	}

	private static Vec3 resolveDomainCenter(LivingEntity entity) {
		CompoundTag data = entity.getPersistentData();
		Vec3 center = new Vec3(
				data.m_128459_("x_pos_doma"),
				data.m_128459_("y_pos_doma"),
				data.m_128459_("z_pos_doma"));
		// A stored center whose squared length is at most 1e-6 (within 0.001 of the origin) counts
		// as unset, so the entity's own position is used.
		if (center.m_82556_() <= 1.0E-6D) {
			return entity.m_20182_();
		}
		return center;
	}
}

/*
 * On each living tick of a mob whose level's m_5776_ is false, makes the mob target a hostile
 * domain caster and lifts its cnt_target to at least 200, while any domain is active in its level
 * and the mob can react. A mob can react while it has neither DOMAIN_EXPANSION nor UNSTABLE and
 * has BRAIN_DAMAGE below amplifier 2. The caster's UUID is cached in the mob's persistent data and
 * checked again each tick through DomainRuntimeService. A new search runs only when no valid
 * cached caster exists and the stored last-search tick is missing or at least 10 ticks old.
 * Failing a precondition clears both the cached UUID and the search tick.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainAiClashHandler {
	private static final double MIN_DOMAIN_REACT_CNT_TARGET = 200.0D;
	private static final int SEARCH_INTERVAL_TICKS = 10;
	private static final String LAST_SEARCH_TICK_KEY = "jujutsucraft_aurelionite:domain_ai_clash_last_search_tick";
	private static final String CACHED_TARGET_UUID_KEY = "jujutsucraft_aurelionite:domain_ai_clash_target_uuid";

	private DomainAiClashHandler() {
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity().m_9236_().m_5776_() || !(event.getEntity() instanceof Mob mob)) {
			return;
		}
		if (!DomainRuntimeService.hasAnyActiveDomain(mob.m_9236_())) {
			clearCachedHostileDomainCaster(mob);
			return;
		}
		if (!canReactToEnemyDomain(mob)) {
			clearCachedHostileDomainCaster(mob);
			return;
		}

		// A valid cached caster is used every tick without the search interval; the 10-tick
		// throttle applies only to new searches.
		LivingEntity hostileDomainCaster = getCachedHostileDomainCaster(mob);
		if (hostileDomainCaster == null && shouldSearchThisTick(mob)) {
			hostileDomainCaster = DomainRuntimeService.findNearestHostileDomainCaster(mob);
			cacheHostileDomainCaster(mob, hostileDomainCaster);
		}
		if (hostileDomainCaster == null) {
			return;
		}
		applyDomainReaction(mob, hostileDomainCaster);
	}

	private static boolean canReactToEnemyDomain(Mob mob) {
		// Amplifier -1 means no BRAIN_DAMAGE; amplifiers 0 and 1 still allow a reaction, 2 and
		// above do not.
		return !mob.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				&& !mob.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
				&& getAmplifierOrMinusOne(mob, JujutsucraftModMobEffects.BRAIN_DAMAGE.get()) < 2;
	}

	private static boolean shouldSearchThisTick(Mob mob) {
		long now = mob.m_9236_().m_46467_();
		CompoundTag data = mob.getPersistentData();
		long lastSearchTick = data.m_128454_(LAST_SEARCH_TICK_KEY);
		// Example: a search at tick 100 is stored; ticks 101 to 109 return false, tick 110
		// searches and stores 110.
		if (now - lastSearchTick < SEARCH_INTERVAL_TICKS) {
			return false;
		}
		data.m_128356_(LAST_SEARCH_TICK_KEY, now);
		return true;
	}

	private static LivingEntity getCachedHostileDomainCaster(Mob mob) {
		CompoundTag data = mob.getPersistentData();
		String uuid = data.m_128461_(CACHED_TARGET_UUID_KEY);
		if (uuid.isBlank()) {
			return null;
		}
		// A malformed stored string makes UUID.fromString throw, which ends in the same clearing
		// as a missing or no longer hostile entity.
		try {
			if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) {
				return null;
			}
			Entity entity = serverLevel.m_8791_(UUID.fromString(uuid));
			if (entity instanceof LivingEntity livingEntity
					&& DomainRuntimeService.isTrackedHostileDomainCaster(mob, livingEntity)) {
				return livingEntity;
			}
		} catch (IllegalArgumentException ignored) {
		}
		clearCachedHostileDomainCaster(mob);
		return null;
	}

	private static void cacheHostileDomainCaster(Mob mob, LivingEntity caster) {
		if (caster == null) {
			// A search that finds nothing clears the cache, and the stored search tick with it.
			clearCachedHostileDomainCaster(mob);
			return;
		}
		mob.getPersistentData().m_128359_(CACHED_TARGET_UUID_KEY, caster.m_20148_().toString());
	}

	private static void clearCachedHostileDomainCaster(Mob mob) {
		CompoundTag data = mob.getPersistentData();
		data.m_128473_(CACHED_TARGET_UUID_KEY);
		data.m_128473_(LAST_SEARCH_TICK_KEY);
	}

	private static void applyDomainReaction(Mob mob, LivingEntity attacker) {
		mob.m_6710_(attacker);

		CompoundTag data = mob.getPersistentData();
		// cnt_target only grows here: 350 stays 350, while 40 or a missing value becomes 200.
		data.m_128347_("cnt_target", Math.max(data.m_128459_("cnt_target"), MIN_DOMAIN_REACT_CNT_TARGET));
	}

	private static int getAmplifierOrMinusOne(LivingEntity entity, MobEffect effect) {
		MobEffectInstance instance = entity.m_21124_(effect);
		return instance == null ? -1 : instance.m_19564_();
	}
}

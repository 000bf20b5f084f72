/*
 * Keeps a per-entity infestation meter that technique hits and nearby enemy cockroaches fill, and
 * bursts it when it reaches a rising threshold. Hits arrive through the Forge damage event or
 * handleSuccessfulJjcDamage; both resolve an owner, map the attacking entities or their skill
 * numbers to a buildup amount, drop same-tick repeats and add the amount in applyInfestationHit.
 * Each server living tick polls for cockroaches, applies idle decay and streak reset, and syncs
 * the meter to clients when a game rule allows. All state sits in the entity's persistent data and
 * is removed once it returns to baseline.
 */
package com.talvotra.jujutsuaurolith.kurourushi;

import com.talvotra.jujutsuaurolith.armor.KronosTechniqueDamageSource;
import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.entity.BulletBloodProjectileEntity;
import net.mcreator.jujutsucraft.entity.CockroachesEntity;
import net.mcreator.jujutsucraft.entity.EarthenInsectTranceEntity;
import net.mcreator.jujutsucraft.entity.EntityTornadoEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KurourushiInfestationService {
	/**
	 * Skill numbers compared by hasSkill against the rounded "skill" value stored in an entity's
	 * persistent data.
	 */
	private static final int KURORUSHI_TORNADO_SKILL = 2305;
	private static final int KURORUSHI_WAVE_SKILL = 2306;
	private static final int KURORUSHI_ONSLAUGHT_SKILL = 2307;
	private static final int KURORUSHI_EARTHEN_INSECT_SKILL = 2308;
	/**
	 * The burst threshold is BASE_THRESHOLD + streak * THRESHOLD_STEP, so it is 40 at streak 0, 50
	 * after the first burst and 60 after the second.
	 */
	private static final int BASE_THRESHOLD = 40;
	private static final int THRESHOLD_STEP = 10;
	/**
	 * All of these are in game ticks and are measured from the last buildup tick: 600 idle ticks
	 * reset the streak, 100 start decay, then one point decays per 20 ticks.
	 */
	private static final int RESET_IDLE_TICKS = 600;
	private static final int DECAY_IDLE_TICKS = 100;
	private static final int DECAY_INTERVAL_TICKS = 20;
	/**
	 * A victim gains at most one cockroach-proximity stack per 10 ticks, from cockroaches within
	 * 2.5 blocks of its bounding box.
	 */
	private static final int COCKROACH_STACK_COOLDOWN_TICKS = 10;
	private static final double COCKROACH_PROXIMITY_RADIUS = 2.5D;
	/**
	 * Each burst spawns five cockroaches and deals 6 percent of the victim's max health, for
	 * example 1.2 damage at 20 max health.
	 */
	private static final int PROC_SPAWN_COUNT = 5;
	private static final float PROC_MAX_HEALTH_DAMAGE_FRACTION = 0.06F;
	/**
	 * Looked up at burst time; playBurstSound falls back to a vanilla sound when the registry
	 * returns null.
	 */
	private static final ResourceLocation INFESTATION_BURST_SOUND_ID = ResourceLocation.parse("jujutsucraft:crush");
	/**
	 * The burst damage is built on this damage type, resolved from the level's registry access on
	 * each burst.
	 */
	private static final ResourceKey<DamageType> INFESTATION_DAMAGE_TYPE = ResourceKey.m_135785_(Registries.f_268580_,
			ResourceLocation.parse("minecraft:magic"));

	/**
	 * Namespaced persistent-data keys. The first five are the meter state that setInfestationState
	 * writes and clearInfestationState removes; the rest hold bookkeeping for dedup, debug sync
	 * and cooldowns, and are never cleared.
	 */
	private static final String INFESTATION_VALUE_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_value";
	private static final String INFESTATION_THRESHOLD_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_threshold";
	private static final String INFESTATION_STREAK_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_streak";
	private static final String INFESTATION_LAST_ADD_TICK_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_last_add_tick";
	private static final String INFESTATION_LAST_DECAY_TICK_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_last_decay_tick";
	private static final String INFESTATION_DEBUG_VISIBLE_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_debug_visible";
	private static final String INFESTATION_DEBUG_LAST_SYNC_TICK_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_debug_last_sync_tick";
	private static final String INFESTATION_LAST_HIT_TICK_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_last_hit_tick";
	private static final String INFESTATION_LAST_HIT_SIGNATURE_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_last_hit_signature";
	private static final String INFESTATION_LAST_COCKROACH_STACK_TICK_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_last_cockroach_stack_tick";

	/**
	 * The debug bar resyncs at most every 20 ticks while it is shown, and proximity is polled
	 * every 5 ticks, so a cooldown of 10 lets a stack land every second poll.
	 */
	private static final int DEBUG_SYNC_INTERVAL_TICKS = 20;
	private static final int COCKROACH_PROXIMITY_CHECK_INTERVAL_TICKS = 5;
	private static final String LAST_PROXIMITY_CHECK_TICK_KEY = "jujutsucraft_aurelionite:kurourushi_infestation_last_proximity_check_tick";

	private KurourushiInfestationService() {
	}

	@SubscribeEvent
	public static void onLivingDamage(LivingDamageEvent event) {
		// Only server-side, positive-damage events count; client worlds and zero or negative
		// amounts leave the meter unchanged.
		LivingEntity victim = event.getEntity();
		if (victim == null || victim.m_9236_().m_5776_() || event.getAmount() <= 0.0F)
			return;

		DamageSource damageSource = event.getSource();
		Entity directEntity = damageSource == null ? null : damageSource.m_7640_();
		Entity sourceEntity = damageSource == null ? null : damageSource.m_7639_();
		Entity owner = resolveInfestationOwner(directEntity, sourceEntity, victim.m_9236_());
		// Cockroach attack damage is ignored here and in handleSuccessfulJjcDamage, so cockroaches
		// add buildup only through the proximity check in onLivingTick.
		if (isKurourushiCockroachAttackSource(directEntity, sourceEntity, owner))
			return;

		InfestationHit infestationHit = resolveInfestationHit(damageSource, victim.m_9236_());
		if (infestationHit == null)
			return;

		applyInfestationHit(victim, infestationHit, buildHitSignature(damageSource, directEntity, sourceEntity, victim.m_9236_(), infestationHit));
	}

	/**
	 * Entry point for callers that already know the entities and the damage actually dealt; it
	 * filters like onLivingDamage. A null hit result is accepted because applyInfestationHit
	 * returns on null.
	 */
	public static void handleSuccessfulJjcDamage(LivingEntity victim, DamageSource damageSource, Entity directEntity, Entity sourceEntity, LevelAccessor world, float actualDamageDealt) {
		if (victim == null || world == null || world.m_5776_() || actualDamageDealt <= 0.0F)
			return;

		Entity owner = resolveInfestationOwner(directEntity, sourceEntity, world);
		if (isKurourushiCockroachAttackSource(directEntity, sourceEntity, owner))
			return;

		InfestationHit infestationHit = resolveInfestationHit(damageSource, directEntity, sourceEntity, world);
		applyInfestationHit(victim, infestationHit, buildHitSignature(damageSource, directEntity, sourceEntity, world, infestationHit));
	}

	private static void applyInfestationHit(LivingEntity victim, InfestationHit infestationHit, String hitSignature) {
		if (victim == null || victim.m_9236_().m_5776_() || infestationHit == null || infestationHit.buildup() <= 0)
			return;

		// Decay and reset that came due while the victim was idle are applied before adding, so
		// the new buildup is counted against the current value and threshold.
		long now = victim.m_9236_().m_46467_();
		if (isDuplicateHit(victim, now, hitSignature))
			return;

		tickInfestationState(victim, now);
		int value = getInfestationValue(victim) + infestationHit.buildup();
		int streak = getInfestationStreak(victim);
		int threshold = getInfestationThreshold(victim);
		victim.getPersistentData().m_128356_(INFESTATION_LAST_ADD_TICK_KEY, now);
		victim.getPersistentData().m_128356_(INFESTATION_LAST_DECAY_TICK_KEY, now);

		// Reaching the threshold empties the value and raises the threshold. For example, value 38
		// plus a tornado hit of 6 gives 44 >= 40, so the streak becomes 1, the threshold 50 and
		// the value 0, then the burst fires.
		if (value >= threshold) {
			streak++;
			threshold = BASE_THRESHOLD + streak * THRESHOLD_STEP;
			setInfestationState(victim, 0, threshold, streak, now, now);
			triggerInfestationBurst(victim, infestationHit.owner());
			// Forced so the client sees the change at once, ignoring the 20-tick throttle.
			syncDebugView(victim, now, true);
			return;
		}

		setInfestationState(victim, value, threshold, streak, now, now);
		syncDebugView(victim, now, true);
	}

	// Ignores a hit with the same signature arriving again within the same tick.
	private static boolean isDuplicateHit(LivingEntity victim, long now, String hitSignature) {
		if (victim == null || hitSignature == null || hitSignature.isBlank())
			return false;

		// Only the latest signature is stored, so two different hits in one tick both count, and
		// the sequence A, B, A in one tick counts A twice. A hit that both entry points report
		// with the same entities and damage type in one tick gives equal signatures and counts
		// once.
		CompoundTag data = victim.getPersistentData();
		long lastTick = data.m_128454_(INFESTATION_LAST_HIT_TICK_KEY);
		String lastSignature = data.m_128461_(INFESTATION_LAST_HIT_SIGNATURE_KEY);
		if (lastTick == now && hitSignature.equals(lastSignature))
			return true;

		data.m_128356_(INFESTATION_LAST_HIT_TICK_KEY, now);
		data.m_128359_(INFESTATION_LAST_HIT_SIGNATURE_KEY, hitSignature);
		return false;
	}

	private static boolean isCockroachStackOnCooldown(LivingEntity victim, long now) {
		if (victim == null)
			return false;
		long lastTick = victim.getPersistentData().m_128454_(INFESTATION_LAST_COCKROACH_STACK_TICK_KEY);
		// A missing key reads as 0, so the first stack always passes once the world time is 10
		// ticks or more.
		return now - lastTick < COCKROACH_STACK_COOLDOWN_TICKS;
	}

	private static void markCockroachStackTick(LivingEntity victim, long now) {
		if (victim == null)
			return;
		victim.getPersistentData().m_128356_(INFESTATION_LAST_COCKROACH_STACK_TICK_KEY, now);
	}

	/**
	 * Combines buildup, owner, direct entity, source entity and damage type key with "|" so
	 * different contributors in the same tick get different signatures. A null hit yields the
	 * empty string, which isDuplicateHit never treats as a duplicate.
	 */
	private static String buildHitSignature(DamageSource damageSource, Entity directEntity, Entity sourceEntity, LevelAccessor world, InfestationHit infestationHit) {
		if (infestationHit == null)
			return "";
		Entity owner = infestationHit.owner() != null ? infestationHit.owner() : resolveInfestationOwner(directEntity, sourceEntity, world);
		return infestationHit.buildup() + "|" + entitySignature(owner) + "|" + entitySignature(directEntity) + "|" + entitySignature(sourceEntity) + "|" + damageTypeSignature(damageSource);
	}

	/**
	 * Uses the entity type plus UUID, so two entities of the same type stay distinct.
	 */
	private static String entitySignature(Entity entity) {
		if (entity == null)
			return "null";
		return entity.m_6095_().toString() + ":" + entity.m_20148_();
	}

	/**
	 * Uses the damage type's registry key when the holder has one, otherwise "unkeyed".
	 */
	private static String damageTypeSignature(DamageSource damageSource) {
		if (damageSource == null)
			return "null";
		return damageSource.m_269150_().m_203543_().map(resourceKey -> resourceKey.m_135782_().toString()).orElse("unkeyed");
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity == null || entity.m_9236_().m_5776_())
			return;

		long now = entity.m_9236_().m_46467_();
		// The proximity poll runs before the tracked-state check, because an entity with no meter
		// yet must still be able to pick up its first cockroach stack.
		if (shouldCheckCockroachProximity(entity, now))
			tryApplyCockroachProximityInfestation(entity, now);

		// An untracked entity still syncs, unforced, so a bar that was visible is hidden once;
		// afterwards syncDebugView returns early.
		if (!hasTrackedInfestationState(entity)) {
			syncDebugView(entity, now, false);
			return;
		}

		tickInfestationState(entity, now);
		syncDebugView(entity, now, false);
	}

	private static void tryApplyCockroachProximityInfestation(LivingEntity victim, long now) {
		if (victim == null || isCockroachStackOnCooldown(victim, now))
			return;

		CockroachContact cockroachContact = findNearbyEnemyCockroach(victim);
		if (cockroachContact == null)
			return;

		// The cooldown is marked before the hit is applied, so it holds even when
		// applyInfestationHit drops the stack as a duplicate.
		markCockroachStackTick(victim, now);
		// The "cockroach_proximity" prefix keeps this signature apart from any damage signature
		// built by buildHitSignature.
		applyInfestationHit(victim, new InfestationHit(1, cockroachContact.owner()), "cockroach_proximity|" + entitySignature(cockroachContact.owner()) + "|" + entitySignature(cockroachContact.source()));
	}

	private static boolean shouldCheckCockroachProximity(LivingEntity entity, long now) {
		CompoundTag data = entity.getPersistentData();
		long lastCheck = data.m_128454_(LAST_PROXIMITY_CHECK_TICK_KEY);
		// This runs on every living entity, so the throttle keeps the entity search in
		// findNearbyEnemyCockroach to one per 5 ticks per entity.
		if (now - lastCheck < COCKROACH_PROXIMITY_CHECK_INTERVAL_TICKS)
			return false;
		data.m_128356_(LAST_PROXIMITY_CHECK_TICK_KEY, now);
		return true;
	}

	// Resets the streak after a long idle period and decays the value by one per interval after a short one.
	private static void tickInfestationState(LivingEntity entity, long now) {
		int value = getInfestationValue(entity);
		int streak = getInfestationStreak(entity);
		int threshold = getInfestationThreshold(entity);
		long lastAddTick = entity.getPersistentData().m_128454_(INFESTATION_LAST_ADD_TICK_KEY);
		long lastDecayTick = entity.getPersistentData().m_128454_(INFESTATION_LAST_DECAY_TICK_KEY);
		boolean changed = false;

		// The reset needs a threshold above base, so a streak-0 entity skips it; after it,
		// setInfestationState may remove all state if the value is also 0.
		if (threshold > BASE_THRESHOLD && now - lastAddTick >= RESET_IDLE_TICKS) {
			threshold = BASE_THRESHOLD;
			streak = 0;
			changed = true;
		}

		if (value > 0 && now - lastAddTick >= DECAY_IDLE_TICKS) {
			// The reference is never earlier than 20 ticks before decay starts, so the first point
			// drops exactly 100 ticks after the last add. For example, an add at 1000 and now 1130
			// give reference max(1000, 1080) = 1080 and (1130 - 1080) / 20 = 2 steps, and
			// lastDecayTick becomes 1120.
			long decayReference = Math.max(lastDecayTick, lastAddTick + DECAY_IDLE_TICKS - DECAY_INTERVAL_TICKS);
			long decaySteps = (now - decayReference) / DECAY_INTERVAL_TICKS;
			if (decaySteps > 0L) {
				value = Math.max(0, value - (int) decaySteps);
				// Moving lastDecayTick by whole steps keeps the leftover ticks, so decay stays on
				// a 20-tick grid however often this runs.
				lastDecayTick = decayReference + decaySteps * DECAY_INTERVAL_TICKS;
				changed = true;
			}
		}

		if (!changed)
			return;

		setInfestationState(entity, value, threshold, streak, lastAddTick, lastDecayTick);
	}

	private static InfestationHit resolveInfestationHit(DamageSource damageSource, LevelAccessor world) {
		if (damageSource == null)
			return null;
		return resolveInfestationHit(damageSource, damageSource.m_7640_(), damageSource.m_7639_(), world);
	}

	private static InfestationHit resolveInfestationHit(DamageSource damageSource, Entity directEntity, Entity sourceEntity, LevelAccessor world) {
		if (damageSource == null)
			return null;

		// The amounts are checked in a fixed order: special moves first (earthen burst 10, tornado
		// 6, onslaught 4), then the entity types of the direct and source entities, then onslaught
		// again. The first match wins.
		Entity owner = resolveInfestationOwner(directEntity, sourceEntity, world);
		InfestationHit specialMoveHit = resolveKurourushiSpecialMoveHit(directEntity, sourceEntity, owner);
		if (specialMoveHit != null)
			return specialMoveHit;

		InfestationHit directHit = resolveEntityInfestationHit(directEntity, world);
		if (directHit != null)
			return directHit;

		InfestationHit sourceHit = resolveEntityInfestationHit(sourceEntity, world);
		if (sourceHit != null)
			return sourceHit;

		if (isKurourushiOnslaughtSource(directEntity) || isKurourushiOnslaughtSource(sourceEntity))
			return new InfestationHit(4, owner);

		return null;
	}

	private static InfestationHit resolveKurourushiSpecialMoveHit(Entity directEntity, Entity sourceEntity, Entity owner) {
		if (isKurourushiEarthenBurstSource(directEntity, owner) || isKurourushiEarthenBurstSource(sourceEntity, owner))
			return new InfestationHit(10, owner);
		if (isKurourushiCockroachAttackSource(directEntity, sourceEntity, owner))
			return new InfestationHit(1, owner);
		// Matching on the owner's skill means any damage from an owner whose current skill is the
		// tornado counts as 6, even without a tornado entity.
		if (isKurourushiTornadoSource(directEntity, owner) || isKurourushiTornadoSource(sourceEntity, owner))
			return new InfestationHit(6, owner);
		if (isKurourushiOnslaughtSource(directEntity) || isKurourushiOnslaughtSource(sourceEntity) || hasSkill(owner, KURORUSHI_ONSLAUGHT_SKILL))
			return new InfestationHit(4, owner);
		return null;
	}

	private static InfestationHit resolveEntityInfestationHit(Entity sourceEntity, LevelAccessor world) {
		if (sourceEntity == null)
			return null;

		Entity owner = resolveInfestationOwner(sourceEntity, null, world);
		if (sourceEntity instanceof CockroachesEntity)
			return new InfestationHit(1, owner);
		if (sourceEntity instanceof EntityTornadoEntity)
			return new InfestationHit(6, owner);
		if (sourceEntity instanceof EarthenInsectTranceEntity)
			return sourceEntity.getPersistentData().m_128471_("flag_die") ? new InfestationHit(10, owner) : null;
		return null;
	}

	/**
	 * Tries the controlling entity and then OWNER_UUID, first for primary and then for fallback,
	 * and only then returns primary or fallback itself if it is living. Null comes back only when
	 * nothing resolves and neither argument is a LivingEntity.
	 */
	private static Entity resolveInfestationOwner(Entity primary, Entity fallback, LevelAccessor world) {
		Entity owner = TechniqueDamageSourceUtil.resolveControllingEntity(primary, world);
		if (owner != null)
			return owner;
		owner = resolveOwnerByUuid(primary, world);
		if (owner != null)
			return owner;
		owner = TechniqueDamageSourceUtil.resolveControllingEntity(fallback, world);
		if (owner != null)
			return owner;
		owner = resolveOwnerByUuid(fallback, world);
		if (owner != null)
			return owner;
		if (primary instanceof LivingEntity)
			return primary;
		if (fallback instanceof LivingEntity)
			return fallback;
		return null;
	}

	private static boolean isKurourushiOnslaughtSource(Entity entity) {
		if (entity == null)
			return false;
		if (entity instanceof BulletBloodProjectileEntity)
			return hasSkill(entity, KURORUSHI_ONSLAUGHT_SKILL);
		return entity instanceof LivingEntity && hasSkill(entity, KURORUSHI_ONSLAUGHT_SKILL);
	}

	private static boolean isKurourushiCockroachSource(Entity entity) {
		return entity instanceof CockroachesEntity || hasSkill(entity, KURORUSHI_WAVE_SKILL);
	}

	private static boolean isKurourushiCockroachAttackSource(Entity directEntity, Entity sourceEntity, Entity owner) {
		return isKurourushiCockroachSource(directEntity)
				|| isKurourushiCockroachSource(sourceEntity);
	}

	private static boolean isKurourushiTornadoSource(Entity entity, Entity owner) {
		return entity instanceof EntityTornadoEntity || hasSkill(entity, KURORUSHI_TORNADO_SKILL) || hasSkill(owner, KURORUSHI_TORNADO_SKILL);
	}

	private static boolean isKurourushiEarthenBurstSource(Entity entity, Entity owner) {
		// "flag_die" must be set on the entity itself, even when the skill match comes from the
		// owner.
		if (entity == null || !entity.getPersistentData().m_128471_("flag_die"))
			return false;
		return entity instanceof EarthenInsectTranceEntity || hasSkill(entity, KURORUSHI_EARTHEN_INSECT_SKILL) || hasSkill(owner, KURORUSHI_EARTHEN_INSECT_SKILL);
	}

	private static boolean hasSkill(Entity entity, int expectedSkill) {
		// The stored skill is a double, so it is rounded before comparing; a missing key reads as
		// 0 and matches none of the skill constants.
		return entity != null && Math.round(entity.getPersistentData().m_128459_("skill")) == expectedSkill;
	}

	private static CockroachContact findNearbyEnemyCockroach(LivingEntity victim) {
		if (victim == null)
			return null;

		// The box is the victim's bounding box grown by 2.5 blocks in every direction, not a
		// sphere around its center.
		AABB searchBox = victim.m_20191_().m_82400_(COCKROACH_PROXIMITY_RADIUS);
		// The victim is a LivingEntity, so this falls back to the victim itself when no controller
		// or OWNER_UUID resolves, and victimOwner is never null.
		Entity victimOwner = resolveInfestationOwner(victim, null, victim.m_9236_());
		for (CockroachesEntity cockroach : victim.m_9236_().m_45976_(CockroachesEntity.class, searchBox)) {
			if (cockroach == null || !cockroach.m_6084_())
				continue;
			Entity owner = resolveInfestationOwner(cockroach, null, victim.m_9236_());
			// Cockroaches owned by the victim or by the victim's owner (the victim itself and its
			// fellow cockroaches) are skipped. Ownerless ones still count. Only the first living
			// match is returned.
			if (owner != null && owner.m_20148_().equals(victimOwner.m_20148_()))
				continue;
			return new CockroachContact(cockroach, owner);
		}
		return null;
	}

	private static Entity resolveOwnerByUuid(Entity entity, LevelAccessor world) {
		if (entity == null || world == null)
			return null;
		String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
		// A missing key reads as the empty string, so entities without OWNER_UUID return null
		// without a lookup.
		if (ownerUuid.isEmpty())
			return null;
		return GetEntityFromUUIDProcedure.execute(world, ownerUuid);
	}

	private static void triggerInfestationBurst(LivingEntity victim, Entity owner) {
		if (victim == null || victim.m_9236_().m_5776_())
			return;
		// Damage comes first, then the sound, then the spawned cockroaches, all at the victim's
		// position at burst time.
		applyBurstDamage(victim);
		playBurstSound(victim);
		spawnCockroaches(victim, owner);
	}

	private static void applyBurstDamage(LivingEntity victim) {
		float damage = victim.m_21233_() * PROC_MAX_HEALTH_DAMAGE_FRACTION;
		if (damage <= 0.0F)
			return;

		DamageSource damageSource = new KronosTechniqueDamageSource(
				victim.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(INFESTATION_DAMAGE_TYPE),
				null,
				null,
				null);
		// Both timers are zeroed right before hurting, so the burst is not swallowed by the
		// cooldown left by the hit that triggered it.
		victim.f_19802_ = 0;
		victim.f_20916_ = 0;
		victim.m_6469_(damageSource, damage);
	}

	private static void spawnCockroaches(LivingEntity victim, Entity owner) {
		if (!(victim.m_9236_() instanceof ServerLevel serverLevel))
			return;

		BlockPos centerPos = BlockPos.m_274561_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
		for (int i = 0; i < PROC_SPAWN_COUNT; i++) {
			CockroachesEntity cockroach = JujutsucraftModEntities.COCKROACHES.get().m_20615_(serverLevel);
			if (cockroach == null)
				continue;
			// Spawns are spread 72 degrees apart with up to 0.35 radians of jitter, at 1.0 to 2.25
			// blocks, inside the 2.5 proximity box; on later polls they can stack the victim
			// unless their resolved owner matches the victim's.
			double angle = (Math.PI * 2D) * i / PROC_SPAWN_COUNT + serverLevel.m_213780_().m_188500_() * 0.35D;
			double radius = 1.0D + serverLevel.m_213780_().m_188500_() * 1.25D;
			double spawnX = victim.m_20185_() + Math.cos(angle) * radius;
			double spawnY = victim.m_20186_();
			double spawnZ = victim.m_20189_() + Math.sin(angle) * radius;
			cockroach.m_7678_(spawnX, spawnY, spawnZ, serverLevel.m_213780_().m_188501_() * 360.0F, 0.0F);
			// The spawn is set up with the difficulty at the victim's block before the cockroach
			// is added to the level.
			cockroach.m_6518_(serverLevel, serverLevel.m_6436_(centerPos), MobSpawnType.MOB_SUMMONED, null, null);
			// Without an owner the cockroach is still spawned, just not passed to
			// SetRangedAmmoProcedure.
			if (owner != null)
				SetRangedAmmoProcedure.execute(owner, cockroach);
			serverLevel.m_7967_(cockroach);
		}
	}

	private static void playBurstSound(LivingEntity victim) {
		if (victim == null)
			return;
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(INFESTATION_BURST_SOUND_ID);
		if (sound == null)
			sound = SoundEvents.f_12388_;
		// The pitch is drawn from 0.9 to 1.05 with the victim's random source, and the null player
		// means the sound is broadcast rather than played for one player.
		victim.m_9236_().m_5594_(null, victim.m_20183_(), sound, SoundSource.HOSTILE, 0.9F, 0.9F + victim.m_217043_().m_188501_() * 0.15F);
	}

	private static boolean hasTrackedInfestationState(LivingEntity entity) {
		// The raw stored threshold is read because a missing key reads 0, which must not count as
		// tracked, while getInfestationThreshold would report it as 40.
		return getInfestationValue(entity) > 0 || getInfestationStreak(entity) > 0 || entity.getPersistentData().m_128451_(INFESTATION_THRESHOLD_KEY) > BASE_THRESHOLD;
	}

	private static int getInfestationValue(LivingEntity entity) {
		return entity.getPersistentData().m_128451_(INFESTATION_VALUE_KEY);
	}

	private static int getInfestationThreshold(LivingEntity entity) {
		int storedThreshold = entity.getPersistentData().m_128451_(INFESTATION_THRESHOLD_KEY);
		// A missing or non-positive stored threshold means the base value of 40.
		return storedThreshold > 0 ? storedThreshold : BASE_THRESHOLD;
	}

	private static int getInfestationStreak(LivingEntity entity) {
		return entity.getPersistentData().m_128451_(INFESTATION_STREAK_KEY);
	}

	private static void setInfestationState(LivingEntity entity, int value, int threshold, int streak, long lastAddTick, long lastDecayTick) {
		// Baseline state (no value, base threshold, no streak) removes the keys instead of storing
		// zeros, which keeps hasTrackedInfestationState false for idle entities.
		if (value <= 0 && threshold <= BASE_THRESHOLD && streak <= 0) {
			clearInfestationState(entity);
			return;
		}
		// Values are clamped on write, so the value and streak are never negative and the
		// threshold is never below 40.
		entity.getPersistentData().m_128405_(INFESTATION_VALUE_KEY, Math.max(value, 0));
		entity.getPersistentData().m_128405_(INFESTATION_THRESHOLD_KEY, Math.max(threshold, BASE_THRESHOLD));
		entity.getPersistentData().m_128405_(INFESTATION_STREAK_KEY, Math.max(streak, 0));
		entity.getPersistentData().m_128356_(INFESTATION_LAST_ADD_TICK_KEY, Math.max(lastAddTick, 0L));
		entity.getPersistentData().m_128356_(INFESTATION_LAST_DECAY_TICK_KEY, Math.max(lastDecayTick, 0L));
	}

	private static void clearInfestationState(LivingEntity entity) {
		entity.getPersistentData().m_128473_(INFESTATION_VALUE_KEY);
		entity.getPersistentData().m_128473_(INFESTATION_THRESHOLD_KEY);
		entity.getPersistentData().m_128473_(INFESTATION_STREAK_KEY);
		entity.getPersistentData().m_128473_(INFESTATION_LAST_ADD_TICK_KEY);
		entity.getPersistentData().m_128473_(INFESTATION_LAST_DECAY_TICK_KEY);
	}

	private static void syncDebugView(LivingEntity entity, long now, boolean force) {
		if (!(entity.m_9236_() instanceof ServerLevel serverLevel))
			return;

		boolean visible = AurolithGameRules.showKurourushiInfestationBar(serverLevel) && hasTrackedInfestationState(entity);
		boolean previouslyVisible = entity.getPersistentData().m_128471_(INFESTATION_DEBUG_VISIBLE_KEY);
		long lastSyncTick = entity.getPersistentData().m_128454_(INFESTATION_DEBUG_LAST_SYNC_TICK_KEY);
		// While shown, unforced syncs are throttled to one per 20 ticks. While hidden, only the
		// first sync after hiding is sent, carrying value 0 and threshold 40.
		if (!force && visible && now - lastSyncTick < DEBUG_SYNC_INTERVAL_TICKS)
			return;
		if (!force && !visible && !previouslyVisible)
			return;

		AurolithNetwork.syncKurourushiInfestation(entity, visible ? getInfestationValue(entity) : 0, visible ? getInfestationThreshold(entity) : BASE_THRESHOLD, visible);
		entity.getPersistentData().m_128379_(INFESTATION_DEBUG_VISIBLE_KEY, visible);
		entity.getPersistentData().m_128356_(INFESTATION_DEBUG_LAST_SYNC_TICK_KEY, now);
	}

	/**
	 * The source is the nearby cockroach. The owner may be null, and when it is the cockroach
	 * still counts as an enemy.
	 */
	private record CockroachContact(Entity source, Entity owner) {
	}

	/**
	 * The buildup is the number of points a hit adds. The owner receives the cockroaches spawned
	 * if this hit triggers a burst.
	 */
	private record InfestationHit(int buildup, Entity owner) {
	}
}

/*
 * Animates blue curse-power particles on the server along straight paths, tracked per caster.
 * emitInflow queues paths from a contributor to random points on the domain shell. emitGroundRise
 * keeps a pool-sized set of paths from the floor up to the caster's muzzle point, reusing finished
 * ones. Both write into one shared map keyed by caster UUID. The nested Ticker calls tick at the
 * end of each server-side player tick; tick draws each live path's current point and drops
 * finished paths and emptied map entries.
 */
package com.talvotra.jujutsuaurolith.ryu;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class RyuPoolParticles {

	/**
	 * Cap on the whole per-caster list, counting both kinds; ground-rise additions also stop here.
	 */
	private static final int MAX_INFLOW_SLOTS = 32;

	/**
	 * Second cap on ground-rise paths, applied through Math.min together with the tuning limit.
	 */
	private static final int MAX_GROUND_RISE_SLOTS = 24;

	private static final int GROUND_RISE_DURATION = 14;

	/**
	 * Blocks pulled in from the domain radius so wall points sit inside the shell.
	 */
	private static final double WALL_MARGIN = 1.5D;

	/**
	 * Entries are removed whenever their list is emptied, so hasInflight stays a quick
	 * null-or-empty check.
	 */
	private static final Map<UUID, List<Transit>> INFLIGHT = new HashMap<>();

	private RyuPoolParticles() {
	}

	/**
	 * Queues ceil(amount / CE per particle) inflow paths from 60% of the contributor's height to
	 * the domain wall. For example, amount 7 at 2 CE per particle gives 4 paths starting at now,
	 * now+2, now+4 and now+6. Until its start tick, a queued path is not done and sits clamped at
	 * its origin.
	 */
	public static void emitInflow(LivingEntity ryu, Entity contributor, double amount) {
		if (amount <= 0.0D || !Double.isFinite(amount)) {
			return;
		}

		if (!(contributor != null && ryu.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}

		long now = serverLevel.m_46467_();
		List<Transit> slots = INFLIGHT.computeIfAbsent(ryu.m_20148_(), k -> new ArrayList<>());

		int requested = particleCountFor(amount);
		Vec3 origin = new Vec3(
				contributor.m_20185_(),
				contributor.m_20186_() + contributor.m_20206_() * 0.6D,
				contributor.m_20189_());

		// Each particle starts two ticks after the previous one
		for (int i = 0; i < requested && slots.size() < MAX_INFLOW_SLOTS; i++) {
			Vec3 wallPoint = randomWallPoint(ryu, serverLevel);
			// Null means the domain radius is not positive, so every further attempt would fail
			// too.
			if (wallPoint == null) {
				break;
			}

			int duration = travelDuration(origin.m_82554_(wallPoint));
			slots.add(new Transit(TransitKind.INFLOW, origin, wallPoint, now + i * 2L, duration));
		}
	}

	public static void emitGroundRise(LivingEntity ryu) {
		if (!(ryu.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}

		double pool = IshigoriCePoolService.getPool(ryu);
		// The negated test also catches NaN, which clears ground-rise paths just like an empty
		// pool.
		if (!(pool > 0.0D)) {
			clearGroundRise(ryu);
			return;
		}

		long now = serverLevel.m_46467_();
		double count = count6ForPool(pool, ryu);
		int desired = particleCountFor(count);
		// Desired count is the CE-per-particle count of the charge-scaled pool use, limited by
		// both caps.
		desired = Math.min(desired, Math.min(
				AurolithBalanceTuning.ishigoriMaxGroundRisePerTick(), MAX_GROUND_RISE_SLOTS));

		List<Transit> slots = INFLIGHT.computeIfAbsent(ryu.m_20148_(), k -> new ArrayList<>());
		int live = 0;
		for (Transit transit : slots) {
			if (transit.kind == TransitKind.GROUND_RISE && !transit.done(now)) {
				live++;
			}
		}

		// Finished ground-rise transits are reused while more are wanted, otherwise dropped
		for (java.util.Iterator<Transit> it = slots.iterator(); it.hasNext();) {
			Transit transit = it.next();
			if (transit.kind == TransitKind.GROUND_RISE && transit.done(now)) {
				// A restart takes a fresh random floor origin and the caster's current muzzle
				// point.
				if (live < desired) {
					transit.restart(now, randomFloorPoint(serverLevel, ryu), muzzlePoint(ryu), GROUND_RISE_DURATION);
					live++;
				} else {
					it.remove();
				}
			}
		}

		// New paths also respect the shared list cap, so queued inflow paths can leave fewer
		// ground-rise slots. Example: desired 5, live 2, one finished path is restarted (3), then
		// two are added (5).
		while (live < desired && slots.size() < MAX_INFLOW_SLOTS) {
			slots.add(new Transit(TransitKind.GROUND_RISE, randomFloorPoint(serverLevel, ryu), muzzlePoint(ryu), now,
					GROUND_RISE_DURATION));
			live++;
		}

		if (slots.isEmpty()) {
			INFLIGHT.remove(ryu.m_20148_());
		}
	}

	/**
	 * Removes finished paths and spawns one particle for every period-th live path at its
	 * interpolated point.
	 */
	public static void tick(LivingEntity ryu) {
		List<Transit> slots = INFLIGHT.get(ryu.m_20148_());
		if (slots == null || slots.isEmpty()) {
			return;
		}

		if (!(ryu.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}

		long now = serverLevel.m_46467_();
		// Clamped to at least 1 so the modulo below never divides by zero.
		int period = Math.max(AurolithBalanceTuning.ishigoriEmitPeriodTicks(), 1);
		SimpleParticleType type = JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get();

		int index = 0;
		for (java.util.Iterator<Transit> it = slots.iterator(); it.hasNext();) {
			Transit transit = it.next();
			if (transit.done(now)) {
				it.remove();
				continue;
			}

			// Only every period-th live transit spawns a particle
			if (index++ % period != 0) {
				continue;
			}

			Vec3 position = transit.positionAt(now);
			serverLevel.m_8767_(type,
					position.f_82479_, position.f_82480_, position.f_82481_,
					0, 0.0D, 0.0D, 0.0D, 0.0D);
		}

		if (slots.isEmpty()) {
			INFLIGHT.remove(ryu.m_20148_());
		}
	}

	/**
	 * Removes ground-rise paths only; queued inflow paths keep running.
	 */
	public static void clearGroundRise(LivingEntity ryu) {
		if (ryu == null) {
			return;
		}

		List<Transit> slots = INFLIGHT.get(ryu.m_20148_());
		if (slots == null) {
			return;
		}

		slots.removeIf(transit -> transit.kind == TransitKind.GROUND_RISE);
		if (slots.isEmpty()) {
			INFLIGHT.remove(ryu.m_20148_());
		}
	}

	public static void clear(LivingEntity ryu) {
		if (ryu == null) {
			return;
		}

		INFLIGHT.remove(ryu.m_20148_());
	}

	public static boolean hasInflight(UUID casterId) {
		List<Transit> slots = INFLIGHT.get(casterId);
		return slots != null && !slots.isEmpty();
	}

	/**
	 * Point ahead of the caster, 1 + width blocks along the look direction and starting from 1.1
	 * times its height. Adding 90° to yaw turns yaw 0 into +z. Positive pitch looks down, so y
	 * drops. Example: yaw 0, pitch 0 moves only z by the forward distance.
	 */
	public static Vec3 muzzlePoint(LivingEntity caster) {
		double yawRad = Math.toRadians(caster.m_146908_() + 90.0F);
		double pitchRad = Math.toRadians(caster.m_146909_());
		double forward = 1.0D + caster.m_20205_();

		double x = caster.m_20185_() + Math.cos(yawRad) * Math.cos(pitchRad) * forward;
		double y = caster.m_20186_() + caster.m_20206_() * 1.1D + Math.sin(pitchRad) * -1.0D * forward;
		double z = caster.m_20189_() + Math.sin(yawRad) * Math.cos(pitchRad) * forward;
		return new Vec3(x, y, z);
	}

	/**
	 * Zero, negative and NaN give 0; otherwise it rounds up, so 5 CE at 2 per particle gives 3.
	 */
	private static int particleCountFor(double cePerPuff) {
		if (!(cePerPuff > 0.0D)) {
			return 0;
		}
		return (int) Math.ceil(cePerPuff / AurolithBalanceTuning.ishigoriCePerParticle());
	}

	private static double count6ForPool(double pool, LivingEntity ryu) {
		// CompoundTag.getDouble gives 0 when the key is missing.
		double legacyCnt6 = ryu.getPersistentData().m_128459_("cnt6");
		return IshigoriCePoolService.chargeScaledUse(pool, legacyCnt6);
	}

	private static int travelDuration(double distance) {
		double perBlock = AurolithBalanceTuning.ishigoriInflowTicksPerBlock();
		// A non-positive divisor gives 0 ticks before clamping. Example: distance 10 and divisor
		// 0.5 give 20 ticks, then clamped to the min/max range.
		int ticks = perBlock > 0.0D ? (int) Math.ceil(distance / perBlock) : 0;
		return Mth.m_14045_(ticks, AurolithBalanceTuning.ishigoriInflowDurationMin(),
				AurolithBalanceTuning.ishigoriInflowDurationMax());
	}

	// Random point just inside the domain shell, vertically squashed by half
	private static Vec3 randomWallPoint(LivingEntity caster, ServerLevel level) {
		double radius = domainRadius(caster, level);
		if (!(radius > 0.0D)) {
			return null;
		}

		double horizontal = caster.m_217043_().m_188500_() * Math.PI * 2.0D;
		// acos(2u − 1) spreads directions evenly over the sphere rather than bunching them at the
		// poles.
		double vertical = Math.acos(2.0D * caster.m_217043_().m_188500_() - 1.0D);
		double r = Math.max(radius - WALL_MARGIN, 0.5D);
		Vec3 center = DomainClashService.resolveDomainCenter(caster);

		return center.m_82520_(
				r * Math.sin(vertical) * Math.cos(horizontal),
				r * Math.cos(vertical) * 0.5D,
				r * Math.sin(vertical) * Math.sin(horizontal));
	}

	/**
	 * Collects a sturdy floor surface for each column of the (2r+1)×(2r+1) square around the
	 * caster's block. It picks one at random and jitters x and z by a random offset in [0, 1).
	 */
	private static Vec3 randomFloorPoint(ServerLevel level, LivingEntity caster) {
		int radius = Math.max(AurolithBalanceTuning.ishigoriGroundRiseRadiusBlocks(), 0);
		BlockPos base = caster.m_20183_();
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

		List<Vec3> candidates = new ArrayList<>((2 * radius + 1));
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				mutable.m_122178_(base.m_123341_() + dx, base.m_123342_(), base.m_123343_() + dz);
				Vec3 surface = topFloorSurface(level, mutable);
				if (surface != null) {
					candidates.add(surface);
				}
			}
		}

		// No usable floor nearby: pick a random spot at the caster's feet level
		if (candidates.isEmpty()) {
			return new Vec3(
					caster.m_20185_() + (caster.m_217043_().m_188500_() - 0.5D) * (2 * radius + 1),
					caster.m_20186_(),
					caster.m_20189_() + (caster.m_217043_().m_188500_() - 0.5D) * (2 * radius + 1));
		}

		// nextInt over the list size; the list is non-empty here.
		Vec3 chosen = candidates.get(caster.m_217043_().m_188503_(candidates.size()));
		return new Vec3(
				chosen.f_82479_ + caster.m_217043_().m_188500_(),
				chosen.f_82480_,
				chosen.f_82481_ + caster.m_217043_().m_188500_());
	}

	// Scans down from two blocks above the column for the first non-air block; null if its top face isn't sturdy
	private static Vec3 topFloorSurface(ServerLevel level, BlockPos.MutableBlockPos mutable) {
		// Start is capped one below the world's max build height.
		int startY = Math.min(mutable.m_123342_() + 2, level.m_151558_() - 1);
		int floorY = level.m_141937_();

		for (int y = startY; y > floorY; y--) {
			mutable.m_142448_(y);
			BlockState state = level.m_8055_(mutable);
			if (state.m_60795_()) {
				continue;
			}

			// The first solid block decides the column: a non-sturdy top skips it instead of
			// scanning lower.
			if (!state.m_60783_(level, mutable, Direction.UP)) {
				return null;
			}

			// Surface is one block above the hit, centred on the column.
			return new Vec3(mutable.m_123341_() + 0.5D, y + 1.0D, mutable.m_123343_() + 0.5D);
		}

		return null;
	}

	// An active domain expansion with amplifier above zero multiplies the radius by nine
	private static double domainRadius(LivingEntity caster, ServerLevel level) {
		// Base radius is read from the world's shared map variables.
		double radius = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
		MobEffectInstance instance = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (instance != null && instance.m_19564_() > 0) {
			radius *= 9.0D;
		}
		// Example: base 16 with amplifier 1 gives 144, returned as 143; results never go below 0.
		return Math.max(radius - 1.0D, 0.0D);
	}

	private enum TransitKind {
		INFLOW,
		GROUND_RISE
	}

	/**
	 * Linear path from origin to target over durationTicks, starting at startTick; the duration is
	 * forced to at least 1 so positionAt never divides by zero.
	 */
	private static final class Transit {
		private final TransitKind kind;
		private Vec3 origin;
		private Vec3 target;
		private long startTick;
		private int durationTicks;

		private Transit(TransitKind kind, Vec3 origin, Vec3 target, long startTick, int durationTicks) {
			this.kind = kind;
			this.origin = origin;
			this.target = target;
			this.startTick = startTick;
			this.durationTicks = Math.max(durationTicks, 1);
		}

		private boolean done(long now) {
			return now - startTick >= durationTicks;
		}

		private void restart(long now, Vec3 newOrigin, Vec3 newTarget, int newDuration) {
			this.origin = newOrigin;
			this.target = newTarget;
			this.startTick = now;
			this.durationTicks = Math.max(newDuration, 1);
		}

		/**
		 * Example: start 100, duration 14, now 107 gives t = 0.5, the midpoint; earlier ticks
		 * clamp to the origin.
		 */
		private Vec3 positionAt(long now) {
			float t = (float) (now - startTick) / durationTicks;
			t = Mth.m_14036_(t, 0.0F, 1.0F);
			return origin.m_165921_(target, t);
		}
	}

	/**
	 * Runs on the Forge event bus, server side only, after each player tick, and only for players
	 * with queued paths.
	 */
	@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
	public static final class Ticker {

		private Ticker() {
		}

		@SubscribeEvent
		public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
			if (event.phase != TickEvent.Phase.END) {
				return;
			}

			if (event.player.m_9236_().m_5776_()) {
				return;
			}

			if (RyuPoolParticles.hasInflight(event.player.m_20148_())) {
				RyuPoolParticles.tick(event.player);
			}
		}
	}
}

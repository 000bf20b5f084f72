/*
 * Implements a thrown reserve ball with two variants chosen at cast time: a knockback ball and a
 * door ball. executeReserveBallCast fires a tagged BulletBallProjectileEntity and updates
 * animation, cooldown and passive state. onProjectileImpact intercepts that projectile's first
 * impact, cancels the default handling and discards it. A knockback ball runs RangeAttackProcedure
 * at the struck entity. A door ball spawns an EntityDoorsEntity, either at a struck block, at a
 * struck non-living entity, or tagged with a living target's UUID. updateReserveBallDoorTracking
 * moves tagged doors onto that target whenever it is called, and the public key constants name the
 * persistent-data tags shared between these steps.
 */
package com.talvotra.jujutsuaurolith.hakari;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.entity.BulletBallProjectileEntity;
import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetNoAIandInvulnerableProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HakariReserveBallService {
	public static final int HAKARI_TECHNIQUE_ID = 29;
	public static final int RESERVE_BALL_SELECT = 5;
	/**
	 * 240 ticks is 12 seconds at 20 ticks per second.
	 */
	public static final int RESERVE_BALL_ITEM_COOLDOWN_TICKS = 240;
	public static final double RESERVE_BALL_DAMAGE = 10.0;
	public static final String RESERVE_BALL_PROJECTILE_KEY = "aurolithHakariReserveBallProjectile";
	public static final String RESERVE_BALL_DOOR_RESERVE_KEY = "aurolithHakariReserveBallDoorReserve";
	public static final String RESERVE_BALL_DOOR_KEY = "aurolithHakariReserveBallDoor";
	public static final String RESERVE_BALL_TARGET_UUID_KEY = "aurolithHakariReserveBallTargetUuid";
	public static final String RESERVE_BALL_TRIGGERED_KEY = "aurolithHakariReserveBallTriggered";
	/**
	 * Set on the projectile at its first handled impact so that any later impact event for the
	 * same projectile is ignored.
	 */
	private static final String RESERVE_BALL_PROCESSED_KEY = "aurolithHakariReserveBallProcessed";
	private static final double RESERVE_BALL_KNOCKBACK = 10.0;

	private HakariReserveBallService() {
	}

	public static void executeReserveBallCast(LevelAccessor world, double x, double y, double z, Entity entity) {
		// When the caster is not living or the world is not a server-side Level, the "skill" value
		// is still reset to 0 so the cast ends without firing anything.
		if (!(entity instanceof LivingEntity living) || !(world instanceof Level level) || level.m_5776_()) {
			if (entity != null) {
				entity.getPersistentData().m_128347_("skill", 0.0);
			}
			return;
		}

		living.m_21011_(InteractionHand.MAIN_HAND, true);
		// Sneaking while casting fires the door variant instead of the knockback ball.
		boolean doorVariant = living.m_6144_();
		spawnReserveBallProjectile(level, living, doorVariant);
		// ANIMATION_1 is set to -4 only when the caster has that attribute, before
		// PlayAnimationProcedure runs.
		if (living.m_21204_().m_22171_(JujutsucraftModAttributes.ANIMATION_1.get())) {
			living.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get()).m_22100_(-4.0);
		}
		PlayAnimationProcedure.execute(world, entity);
		if (living instanceof ServerPlayer player) {
			// Only players get cooldown bookkeeping: the 240-tick cooldown is recorded under
			// technique 29, select 5, and the COOLDOWN_TIME_COMBAT effect is removed.
			TechniqueCooldownService.recordImmediateNativeMoveCooldown(player, HAKARI_TECHNIQUE_ID, RESERVE_BALL_SELECT,
					RESERVE_BALL_ITEM_COOLDOWN_TICKS);
			player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				// Passive technique is switched off and synced to the client in the same step.
				cap.PassiveTechnique = false;
				cap.syncPlayerVariables(player);
			});
			player.getPersistentData().m_128347_("skill", 0.0);
		}
	}

	/**
	 * True for either variant; the cast sets exactly one of the two tags on each projectile.
	 */
	public static boolean isReserveBallProjectile(Entity entity) {
		return entity instanceof BulletBallProjectileEntity
				&& (entity.getPersistentData().m_128471_(RESERVE_BALL_PROJECTILE_KEY)
				|| entity.getPersistentData().m_128471_(RESERVE_BALL_DOOR_RESERVE_KEY));
	}

	private static boolean isKbVariant(Entity entity) {
		return entity instanceof BulletBallProjectileEntity &&
				entity.getPersistentData().m_128471_(RESERVE_BALL_PROJECTILE_KEY);
	}

	private static boolean isDoorVariant(Entity entity) {
		return entity instanceof BulletBallProjectileEntity &&
				entity.getPersistentData().m_128471_(RESERVE_BALL_DOOR_RESERVE_KEY);
	}

	@SubscribeEvent
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		Projectile projectile = event.getProjectile();
		// Only server-side bullets carrying a reserve-ball tag are handled; all other projectiles
		// keep their normal impact behaviour.
		if (!(projectile instanceof BulletBallProjectileEntity bullet) || bullet.m_9236_().m_5776_() || !isReserveBallProjectile(bullet)) {
			return;
		}
		if (bullet.getPersistentData().m_128471_(RESERVE_BALL_PROCESSED_KEY)) {
			return;
		}
		// The processed flag is written before cancelling and before any effect runs, so a
		// repeated impact event for the same bullet exits at the check above.
		bullet.getPersistentData().m_128379_(RESERVE_BALL_PROCESSED_KEY, true);
		event.setCanceled(true);

		HitResult hitResult = event.getRayTraceResult();
		Entity ownerEntity = projectile.m_19749_();
		boolean isKb = isKbVariant(bullet);

		if (hitResult instanceof EntityHitResult entityHit) {
			Entity hitEntity = entityHit.m_82443_();
			// A hit on the owner, or a bullet with no living owner, is discarded with no effect.
			if (hitEntity == ownerEntity || !(ownerEntity instanceof LivingEntity livingOwner)) {
				bullet.m_146870_();
				return;
			}
			if (isKb) {
				applyKbImpact(bullet, hitEntity, livingOwner);
			} else {
				applyDoorImpact(hitEntity, livingOwner);
			}
		} else if (hitResult instanceof BlockHitResult blockHit && !isKb
				&& ownerEntity instanceof LivingEntity livingOwner) {
			spawnDoorsAtPosition(livingOwner, blockHit.m_82450_());
		}

		bullet.m_146870_();
	}

	/**
	 * Only ServerPlayer owners produce the knockback attack; other living owners get nothing.
	 */
	private static void applyKbImpact(BulletBallProjectileEntity projectile, Entity hitEntity, LivingEntity owner) {
		if (!(owner instanceof ServerPlayer player)) {
			return;
		}
		// A negative "Reserve" value on the owner is clamped to 0 before the attack.
		if (owner.getPersistentData().m_128459_("Reserve") < 0.0) {
			owner.getPersistentData().m_128347_("Reserve", 0.0);
		}
		HakariDoorService.computeDoorTextureRoll(owner);
		Vec3 pos = hitResultPosition(projectile, hitEntity);
		// Damage 10, range 1 and knockback 10 are written to the player's persistent data just
		// before RangeAttackProcedure runs at the struck entity's mid-height.
		player.getPersistentData().m_128347_("Damage", RESERVE_BALL_DAMAGE);
		player.getPersistentData().m_128347_("Range", 1.0);
		player.getPersistentData().m_128347_("knockback", RESERVE_BALL_KNOCKBACK);
		RangeAttackProcedure.execute(player.m_9236_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, player);
	}

	private static Vec3 hitResultPosition(Projectile projectile, Entity hitEntity) {
		// Mid-height of the hit entity, e.g. 0.9 above the feet for a 1.8-tall target.
		return hitEntity.m_20182_().m_82520_(0.0, hitEntity.m_20206_() * 0.5, 0.0);
	}

	private static void applyDoorImpact(Entity hitEntity, LivingEntity owner) {
		if (owner.getPersistentData().m_128459_("Reserve") < 0.0) {
			owner.getPersistentData().m_128347_("Reserve", 0.0);
		}
		HakariDoorService.computeDoorTextureRoll(owner);
		// Living targets get doors that follow them, while other entities get fixed doors at their
		// position.
		if (hitEntity instanceof LivingEntity livingTarget) {
			spawnTrackingDoors(owner, livingTarget);
		} else {
			spawnDoorsAtPosition(owner, hitEntity.m_20182_().m_82520_(0.0, getTrackedTargetYOffset(hitEntity), 0.0));
		}
	}

	/**
	 * Only doors carrying the tracking tag are moved; a blank UUID, or a target that cannot be
	 * found or is not alive, leaves the doors where they are.
	 */
	public static void updateReserveBallDoorTracking(EntityDoorsEntity doorsEntity) {
		if (doorsEntity == null || !doorsEntity.getPersistentData().m_128471_(RESERVE_BALL_DOOR_KEY)) {
			return;
		}
		String targetUuid = doorsEntity.getPersistentData().m_128461_(RESERVE_BALL_TARGET_UUID_KEY);
		if (targetUuid.isBlank()) {
			return;
		}
		Entity target = GetEntityFromUUIDProcedure.execute(doorsEntity.m_9236_(), targetUuid);
		if (target == null || !target.m_6084_()) {
			return;
		}
		doorsEntity.m_6034_(target.m_20185_(), target.m_20186_() + getTrackedTargetYOffset(target), target.m_20189_());
	}

	public static void spawnTrackingDoors(LivingEntity owner, Entity target) {
		if (!(owner.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}
		EntityDoorsEntity doorsEntity = new EntityDoorsEntity(JujutsucraftModEntities.ENTITY_DOORS.get(), serverLevel);
		doorsEntity.getPersistentData().m_128379_(RESERVE_BALL_DOOR_KEY, true);
		// The target is stored as a UUID string so the doors can find it again through
		// GetEntityFromUUIDProcedure.
		doorsEntity.getPersistentData().m_128359_(RESERVE_BALL_TARGET_UUID_KEY, target.m_20149_());
		// The doors take the owner's yaw and pitch and sit at the same height offset that tracking
		// keeps.
		doorsEntity.m_7678_(target.m_20185_(), target.m_20186_() + getTrackedTargetYOffset(target), target.m_20189_(), owner.m_146908_(), owner.m_146909_());
		SetRangedAmmoProcedure.execute(owner, doorsEntity);
		SetNoAIandInvulnerableProcedure.execute(doorsEntity);
		if (doorsEntity.m_21204_().m_22171_(Attributes.f_22276_)) {
			// Base health is 50 plus 5 per amplifier level of the checked effect, e.g. amplifier 2
			// gives 60; a first-level effect has amplifier 0 and adds nothing.
			double hp = 50.0;
			if (owner.m_21023_(MobEffects.f_19600_)) {
				hp += owner.m_21124_(MobEffects.f_19600_).m_19564_() * 5.0;
			}
			// Both max health and current health are set, so the doors spawn at full health.
			doorsEntity.m_21051_(Attributes.f_22276_).m_22100_(hp);
			doorsEntity.m_21153_((float) hp);
		}
		doorsEntity.setTexture(resolveReserveBallDoorTexture(owner));
		serverLevel.m_7967_(doorsEntity);
	}

	/**
	 * Builds the same doors as spawnTrackingDoors but without the tracking tag or UUID, so
	 * updateReserveBallDoorTracking leaves them in place.
	 */
	public static void spawnDoorsAtPosition(LivingEntity owner, Vec3 position) {
		if (!(owner.m_9236_() instanceof ServerLevel serverLevel) || position == null) {
			return;
		}
		EntityDoorsEntity doorsEntity = new EntityDoorsEntity(JujutsucraftModEntities.ENTITY_DOORS.get(), serverLevel);
		doorsEntity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, owner.m_146908_(), owner.m_146909_());
		SetRangedAmmoProcedure.execute(owner, doorsEntity);
		SetNoAIandInvulnerableProcedure.execute(doorsEntity);
		if (doorsEntity.m_21204_().m_22171_(Attributes.f_22276_)) {
			double hp = 50.0;
			if (owner.m_21023_(MobEffects.f_19600_)) {
				hp += owner.m_21124_(MobEffects.f_19600_).m_19564_() * 5.0;
			}
			doorsEntity.m_21051_(Attributes.f_22276_).m_22100_(hp);
			doorsEntity.m_21153_((float) hp);
		}
		doorsEntity.setTexture(resolveReserveBallDoorTexture(owner));
		serverLevel.m_7967_(doorsEntity);
	}

	private static void spawnReserveBallProjectile(Level level, LivingEntity shooter, boolean doorVariant) {
		BulletBallProjectileEntity projectile = new BulletBallProjectileEntity(JujutsucraftModEntities.BULLET_BALL_PROJECTILE.get(), level);
		projectile.m_5602_(shooter);
		projectile.m_36781_(RESERVE_BALL_DAMAGE);
		projectile.m_36735_(10);
		projectile.m_36762_(true);
		if (!doorVariant) {
			projectile.getPersistentData().m_128379_(RESERVE_BALL_PROJECTILE_KEY, true);
		} else {
			projectile.getPersistentData().m_128379_(RESERVE_BALL_DOOR_RESERVE_KEY, true);
		}
		// Spawns 0.1 below the shooter's eye height and launches along the look vector at speed 2
		// with no inaccuracy.
		projectile.m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
		projectile.m_6686_(shooter.m_20154_().f_82479_, shooter.m_20154_().f_82480_, shooter.m_20154_().f_82481_, 2.0F, 0.0F);
		level.m_7967_(projectile);
	}

	/**
	 * Exact roll values 2 to 5 select green, red, gold and rainbow, e.g. 4.0 gives "door_gold";
	 * any other value gives white.
	 */
	private static String resolveReserveBallDoorTexture(LivingEntity owner) {
		double roll = HakariDoorService.computeDoorTextureRoll(owner);
		if (roll == 2.0) {
			return "door_green";
		} else if (roll == 3.0) {
			return "door_red";
		} else if (roll == 4.0) {
			return "door_gold";
		} else if (roll == 5.0) {
			return "door_rainbow";
		}
		return "door_white";
	}

	/**
	 * A null target gets 0.25, a living target gets three quarters of its height (1.35 for 1.8),
	 * and any other entity gets half its height but at least 0.25.
	 */
	private static double getTrackedTargetYOffset(Entity target) {
		if (target == null) {
			return 0.25;
		}
		if (target instanceof LivingEntity) {
			return target.m_20206_() * 0.75;
		}
		return Math.max(target.m_20206_() * 0.5, 0.25);
	}
}

/*
 * Grabs one entity in front of the caster. It searches a box ahead of the caster's view and takes
 * the first living candidate that passes the attack check and can be seen from the caster's eyes.
 * It then applies effects to both entities, teleports the target in front of the caster facing it,
 * and gives it the caster's velocity. Nothing happens on null input or when no candidate
 * qualifies.
 */
package com.talvotra.jujutsuaurolith.gojo;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BlueStrikeGrabService {
   /**
    * Entity types in this tag are never grabbed.
    */
   private static final TagKey<EntityType<?>> RANGED_AMMO_TAG =
           TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:ranged_ammo"));

   private BlueStrikeGrabService() {
   }

   public static void executeLineOfSightCheckedGrab(LevelAccessor world, Entity caster) {
      if (world == null || caster == null) {
         return;
      }

      Entity target = findVisibleGrabTarget(world, caster);
      if (target == null) {
         return;
      }

      applyGrabEffects(caster, target);
      teleportTargetInFront(caster, target);
      // The caster's motion is copied after the teleport so the target moves along with the
      // caster. Players also get the motion packet.
      target.m_20256_(caster.m_20184_());
      if (target instanceof ServerPlayer serverPlayer) {
         serverPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
      }
   }

   /**
    * Example: caster width 0.6 gives distance 2.6 and range 6.2, so the box reaches 3.1 each way
    * around a point 2.6 blocks ahead at 0.9 of the caster's height. The first passing candidate in
    * list order is returned, not the nearest.
    */
   private static Entity findVisibleGrabTarget(LevelAccessor world, Entity caster) {
      double yaw = Math.toRadians(caster.m_146908_() + 90.0f);
      double pitch = Math.toRadians(caster.m_146909_());
      double distance = 2.0 + caster.m_20205_();
      double x = caster.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * distance;
      // Positive pitch looks down, so the sine term is negated to lower the point.
      double y = caster.m_20186_() + caster.m_20206_() * 0.9 + Math.sin(pitch) * -distance;
      double z = caster.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * distance;
      double range = 1.0 + distance * 2.0;
      Vec3 center = new Vec3(x, y, z);
      List<Entity> candidates = world.m_6443_(
              Entity.class,
              new AABB(center, center).m_82400_(range / 2.0),
              entity -> true
      );

      for (Entity candidate : candidates) {
         if (!isValidGrabTarget(world, caster, candidate)) {
            continue;
         }
         if (!hasLineOfSight(caster, candidate)) {
            continue;
         }
         return candidate;
      }

      return null;
   }

   private static boolean isValidGrabTarget(LevelAccessor world, Entity caster, Entity candidate) {
      // The caster, dead entities and non-living entities are rejected first. After the tag check,
      // the result of LogicAttackProcedure.execute decides.
      if (candidate == caster || !candidate.m_6084_() || !(candidate instanceof LivingEntity)) {
         return false;
      }
      if (candidate.m_6095_().m_204039_(RANGED_AMMO_TAG)) {
         return false;
      }
      return LogicAttackProcedure.execute(world, caster, candidate);
   }

   /**
    * Casts against block colliders only, ignoring fluids, first to the target's box centre and
    * then to its eyes. Either ray ending without a block hit counts as visible.
    */
   private static boolean hasLineOfSight(Entity caster, Entity target) {
      Vec3 start = caster.m_146892_();
      Vec3 end = target.m_20191_().m_82399_();
      BlockHitResult hit = caster.m_9236_().m_45547_(
              new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)
      );
      if (hit.m_6662_() == HitResult.Type.MISS) {
         return true;
      }

      Vec3 eyeEnd = target.m_146892_();
      hit = caster.m_9236_().m_45547_(
              new ClipContext(start, eyeEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)
      );
      return hit.m_6662_() == HitResult.Type.MISS;
   }

   /**
    * Effects are added only on the server side. The caster gets f_19597_ at amplifier 4 and the
    * target at amplifier 9, each for 10 ticks.
    */
   private static void applyGrabEffects(Entity caster, Entity target) {
      if (caster instanceof LivingEntity livingCaster && !livingCaster.m_9236_().m_5776_()) {
         livingCaster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 4, false, false));
      }

      if (target instanceof LivingEntity livingTarget && !livingTarget.m_9236_().m_5776_()) {
         livingTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 9, false, false));
         livingTarget.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 5, 1, false, false));
         livingTarget.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get(), 10, 9, false, false));
         livingTarget.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get(), 10, 0, false, false));

         // A GUARD whose amplifier is above 0 is replaced by an amplifier-0 GUARD carrying over
         // the value read into oldDuration.
         if (livingTarget.m_21023_(JujutsucraftModMobEffects.GUARD.get())
                 && livingTarget.m_21124_(JujutsucraftModMobEffects.GUARD.get()).m_19564_() > 0) {
            int oldDuration = livingTarget.m_21124_(JujutsucraftModMobEffects.GUARD.get()).m_19557_();
            livingTarget.m_21195_(JujutsucraftModMobEffects.GUARD.get());
            livingTarget.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(), oldDuration, 0, false, false));
         }

         livingTarget.m_21195_(JujutsucraftModMobEffects.FLY_EFFECT.get());
         livingTarget.m_21195_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
      }
   }

   private static void teleportTargetInFront(Entity caster, Entity target) {
      double yaw = Math.toRadians(caster.m_146908_() + 90.0f);
      double pitch = Math.toRadians(caster.m_146909_());
      // Half of both widths is added so the two boxes sit apart. For example, widths 0.6 and 0.6
      // give 2.6.
      double distance = 2.0 + 0.5 * (caster.m_20205_() + target.m_20205_());
      // Math.min caps only downward pitch at 45 degrees for the horizontal offset. Looking
      // straight down still places the target about 0.71 times distance ahead rather than on top
      // of the caster.
      double x = caster.m_20185_() + Math.cos(yaw) * Math.cos(Math.min(pitch, Math.toRadians(45.0))) * distance;
      // The target's 0.9-height point is lined up with the caster's, but y never drops below the
      // caster's feet.
      double y = Math.max(caster.m_20186_() + caster.m_20206_() * 0.9 + Math.sin(pitch) * -distance - target.m_20206_() * 0.9, caster.m_20186_());
      double z = caster.m_20189_() + Math.sin(yaw) * Math.cos(Math.min(pitch, Math.toRadians(45.0))) * distance;

      target.m_6021_(x, y, z);

      // The target is turned to face the caster, with yaw plus 180 and pitch negated. The
      // remaining rotation fields copy the new yaw and pitch so every facing value agrees.
      target.m_146922_(caster.m_146908_() + 180.0f);
      target.m_146926_(-caster.m_146909_());
      target.m_5618_(target.m_146908_());
      target.m_5616_(target.m_146908_());
      target.f_19859_ = target.m_146908_();
      target.f_19860_ = target.m_146909_();
      if (target instanceof LivingEntity livingTarget) {
         livingTarget.f_20884_ = livingTarget.m_146908_();
         livingTarget.f_20886_ = livingTarget.m_146908_();
      }
      // Players also get a connection teleport so their client takes the new position and facing.
      if (target instanceof ServerPlayer serverPlayer) {
         serverPlayer.f_8906_.m_9774_(x, y, z, target.m_146908_(), target.m_146909_());
      }
   }
}

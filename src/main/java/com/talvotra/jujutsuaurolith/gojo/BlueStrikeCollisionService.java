/*
 * Sets an entity's velocity to the largest share of a requested pull whose moved bounding box
 * stays free of collisions in the target's level. Players are also sent a motion packet so their
 * client matches the server.
 */
package com.talvotra.jujutsuaurolith.gojo;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlueStrikeCollisionService {
   private static final int COLLISION_STEPS = 10;

   private BlueStrikeCollisionService() {
   }

   public static void applyCollisionAwarePull(Entity target, double vx, double vy, double vz) {
      if (target == null) {
         return;
      }

      Vec3 desiredVelocity = new Vec3(vx, vy, vz);
      Vec3 safeVelocity = resolveSafeVelocity(target, desiredVelocity);
      target.m_20256_(safeVelocity);
      if (target instanceof ServerPlayer serverPlayer) {
         serverPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(serverPlayer));
      }
   }

   private static Vec3 resolveSafeVelocity(Entity target, Vec3 desiredVelocity) {
      // A pull with squared length at or below 1.0E-8 becomes zero motion.
      if (desiredVelocity.m_82556_() <= 1.0E-8D) {
         return Vec3.f_82478_;
      }

      AABB startBounds = target.m_20191_();
      if (target.m_9236_().m_45756_(target, startBounds.m_82383_(desiredVelocity))) {
         return desiredVelocity;
      }

      // Grow the velocity in equal fractions and keep the largest one whose moved box is still free.
      Vec3 bestVelocity = Vec3.f_82478_;
      // Example: if 0.3 of the pull is free but 0.4 collides, the loop stops and returns 0.3 times
      // the pull. Fractions past the first collision are never tried, and the result is zero if
      // even 0.1 collides.
      for (int step = 1; step <= COLLISION_STEPS; ++step) {
         double scale = (double) step / (double) COLLISION_STEPS;
         Vec3 candidateVelocity = desiredVelocity.m_82490_(scale);
         if (target.m_9236_().m_45756_(target, startBounds.m_82383_(candidateVelocity))) {
            bestVelocity = candidateVelocity;
            continue;
         }
         break;
      }

      return bestVelocity;
   }
}

/*
 * Replaces the client player's closest-space push when directional gravity points anywhere but
 * down. The HEAD injection cancels the method and hands the target x/z to a helper. The helper
 * maps that point into world space through the gravity frame. If m_108746_ holds for the block it
 * lands in, the helper picks the nearest side in the gravity plane whose neighbour fails
 * m_108746_, sets a 0.1 speed along that side's axis, and keeps the other velocity components.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla {@code LocalPlayer.moveTowardsClosestSpace} pushes along world X/Z toward the nearest open space.
 * With directional gravity other than down, world-aligned pushes fight the player-up frame.
 * Re-run the same neighbor sweep in the gravity plane, then translate the outward direction back to world.
 */
@Mixin({LocalPlayer.class})
public abstract class LocalPlayerClosestSpaceGravityMixin {
   @Shadow
   private boolean m_108746_(BlockPos pos) {
      throw new AssertionError();
   }

   @Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true, require = 1)
   private void aurolith$closestSpacePushInGravityFrame(double x, double z, CallbackInfo ci) {
      LocalPlayer self = (LocalPlayer)(Object)this;
      Direction g = KaoriSkillService.resolveDirectionalGravity(self);
      // A null gravity or plain down gravity leaves the vanilla method to run unchanged.
      if (g != null && g != Direction.DOWN) {
         ci.cancel();
         this.aurolith$closestSpaceInGravityFrame(g, x, z);
      }
   }

   @Unique
   private void aurolith$closestSpaceInGravityFrame(Direction g, double x, double z) {
      LocalPlayer self = (LocalPlayer)(Object)this;
      double px = x - self.m_20185_();
      double pz = z - self.m_20189_();
      // x and z become player-frame offsets from the current position, with a tiny up component,
      // and are rotated into world space.
      Vec3 offset = KaoriGravityRotationUtil.vecPlayerToWorld(new Vec3(px, 1.0E-7, pz), g);
      double wx = self.m_20185_() + offset.f_82479_;
      double wy = self.m_20186_() + offset.f_82480_;
      double wz = self.m_20189_() + offset.f_82481_;
      BlockPos blockpos = BlockPos.m_274561_(wx, wy, wz);
      if (this.m_108746_(blockpos)) {
         // Fractional position inside the block, each component floored into the range 0 up to but
         // not including 1.
         double ox = wx - blockpos.m_123341_();
         double oy = wy - blockpos.m_123342_();
         double oz = wz - blockpos.m_123343_();
         Direction direction = null;
         double best = Double.MAX_VALUE;

         for (Direction candidate : Direction.values()) {
            // Skips both directions on the gravity axis, which leaves four candidates. For ox 0.3
            // on X, EAST scores 1 - 0.3 = 0.7 and WEST scores 0.3, so WEST wins if its neighbour
            // fails m_108746_. The strict less-than keeps the earlier candidate on ties.
            if (candidate.m_122434_() != g.m_122434_()) {
               double along = candidate.m_122434_().m_6150_(ox, oy, oz);
               double distance = candidate.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 - along : along;
               if (distance < best && !this.m_108746_(blockpos.m_121945_(candidate))) {
                  best = distance;
                  direction = candidate;
               }
            }
         }

         if (direction != null) {
            Vec3 world = KaoriGravityRotationUtil.vecPlayerToWorld(self.m_20184_(), g);
            // Only the chosen axis is overwritten with plus or minus 0.1 in world space before the
            // velocity is rotated back into the player frame.
            Vec3 pushed = new Vec3(
               direction.m_122434_() == Direction.Axis.X ? 0.1 * direction.m_122429_() : world.f_82479_,
               direction.m_122434_() == Direction.Axis.Y ? 0.1 * direction.m_122430_() : world.f_82480_,
               direction.m_122434_() == Direction.Axis.Z ? 0.1 * direction.m_122431_() : world.f_82481_
            );
            self.m_20256_(KaoriGravityRotationUtil.vecWorldToPlayer(pushed, g));
         }
      }
   }
}

package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With directional gravity, vanilla measures body motion for the walk animation in world space.
 * This rebuilds the movement amount from the position delta rotated into the player-up frame,
 * so horizontal motion in the gravity plane drives the walk animation.
 */
@Mixin({LivingEntity.class})
public abstract class LivingEntityWalkAnimationGravityMixin {
   @Shadow
   protected abstract void m_267689_(float movement);

   @Inject(method = "calculateEntityAnimation", at = @At("HEAD"), cancellable = true, require = 1)
   private void aurolith$playerSpaceWalkAnimation(boolean flying, CallbackInfo ci) {
      LivingEntity self = (LivingEntity)(Object)this;
      Direction g = KaoriSkillService.resolveDirectionalGravity(self);
      // Null means no directional gravity, and the vanilla calculation runs.
      if (g != null) {
         // World-space delta from the current position getters minus the stored f_19854_, f_19855_
         // and f_19856_ values.
         Vec3 delta = new Vec3(
            self.m_20185_() - self.f_19854_,
            self.m_20186_() - self.f_19855_,
            self.m_20189_() - self.f_19856_
         );
         Vec3 playerDelta = KaoriGravityRotationUtil.vecWorldToPlayer(delta, g);
         // Only when flying does the player-up component count; otherwise just the two in-plane
         // components set the movement amount.
         this.m_267689_((float)Mth.m_184648_(playerDelta.f_82479_, flying ? playerDelta.f_82480_ : 0.0, playerDelta.f_82481_));
         // Cancelled so vanilla does not also update from world-space motion.
         ci.cancel();
      }
   }
}

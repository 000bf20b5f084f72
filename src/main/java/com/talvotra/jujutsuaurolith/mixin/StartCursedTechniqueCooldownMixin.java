/*
 * Replaces the native cooldown of the start cursed technique procedure with a configured one. The
 * redirect drops every COOLDOWN_TIME effect the procedure tries to apply. The return injection
 * then looks up a per-move override by technique and selection, scales its ticks through skill
 * tree passives, and records the result with TechniqueCooldownService. When no override applies,
 * this path records nothing, and the native cooldown has still been dropped.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public class StartCursedTechniqueCooldownMixin {

   @Redirect(
           method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
           at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z", remap = true),
           require = 1
   )
   private static boolean aurolith$cancelCooldownTimeFromStartCursedTechnique(LivingEntity entity, MobEffectInstance instance) {
      // Only COOLDOWN_TIME is suppressed, and false tells the caller it was not added. Any other
      // effect is applied unchanged.
      if (instance.m_19544_().equals(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
         return false;
      }
      return entity.m_7292_(instance);
   }

   /**
    * RETURN fires at each return point of execute, after the native start logic has run.
    */
   @Inject(
           method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
           at = @At("RETURN"),
           require = 1
   )
   private static void aurolith$recordConfiguredCooldown(
           LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      if (!(entity instanceof ServerPlayer player)) return;

      JujutsucraftModVariables.PlayerVariables vars =
              player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
      // Physical attacks, and players without the cursed technique effect, get no configured
      // cooldown here.
      if (vars == null || vars.PhysicalAttack) return;
      if (!player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;

      // SecondTechnique selects which stored technique value is used. A stored 2.6 rounds to
      // technique 3.
      int techniqueId = (int) Math.round(vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique);
      int select = (int) Math.round(vars.PlayerSelectCurseTechnique);
      // A technique id of zero or less, or a negative selection, leaves no valid move to record a
      // cooldown for.
      if (techniqueId <= 0 || select < 0) return;

      String rootKey = "jujutsucraft_aurelionite:separate_move_cooldowns";
      CompoundTag root = player.getPersistentData().m_128469_(rootKey);
      // If the root compound already holds an ActiveMove entry of NBT type 8 (string), this path
      // records nothing.
      if (root.m_128425_("ActiveMove", 8)) return;

      int skillId = MoveBalanceOverride.skillId(techniqueId, select);
      MoveBalanceConfigManager.activeResolver().findBySkillId(skillId).ifPresent(override -> {
         int overrideCooldown = override.cooldownTicks();
         // A configured cooldown of zero or less records nothing. Since the native cooldown was
         // already dropped, the move then gets no cooldown from this procedure.
         if (overrideCooldown <= 0) return;
         // The override ticks pass through the player's skill tree passives, and the reduced value
         // is what gets recorded.
         int reduced = SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, overrideCooldown);
         TechniqueCooldownService.recordImmediateNativeMoveCooldown(player, techniqueId, select, reduced);
      });
   }
}

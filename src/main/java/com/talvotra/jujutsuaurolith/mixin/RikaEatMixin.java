/*
 * Intercepts the native Rika technique procedure at its start. When a player triggers skill 519
 * with the PRESS_Z flag held and cnt1 at 19 or more, the active Rika manifestation is dismissed
 * and the native attack does not run. A full manifestation loses its effect and copy-technique
 * state. A partial one saves Rika's value through YutaRikaService and starts a summon cooldown. In
 * every case on this path, skill is zeroed, technique changing is locked through the capability,
 * the native key-change procedure runs, and the native procedure is cancelled.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueRika2Procedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TechniqueRika2Procedure.class, remap = false)
public class RikaEatMixin {

   /**
    * HEAD together with cancellable lets ci.cancel() skip the whole native body on the dismissal
    * path. Every other call falls through to the native code unchanged.
    */
   @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true, require = 1)
   private static void aurolith$onRikaAttack(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      if (entity instanceof ServerPlayer player) {
         double skill = player.getPersistentData().m_128459_("skill");
         // Because of rounding, a stored skill of 518.6 still counts as 519, while 519.5 rounds to
         // 520 and does not match.
         long roundedSkill = Math.round(skill);
         double cnt1 = player.getPersistentData().m_128459_("cnt1");
         boolean pressZ = player.getPersistentData().m_128471_("PRESS_Z");

         // The eat_triggered marker is cleared whenever cnt1 is below 19, so it can only persist
         // while cnt1 is at 19 or above.
         boolean eatTriggered = player.getPersistentData().m_128471_("aurolith:eat_triggered");
         if (eatTriggered && cnt1 < 19.0) {
            player.getPersistentData().m_128473_("aurolith:eat_triggered");
         }

         if (roundedSkill == 519.0 && pressZ && cnt1 >= 19.0) {

            // The full manifestation check comes first; the partial branch is tried only when it
            // fails.
            if (YutaRikaService.isFullManifestation(player)) {
               Entity rika = YutaRikaService.findRika(player);
               if (rika != null && rika.m_6084_()) {
                  // Rika is flagged here rather than removed: despawn_flag is set to 1.0 and
                  // aurolith:allow_despawn to true. When no live Rika is found, only the
                  // player-side state is cleared.
                  rika.getPersistentData().m_128347_("despawn_flag", 1.0);
                  rika.getPersistentData().m_128379_("aurolith:allow_despawn", true);
               }
               player.m_21195_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
               player.getPersistentData().m_128473_("rika_full_active");
               player.getPersistentData().m_128473_("aurolith:active_copy_technique");
            }

            else if (YutaRikaService.isPartialManifestation(player)) {
               Entity rika = YutaRikaService.findRika(player);
               // The value is saved before the despawn flags are set. If Rika is not a living
               // entity or is not alive, nothing is saved or flagged.
               if (rika instanceof LivingEntity livingRika && livingRika.m_6084_()) {
                  YutaRikaService.savePartialHp(player, livingRika.m_21223_());
                  rika.getPersistentData().m_128347_("despawn_flag", 1.0);
                  rika.getPersistentData().m_128379_("aurolith:allow_despawn", true);
               }
               player.getPersistentData().m_128473_("rika_partial_active");
               // The cooldown is recorded whenever the partial state was reported, even if no live
               // Rika was found.
               TechniqueCooldownService.recordSummonDeathCooldown(player, "native:5:10", 200);
            }

            // Zeroing skill happens on every dismissal path, including when neither manifestation
            // check matched.
            player.getPersistentData().m_128347_("skill", 0.0);
            // noChangeTechnique is set and synced before the key-change procedure is called, so
            // the synced value is already in place for that call.
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
               cap.noChangeTechnique = true;
               cap.syncPlayerVariables(player);
            });

            KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity);

            // Cancelling here stops the native Rika attack from running for this call.
            ci.cancel();
         }
      }
   }

   private static void tempSummonRikaAttack(ServerPlayer player, LevelAccessor world) {
      if (world instanceof ServerLevel serverLevel) {
         LivingEntity target = player.m_21214_();
         if (target == null || !target.m_6084_()) return;

         double friendNum = Math.random();
         player.getPersistentData().m_128347_("friend_num", friendNum);

         Rika2Entity rika = (Rika2Entity) ((EntityType) JujutsucraftModEntities.RIKA_2.get()).m_20615_(serverLevel);
         if (rika == null) return;

         rika.m_7678_(target.m_20185_(), target.m_20186_(), target.m_20189_(), player.m_146908_(), player.m_146909_());
         rika.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
         rika.getPersistentData().m_128347_("friend_num", friendNum);
         rika.getPersistentData().m_128347_("friend_num_worker", friendNum);
         rika.getPersistentData().m_128379_("JujutsuSorcerer", player.getPersistentData().m_128471_("JujutsuSorcerer"));
         rika.getPersistentData().m_128379_("CurseUser", player.getPersistentData().m_128471_("CurseUser"));
         rika.getPersistentData().m_128379_("Player", true);

         rika.getPersistentData().m_128347_("skill", 11.0);
         rika.getPersistentData().m_128347_("despawn_flag", 2.0);
         rika.m_6710_(target);

         serverLevel.m_7967_(rika);

         player.getPersistentData().m_128347_("skill", 0.0);
         player.m_5661_(Component.m_237113_("Rika!"), true);
      }
   }
}

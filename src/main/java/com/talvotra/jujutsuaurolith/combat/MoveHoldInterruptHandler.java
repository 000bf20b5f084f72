/*
 * Interrupts a held technique when the holding player takes too much damage during the hold. The
 * tick handler starts or clears per-hold tracking kept in three persistent-data keys. The damage
 * handler adds each hit to that total. Once the total reaches 10% of max health, it either sends
 * the hold through the key-release procedure, for two skill ids, or cancels it and applies a stun
 * scaled from the move's cooldown. A hold counts as active while PRESS_Z is set and either skill
 * is nonzero or the CURSED_TECHNIQUE effect is present.
 */
package com.talvotra.jujutsuaurolith.combat;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoveHoldInterruptHandler {
    /**
     * Fraction of max health that ends a hold; at 20 max health the threshold is 2.0.
     */
    private static final double MAX_HEALTH_DAMAGE_RATIO = 0.10D;
    /**
     * Skill ids are stored as doubles, so they are compared with a 0.0001 tolerance rather than
     * equality.
     */
    private static final double GRANITE_BLAST_SKILL_ID = 1205D;
    private static final double GRANITE_BLAST_2_SKILL_ID = 1206D;
    private static final String HOLD_TRACKING_ACTIVE_KEY = "jujutsucraft_aurelionite:move_hold_tracking_active";
    private static final String HOLD_DAMAGE_TAKEN_KEY = "jujutsucraft_aurelionite:move_hold_damage_taken";
    private static final String HOLD_TRACKED_SKILL_KEY = "jujutsucraft_aurelionite:move_hold_tracked_skill";

    private MoveHoldInterruptHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if ((entity == null) || (entity.m_9236_().m_5776_()) || !(entity instanceof Player)) {
            return;
        }

        // Clearing tracking once the hold ends makes the next hold start from zero damage.
        if (!isTechniqueHoldActive(entity)) {
            resetTracking(entity);
            return;
        }

        syncTrackingState(entity);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if ((entity == null) || (entity.m_9236_().m_5776_()) || !(entity instanceof Player)) {
            return;
        }

        float damage = event.getAmount();
        if (damage <= 0.0f) {
            return;
        }

        if (!isTechniqueHoldActive(entity)) {
            return;
        }

        // Syncing here as well means damage arriving before the tick handler has seen a new hold
        // or a skill switch counts toward a fresh total rather than the old one.
        syncTrackingState(entity);

        CompoundTag data = entity.getPersistentData();
        // A missing total reads as 0.0.
        double totalDamageTaken = data.m_128459_(HOLD_DAMAGE_TAKEN_KEY) + damage;
        data.m_128347_(HOLD_DAMAGE_TAKEN_KEY, totalDamageTaken);

        double maxHealth = entity.m_21233_();
        // With a max health of 0 or less the threshold would be 0 or less, and any hit would
        // interrupt, so such entities are skipped.
        if (maxHealth <= 0.0D) {
            return;
        }

        // Interrupt once accumulated damage during the hold reaches the max-health ratio
        if (totalDamageTaken >= maxHealth * MAX_HEALTH_DAMAGE_RATIO) {
            // Tracking is cleared before acting. Example: at 40 max health the threshold is 4.0,
            // so hits of 1.5, 1.5 and 1.0 interrupt on the third.
            resetTracking(entity);
            boolean autoFireOnInterrupt = shouldAutoFireOnInterrupt(entity);
            if (autoFireOnInterrupt) {
                forceReleaseTechniqueHold(entity);
            } else {
                cancelTechniqueHold(entity);
            }
        }
    }

    private static boolean isTechniqueHoldActive(LivingEntity entity) {
        if (entity == null || !entity.getPersistentData().m_128471_("PRESS_Z")) {
            return false;
        }

        return entity.getPersistentData().m_128459_("skill") != 0.0D
                || entity.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    private static void syncTrackingState(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        double currentSkill = data.m_128459_("skill");

        // Restart damage tracking when a new hold begins or the held skill changes
        if (!data.m_128471_(HOLD_TRACKING_ACTIVE_KEY)
                || Math.abs(data.m_128459_(HOLD_TRACKED_SKILL_KEY) - currentSkill) > 0.0001D) {
            data.m_128379_(HOLD_TRACKING_ACTIVE_KEY, true);
            data.m_128347_(HOLD_DAMAGE_TAKEN_KEY, 0.0D);
            data.m_128347_(HOLD_TRACKED_SKILL_KEY, currentSkill);
        }
    }

    private static void resetTracking(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.m_128473_(HOLD_TRACKING_ACTIVE_KEY);
        data.m_128473_(HOLD_DAMAGE_TAKEN_KEY);
        data.m_128473_(HOLD_TRACKED_SKILL_KEY);
    }

    private static boolean shouldAutoFireOnInterrupt(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        // Only the two granite blast ids fire on interrupt; every other skill is cancelled.
        double skill = entity.getPersistentData().m_128459_("skill");
        return Math.abs(skill - GRANITE_BLAST_SKILL_ID) < 0.0001D
                || Math.abs(skill - GRANITE_BLAST_2_SKILL_ID) < 0.0001D;
    }

    private static void forceReleaseTechniqueHold(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        // The hold is handed to the key-released procedure rather than cleared here, so that
        // procedure decides what follows.
        KeyStartTechniqueOnKeyReleasedProcedure.execute(entity);
    }

    private static void cancelTechniqueHold(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        // Clears the hold flag, the held skill and TARGET1, so the next tick sees no active hold.
        data.m_128379_("PRESS_Z", false);
        data.m_128347_("skill", 0.0D);
        data.m_128473_("TARGET1");

        // Cooldown handling, move cancellation and the stun apply only to ServerPlayer; any other
        // Player skips them.
        if (entity instanceof ServerPlayer player) {
            // The full cooldown is read before the charge is interrupted. The stun uses whichever
            // of the two values is larger.
            int fullCooldownTicks = TechniqueCooldownService.getActiveMoveFullCooldownTicks(player);
            int interruptedCooldownTicks = TechniqueCooldownService.interruptActiveMoveCharge(player, false);
            SharedTechniqueMoveHandler.cancelActiveMove(player);
            applyInterruptStun(player, Math.max(fullCooldownTicks, interruptedCooldownTicks));
        }

        // The CURSED_TECHNIQUE effect is removed and the counter reset for every cancelled hold,
        // whatever the player type.
        entity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        ResetCounterProcedure.execute(entity);
    }

    /**
     * No stun for a cooldown of 0 or less. Example: 200 ticks gives 200/20 + 5 = 15 stun ticks,
     * applied at amplifier 0 without particles.
     */
    private static void applyInterruptStun(ServerPlayer player, int fullCooldownTicks) {
        if (fullCooldownTicks <= 0) {
            return;
        }

        // One stun tick per second of cooldown, plus a small base
        int stunTicks = (fullCooldownTicks / 20) + 5;
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), stunTicks, 0, false, false));
    }
}

package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.hakari.HakariDoorCounterService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillTreePassiveHandler {
    private static final int JUMP_HOLD_TICKS = 10;
    private static final int JUMP_CHARGE_RATE = 2;
    private static final float SPRINT_ACCELERATION = 0.01f;

    private static final String SPRINT_SPEED_MODIFIER_NAME = "skilltree_movement_speed";

    /** Quantum for the sprint-speed attribute value, so the modifier is not replaced on every
     *  small change of the sprint progress. */
    private static final double SPRINT_SPEED_STEP = 0.0005D;

    /** Persisted flag that enables sending a technique data snapshot to the player (skill, cnt5,
     *  cnt6, base attack damage, current move id) every {@link #DEBUG_HUD_INTERVAL_TICKS} ticks. */
    private static final String DEBUG_HUD_TAG = "debug_technique_hud";
    private static final int DEBUG_HUD_INTERVAL_TICKS = 2;

    private SkillTreePassiveHandler() {
    }

    /**
     * Lowest priority, so this runs after handlers of higher priority for the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick (END phase), on the server only, and only for a living ServerPlayer.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(event.player instanceof ServerPlayer player) || !player.m_6084_()) {
            return;
        }

        // This runs every tick, whether or not the player is held by the door counter.
        SkillTreePassiveService.syncSimpleDomainMastery(player);

        // While held by the door counter the player may not move, so no jump charge or sprint ramp
        // is kept.
        boolean immobile = HakariDoorCounterService.isImmobile(player);
        if (immobile) {
            // Runs before the clear so the log still sees last tick's stored sprint progress.
            diagRampLostIfArmed(player, "door-counter-immobile");
            SkillTreePassiveService.clearJumpCharge(player);
            SkillTreePassiveService.clearSprintSpeed(player);
        } else {
            // Movement-affecting passives are reapplied every tick.
            SkillTreePassiveService.syncImmediateMobilityPassives(player);
            tickJumpCharge(player);
            tickSprintSpeed(player);
        }

        // Every 10 ticks, which is twice a second at 20 ticks per second.
        if (player.f_19797_ % 10 == 0) {
            SkillTreePassiveService.applyCurseEnergyRegenBonus(player);
        }
        // Resync when the curse power max was changed from outside; checked once per second.
        if (player.f_19797_ % 20 == 0 && SkillTreeService.isEnabled(player) && CursePowerMaxUtil.hasExternalDrift(player)) {
            SkillTreePassiveService.sync(player);
        }
        // Runs every tick; the method checks the debug flag and the interval itself.
        syncDebugTechniqueData(player);
    }

    private static void syncDebugTechniqueData(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(DEBUG_HUD_TAG)) {
            return;
        }
        if ((player.f_19797_ % DEBUG_HUD_INTERVAL_TICKS) != 0) {
            return;
        }
        double skill = player.getPersistentData().m_128459_("skill");
        double cnt5 = player.getPersistentData().m_128459_("cnt5");
        double cnt6 = player.getPersistentData().m_128459_("cnt6");
        // Falls back to 0 when the player has no attack damage attribute instance.
        double atkBase = player.m_21051_(Attributes.f_22281_) != null ? player.m_21051_(Attributes.f_22281_).m_22135_() : 0.0D;
        AurolithNetwork.sendDebugTechniqueData(player, skill, cnt5, cnt6, atkBase, resolveDebugMoveId(player));
    }

    /** Resolves the move ID to display: borrowed move takes priority, then the stored current move,
     *  then the native move built from the current technique and the selected technique slot. */
    private static String resolveDebugMoveId(ServerPlayer player) {
        BorrowedTechniqueMove activeMove = SharedTechniqueMoveHandler.getActiveMove(player);
        if (activeMove != null) {
            return activeMove.id();
        }
        String stored = CyclerCustomizationService.getStoredCurrentMoveId(player);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }
        JujutsucraftModVariables.PlayerVariables vars = CyclerMoveService.getPlayerVariables(player);
        int techniqueId = CyclerDisplayService.getCurrentTechniqueId(vars);
        // Technique 5 with a select value of 2.7 gives "native:5:3".
        return "native:" + techniqueId + ":" + (int) Math.round(vars.PlayerSelectCurseTechnique);
    }

    /** Sneaking on the ground builds jump charge; leaving the ground with charge multiplies the
     *  vertical velocity. Without sneaking, the charge is kept for {@link #JUMP_HOLD_TICKS} ticks
     *  and then dropped. */
    private static void tickJumpCharge(ServerPlayer player) {
        if (!SkillTreeService.isEnabled(player)) {
            SkillTreePassiveService.clearJumpCharge(player);
            return;
        }
        int physPoints = SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
        int cePoints = SkillTreeService.getStatValue(player, SkillTreeStat.CURSE_ENERGY);
        int maxCharge = SkillTreePassiveService.getMaxJumpCharge(physPoints, cePoints);
        // A stat drop to zero maximum discards any charge built earlier.
        if (maxCharge <= 0) {
            SkillTreePassiveService.clearJumpCharge(player);
            return;
        }

        CompoundTag data = player.getPersistentData();
        // A missing key reads as 0, meaning no charge.
        int charge = data.m_128451_("aurolith_jump_charge");
        int decayTimer = data.m_128441_("aurolith_jump_decay_timer")
                ? data.m_128451_("aurolith_jump_decay_timer") : 0;
        // An absent flag counts as not on ground, so the first tick after the flag is lost cannot
        // count as a take-off.
        boolean wasOnGround = data.m_128441_("aurolith_jump_was_on_ground")
                && data.m_128471_("aurolith_jump_was_on_ground");
        boolean isOnGround = player.m_20096_();

        // Take-off: the player was on the ground last tick and is airborne now, with charge held.
        if (wasOnGround && !isOnGround && charge > 0) {
            double multiplier = SkillTreePassiveService.getJumpChargeMultiplier(charge, maxCharge, physPoints, cePoints);
            if (multiplier > 1.0D) {
                // Only the vertical velocity is scaled. The flag marks the velocity as changed so
                // it is sent to the client.
                player.m_20256_(player.m_20184_().m_82542_(1.0D, multiplier, 1.0D));
                player.f_19864_ = true;
            }
            // Charge is used up on every take-off, even when the multiplier gives no boost.
            charge = 0;
            decayTimer = 0;
        } else if (player.m_6144_() && isOnGround) {
            // Gains 2 per sneaking tick, so a maximum of 20 is reached after 10 ticks.
            charge = Math.min(charge + JUMP_CHARGE_RATE, maxCharge);
            decayTimer = JUMP_HOLD_TICKS;
        } else if (charge > 0) {
            if (decayTimer > 0) {
                decayTimer--;
            } else {
                charge = 0;
            }
        }

        // Ground state is stored every tick so the next tick can detect a take-off.
        data.m_128379_("aurolith_jump_was_on_ground", isOnGround);
        // Zero charge removes the keys rather than storing 0.
        if (charge > 0) {
            data.m_128405_("aurolith_jump_charge", charge);
            data.m_128405_("aurolith_jump_decay_timer", decayTimer);
        } else {
            data.m_128473_("aurolith_jump_charge");
            data.m_128473_("aurolith_jump_decay_timer");
        }
    }

    /**
     * Progress ramps from 0 to 1 while sprinting on the ground and is held while sprinting in the
     * air. Sneaking or stopping the sprint zeroes it. The bonus is maxBonus * progress, applied as
     * an ADDITION modifier.
     */
    private static void tickSprintSpeed(ServerPlayer player) {
        if (!SkillTreeService.isEnabled(player)) {
            diagRampLostIfArmed(player, "skilltree-disabled");
            SkillTreePassiveService.clearSprintSpeed(player);
            return;
        }
        int physPoints = SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
        int cePoints = SkillTreeService.getStatValue(player, SkillTreeStat.CURSE_ENERGY);
        double maxBonus = SkillTreePassiveService.getPhysicalSprintSpeedBonus(physPoints)
                + SkillTreePassiveService.getCurseEnergySprintSpeedBonus(cePoints);
        if (maxBonus <= 0.0D) {
            diagRampLostIfArmed(player, "maxBonus-zero");
            SkillTreePassiveService.clearSprintSpeed(player);
            return;
        }

        CompoundTag data = player.getPersistentData();
        float progress = data.m_128441_("aurolith_sprint_speed")
                ? data.m_128457_("aurolith_sprint_speed") : 0.0f;
        float previousProgress = progress;

        // Sneak is checked first, so sneaking while sprinting still resets progress.
        if (player.m_6144_()) {
            // Sneak always wipes any held sprint progress.
            progress = 0.0f;
            if (previousProgress > 0.0F) {
                diagRampLost(player, "sneak-zeroed", previousProgress);
            }
        } else if (player.m_20142_() && player.m_20096_()) {
            // At 0.01 per tick, full progress takes 100 ticks (5 seconds).
            progress = Math.min(progress + SPRINT_ACCELERATION, 1.0f);
        } else if (!player.m_20142_()) {
            progress = 0.0f;
            if (previousProgress > 0.0F) {
                diagRampLost(player, "sprint-lost", previousProgress);
            }
        }

        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        // Without the attribute, progress is dropped and no modifier is touched.
        if (attr == null) {
            if (previousProgress > 0.0F) {
                diagRampLost(player, "attr-null", previousProgress);
            }
            data.m_128473_("aurolith_sprint_speed");
            return;
        }

        // Example: maxBonus 0.03 at progress 0.37 gives 0.0111. That is 22.2 steps, rounded to 22
        // steps, so 0.011.
        double target = progress > 0.0F ? quantize(maxBonus * progress) : 0.0D;
        AttributeModifier existing = attr.m_22111_(SkillTreePassiveService.SKILL_TREE_MOVEMENT_SPEED_MODIFIER_ID);
        if (existing == null) {
            if (target > 0.0D) {
                attr.m_22118_(new AttributeModifier(SkillTreePassiveService.SKILL_TREE_MOVEMENT_SPEED_MODIFIER_ID, SPRINT_SPEED_MODIFIER_NAME, target, AttributeModifier.Operation.ADDITION));
            }
        } else if (Math.abs(existing.m_22218_() - target) > SPRINT_SPEED_STEP * 0.5D) {
            // The modifier is only replaced when the quantized value moved by at least one step.
            attr.m_22120_(SkillTreePassiveService.SKILL_TREE_MOVEMENT_SPEED_MODIFIER_ID);
            // A target of 0 leaves the modifier removed.
            if (target > 0.0D) {
                attr.m_22118_(new AttributeModifier(SkillTreePassiveService.SKILL_TREE_MOVEMENT_SPEED_MODIFIER_ID, SPRINT_SPEED_MODIFIER_NAME, target, AttributeModifier.Operation.ADDITION));
            }
        }

        if (progress > 0.0F) {
            data.m_128350_("aurolith_sprint_speed", progress);
        } else {
            data.m_128473_("aurolith_sprint_speed");
        }
    }

    /** Rounds {@code value} to the nearest multiple of {@link #SPRINT_SPEED_STEP}. {@code progress}
     *  still accumulates exactly, only the value pushed to the attribute is stepped. */
    private static double quantize(double value) {
        // Example: 0.01234 / 0.0005 = 24.68, which rounds to 25, giving 0.0125.
        return Math.round(value / SPRINT_SPEED_STEP) * SPRINT_SPEED_STEP;
    }

    /** Info-level log on a sprint-speed reset, with the previous progress and a snapshot of the
     *  player's movement, food and technique state. */
    private static void diagRampLost(ServerPlayer player, String reason, float previousProgress) {
        JujutsuAurolithMod.LOGGER.info(
            "[SprintSpeedDiag] RAMP-LOST tick={} player={} reason={} prevProgress={} isSprinting={} onGround={} food={} exhaustion={} skill={} ct={} speed={}",
            player.f_19797_,
            player.m_36316_().getName(),
            reason,
            previousProgress,
            player.m_20142_(),
            player.m_20096_(),
            player.m_36324_().m_38702_(),
            String.format("%.2f", player.m_36324_().m_150380_()),
            player.getPersistentData().m_128459_("skill"),
            player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),
            String.format("%.3f", player.m_20184_().m_165924_()));
    }

    /** Logs the ramp reset only when there was stored sprint-speed progress, so the per-tick
     *  no-bonus path does not flood the log. */
    private static void diagRampLostIfArmed(ServerPlayer player, String reason) {
        float previous = readSprintProgress(player);
        if (previous > 0.0F) {
            diagRampLost(player, reason, previous);
        }
    }

    private static float readSprintProgress(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        return data.m_128441_("aurolith_sprint_speed") ? data.m_128457_("aurolith_sprint_speed") : 0.0f;
    }
}

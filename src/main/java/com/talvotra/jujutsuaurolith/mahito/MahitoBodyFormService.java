/*
 * Runs Mahito's delayed Body Form. When the form is active, toggle removes its effect; otherwise,
 * if ZONE is present, toggle stores an activation game time and amplifier in the entity's
 * persistent data and plays the opening burst. On each server player tick, onPlayerTick cancels
 * the schedule or form if ZONE is gone. maintainCommittedWindow then holds CURSED_TECHNIQUE,
 * clears skill input and locks dashing while activation is pending. Next, tickActivation applies
 * the form effect once the stored time is reached or passed, and ensureFormArmor keeps the armor
 * and toughness modifiers in step with that effect.
 */
package com.talvotra.jujutsuaurolith.mahito;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.integration.combatdash.CombatDashAttributeBridge;
import com.talvotra.jujutsuaurolith.transform.TransformationProcedureService;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mahito's Body Form: toggling it while Zone is active schedules the
 * {@code INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT} after a delay, holding
 * the {@code CURSED_TECHNIQUE} slot during that window. While the form is active,
 * a flat armor / toughness bonus applies and physical attacks deal
 * {@value #BODY_FORM_PHYSICAL_DAMAGE_MULTIPLIER}× damage.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class MahitoBodyFormService {
    /**
     * getPhysicalDamageMultiplier returns this while the form effect is present; for example, a
     * 10-damage strike scaled by it becomes 13.5.
     */
    private static final float BODY_FORM_PHYSICAL_DAMAGE_MULTIPLIER = 1.35f;

    /** Game time at which the scheduled form takes effect. */
    private static final String ACTIVATION_KEY = "aurolithMahitoBodyFormActivationAt";
    /**
     * Copied in toggle from the amplifier of the MobEffects.f_19600_ effect, or 0 without it, and
     * used later as the form effect's amplifier.
     */
    private static final String ACTIVATION_AMPLIFIER_KEY = "aurolithMahitoBodyFormAmplifier";
    /** Set while the {@code CURSED_TECHNIQUE} effect is held for the activation window, so it
     * can be removed again on release. */
    private static final String HELD_TECHNIQUE_EFFECT_KEY = "aurolithMahitoBodyFormHeldTechniqueEffect";
    /**
     * How long past the scheduled activation time the form may still be applied
     * before the schedule is dropped.
     */
    private static final long ACTIVATION_GRACE_TICKS = 60L;
    /**
     * Extra ticks that the held CURSED_TECHNIQUE lasts past the activation time, and also its
     * minimum duration: 25 ticks remaining gives 65, while 0 or fewer gives 40.
     */
    private static final int COMMITTED_WINDOW_SLACK_TICKS = 40;
    /**
     * Fixed modifier IDs let applyFormArmor detect its own modifier and let removeFormArmor remove
     * exactly that one, so running every tick never stacks bonuses.
     */
    private static final UUID BODY_FORM_ARMOR_MODIFIER_ID =
            UUID.fromString("3f2c9a1e-7b4d-4e8a-9c1f-5a6b7d8e9f01");
    private static final UUID BODY_FORM_TOUGHNESS_MODIFIER_ID =
            UUID.fromString("8a1d4c2b-3e5f-4a7b-8c9d-0e1f2a3b4c5d");

    private MahitoBodyFormService() {
    }

    public static boolean isBodyFormActive(Entity entity) {
        return entity instanceof LivingEntity livingEntity
                && livingEntity.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get());
    }

    /** Returns the physical-damage multiplier that should apply to Mahito's strikes right now. */
    public static float getPhysicalDamageMultiplier(Entity entity) {
        return isBodyFormActive(entity) ? BODY_FORM_PHYSICAL_DAMAGE_MULTIPLIER : 1f;
    }

    public static void playOpening(ServerPlayer player) {
        // Client-side calls and players who are not alive get no opening; the particles and sound
        // are created server-side instead.
        if (player == null || player.m_9236_().m_5776_() || !player.m_6084_()) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        double x = player.m_20185_();
        double y = player.m_20186_() + 1.0;
        double z = player.m_20189_();
        double spread = AurolithBalanceTuning.mahitoOpeningParticleSpread();
        double speed = AurolithBalanceTuning.mahitoOpeningParticleSpeed();
        // Both bursts share one origin, one block above the feet, and the same tuned spread and
        // speed.
        serverLevel.m_8767_(ParticleTypes.f_123810_, x, y, z,
                AurolithBalanceTuning.mahitoOpeningEndRodCount(),
                spread, spread, spread, speed);
        serverLevel.m_8767_(ParticleTypes.f_123815_, x, y, z,
                AurolithBalanceTuning.mahitoOpeningFireworkCount(),
                spread, spread, spread, speed);

        serverLevel.m_5594_(null, BlockPos.m_274561_(x, player.m_20186_(), z),
                ForgeRegistries.SOUND_EVENTS.getValue(
                        ResourceLocation.parse("jujutsucraft:piano_horror")),
                SoundSource.NEUTRAL,
                AurolithBalanceTuning.mahitoOpeningSoundVolume(),
                AurolithBalanceTuning.mahitoOpeningSoundPitch());

        int radius = AurolithBalanceTuning.mahitoOpeningFreezeRadius();
        // A zero-size box at the feet is inflated by the radius on every axis, so a radius of 6
        // covers a 12-block cube. The query does not exclude the caster, so the caster also
        // receives both effects.
        AABB freezeBox = new AABB(x, player.m_20186_(), z, x, player.m_20186_(), z).m_82400_(radius);
        for (LivingEntity nearby : serverLevel.m_45976_(LivingEntity.class, freezeBox)) {
            // Both effects are created with ambient and visible set to false.
            nearby.m_7292_(new MobEffectInstance(
                    MobEffects.f_216964_,
                    AurolithBalanceTuning.mahitoOpeningDarknessTicks(),
                    0,
                    false,
                    false));
            nearby.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_,
                    AurolithBalanceTuning.mahitoOpeningSlowTicks(),
                    AurolithBalanceTuning.mahitoOpeningSlowAmplifier(),
                    false,
                    false));
        }
    }

    private static void applyFormArmor(LivingEntity living) {
        if (living == null) {
            return;
        }

        AttributeInstance armor = living.m_21051_(Attributes.f_22284_);
        // The modifier is added only when its ID is absent, because ensureFormArmor calls this on
        // every tick that the form is active.
        if (armor != null && armor.m_22111_(BODY_FORM_ARMOR_MODIFIER_ID) == null) {
            armor.m_22118_(new AttributeModifier(
                    BODY_FORM_ARMOR_MODIFIER_ID,
                    "mahito_body_form_armor",
                    AurolithBalanceTuning.mahitoBodyFormArmorBonus(),
                    AttributeModifier.Operation.ADDITION));
        }

        AttributeInstance toughness = living.m_21051_(Attributes.f_22285_);
        if (toughness != null && toughness.m_22111_(BODY_FORM_TOUGHNESS_MODIFIER_ID) == null) {
            toughness.m_22118_(new AttributeModifier(
                    BODY_FORM_TOUGHNESS_MODIFIER_ID,
                    "mahito_body_form_toughness",
                    AurolithBalanceTuning.mahitoBodyFormToughnessBonus(),
                    AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * ensureFormArmor calls this on every tick that the form effect is absent, not only when the
     * form ends.
     */
    public static void removeFormArmor(LivingEntity living) {
        if (living == null) {
            return;
        }
        AttributeInstance armor = living.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22120_(BODY_FORM_ARMOR_MODIFIER_ID);
        }
        AttributeInstance toughness = living.m_21051_(Attributes.f_22285_);
        if (toughness != null) {
            toughness.m_22120_(BODY_FORM_TOUGHNESS_MODIFIER_ID);
        }
    }

    public static void scheduleFormActivation(Entity entity, int amplifier) {
        if (entity == null) {
            return;
        }

        // Stores an absolute game time rather than a countdown; at time 1000 with a 40-tick delay,
        // the key holds 1040.
        entity.getPersistentData().m_128356_(
                ACTIVATION_KEY,
                entity.m_9236_().m_46467_() + AurolithBalanceTuning.mahitoArmorDelayTicks());
        entity.getPersistentData().m_128405_(ACTIVATION_AMPLIFIER_KEY, amplifier);
    }

    public static boolean isActivationPending(Entity entity) {
        // A missing key reads as 0, so an entity with no schedule is never pending. Pending ends
        // at the activation tick itself: at time 1040 this is false, and tickActivation applies
        // the form.
        return entity != null
                && entity.getPersistentData().m_128454_(ACTIVATION_KEY) > 0L
                && entity.m_9236_().m_46467_() < entity.getPersistentData().m_128454_(ACTIVATION_KEY);
    }

    /**
     * True while the form is active or its activation is still pending.
     */
    public static boolean isFormActiveOrPending(Entity entity) {
        return isBodyFormActive(entity) || isActivationPending(entity);
    }

    /**
     * Only the schedule keys are removed; the held flag and CURSED_TECHNIQUE stay, which is why
     * the callers here follow this with releaseHeldTechniqueEffect.
     */
    public static void clearScheduledFormArmor(Entity entity) {
        if (entity == null) {
            return;
        }

        entity.getPersistentData().m_128473_(ACTIVATION_KEY);
        entity.getPersistentData().m_128473_(ACTIVATION_AMPLIFIER_KEY);
    }

    /**
     * Marks the effect as held, so the next release removes CURSED_TECHNIQUE whatever added it.
     */
    public static void holdTechniqueEffect(Entity entity) {
        if (entity != null) {
            entity.getPersistentData().m_128379_(HELD_TECHNIQUE_EFFECT_KEY, true);
        }
    }

    /**
     * While the activation is pending, keeps a {@code CURSED_TECHNIQUE} effect on the
     * player until shortly after the activation time, cancels pending skill input and
     * locks dashing. Otherwise releases the held effect.
     */
    public static void maintainCommittedWindow(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        // This runs every tick, so an idle player gets the release every tick; only a set flag
        // makes it remove anything.
        if (!isActivationPending(player)) {
            releaseHeldTechniqueEffect(player);
            return;
        }

        // The effect is added only when absent, so an existing CURSED_TECHNIQUE keeps its own
        // duration and is not refreshed.
        if (!player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            long remaining = player.getPersistentData().m_128454_(ACTIVATION_KEY)
                    - player.m_9236_().m_46467_();
            // The duration covers the remaining wait plus the slack: with activation at 1040 and
            // the time now 1000, this gives 40 + 40 = 80 ticks.
            player.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    (int) Math.max(remaining + COMMITTED_WINDOW_SLACK_TICKS, COMMITTED_WINDOW_SLACK_TICKS),
                    0,
                    false,
                    false,
                    false));
        }

        // Cancel any pending skill input.
        player.getPersistentData().m_128347_("skill", 0);
        // The skill and PRESS_Z keys are reset on every pending tick, not once, so input arriving
        // mid-window is also cleared.
        player.getPersistentData().m_128379_("PRESS_Z", false);
        // Mark the effect as held so it is removed again on release.
        player.getPersistentData().m_128379_(HELD_TECHNIQUE_EFFECT_KEY, true);
        // Dashing is locked again on every pending tick; releaseHeldTechniqueEffect undoes it.
        CombatDashAttributeBridge.lockDashEnabled(player);
    }

    /**
     * Unlocks dashing and removes the {@code CURSED_TECHNIQUE} effect if it was held
     * for the activation window.
     */
    private static void releaseHeldTechniqueEffect(ServerPlayer player) {
        // Unlocking runs on every release call, whether or not a lock was placed.
        CombatDashAttributeBridge.unlockDashEnabled(player);
        // The flag limits removal to a CURSED_TECHNIQUE that was marked as held, so an effect from
        // another source is not stripped.
        if (player.getPersistentData().m_128471_(HELD_TECHNIQUE_EFFECT_KEY)) {
            player.getPersistentData().m_128473_(HELD_TECHNIQUE_EFFECT_KEY);
            player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
    }

    public static void ensureFormArmor(Entity entity) {
        if (entity == null) {
            return;
        }

        if (entity instanceof LivingEntity living) {
            if (isBodyFormActive(entity)) {
                applyFormArmor(living);
            } else {
                removeFormArmor(living);
            }
        }
    }

    /**
     * Drives the form each server player tick: the form ends with Zone, the committed window is
     * held while the activation is pending, the scheduled form is applied, and the armor follows
     * the effect.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only at the END phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The order matters. Dropping first makes the same tick's maintainCommittedWindow see no
        // pending schedule and release the hold. Activation runs before ensureFormArmor, so the
        // armor arrives on the same tick as the effect.
        if (!player.m_21023_(JujutsucraftModMobEffects.ZONE.get())) {
            dropForLostZone(player);
        }
        maintainCommittedWindow(player);
        tickActivation(player);
        ensureFormArmor(player);
    }

    public static void tickActivation(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        long activationAt = player.getPersistentData().m_128454_(ACTIVATION_KEY);
        // With no schedule this releases and returns, duplicating the release in
        // maintainCommittedWindow.
        if (activationAt <= 0L) {
            // No activation scheduled.
            releaseHeldTechniqueEffect(player);
            return;
        }

        long now = player.m_9236_().m_46467_();
        // Losing ZONE, dying, or overshooting by more than the grace cancels the schedule. With
        // activation at 1040, time 1100 still applies the form, while time 1101 (61 ticks late)
        // drops it.
        if (!player.m_21023_(JujutsucraftModMobEffects.ZONE.get())
                || !player.m_6084_()
                || now - activationAt > ACTIVATION_GRACE_TICKS) {
            clearScheduledFormArmor(player);
            releaseHeldTechniqueEffect(player);
            return;
        }

        // Until the activation time, maintainCommittedWindow alone handles the waiting.
        if (now < activationAt) {
            return;
        }

        int amplifier = player.getPersistentData().m_128451_(ACTIVATION_AMPLIFIER_KEY);
        // The schedule is cleared before the effect is applied, so the next tick finds no schedule
        // and does not apply it again.
        clearScheduledFormArmor(player);
        // With an Integer.MAX_VALUE duration, the form lasts until toggle or dropForLostZone
        // removes the effect.
        player.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get(),
                Integer.MAX_VALUE,
                amplifier,
                true,
                true,
                true));
        ensureFormArmor(player);
        releaseHeldTechniqueEffect(player);
    }

    public static void dropForLostZone(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        // A pending schedule only needs cancelling, because the form effect does not exist yet; an
        // active form has its effect removed, and ensureFormArmor then strips the armor.
        if (isActivationPending(player)) {
            clearScheduledFormArmor(player);
            releaseHeldTechniqueEffect(player);
        } else if (isBodyFormActive(player)) {
            player.m_21195_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get());
        }
    }

    public static void toggle(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || !(entity instanceof LivingEntity livingEntity)
                || livingEntity.m_9236_().m_5776_()) {
            return;
        }

        // Do not restart a pending activation window.
        if (isActivationPending(entity)) {
            return;
        }
        if (isBodyFormActive(entity)) {
            livingEntity.m_21195_(
                    JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get());
        } else {
            // Without ZONE, the player gets the message and the method returns before the cnt1
            // increment and the technique change.
            if (!livingEntity.m_21023_(JujutsucraftModMobEffects.ZONE.get())) {
                if (entity instanceof ServerPlayer serverPlayer) {
                    TechniqueCooldownService.sendDontUseMessage(serverPlayer);
                }
                return;
            }

            int amplifier = 0;
            MobEffectInstance blackFlash = livingEntity.m_21124_(MobEffects.f_19600_);
            if (blackFlash != null) {
                amplifier = blackFlash.m_19564_();
            }

            scheduleFormActivation(entity, amplifier);

            livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 5, 20, false, false));

            if (entity instanceof ServerPlayer serverPlayer) {
                playOpening(serverPlayer);
            }
        }

        // cnt1 is incremented on both the removal path and the scheduling path.
        entity.getPersistentData().m_128347_("cnt1",
                entity.getPersistentData().m_128459_("cnt1") + 1);
        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123759_, x, y, z, 4, 0.5, 0.5, 0.5, 0.1);
        }
        // noChangeTechnique is set and synced before the key-change procedure runs.
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    capability.noChangeTechnique = true;
                    capability.syncPlayerVariables(entity);
                });
        // The key-change procedure runs through
        // CyclerCustomizationService.runBypassingCustomization instead of being called directly.
        CyclerCustomizationService.runBypassingCustomization(() ->
                KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity));
        // skill is reset after the procedure and before
        // TransformationProcedureService.afterTechnique runs.
        entity.getPersistentData().m_128347_("skill", 0);
        TransformationProcedureService.afterTechnique(entity);
    }
}

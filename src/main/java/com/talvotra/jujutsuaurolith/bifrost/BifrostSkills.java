/*
 * Registers each Bifrost skill handler with BifrostRegistry, keyed by a technique number and a
 * skill id such as 1511.0 or 4112.0. Most handlers are lambdas that flip a per-player state, play
 * feedback, push the cycler display to the client with CyclerCustomizationService.syncToPlayer and
 * then call BifrostRouter.endSkill. Antigravity Punch is registered as a BifrostSkill object
 * instead, so it can run each tick while charging and act on release. init is guarded by a static
 * flag, so calling it more than once registers nothing twice.
 */
package com.talvotra.jujutsuaurolith.bifrost;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove;
import com.talvotra.jujutsuaurolith.cycler.cost.CostEngine;
import com.talvotra.jujutsuaurolith.hakari.SkillDoorCounterProcedure;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcCommandFacade;
import com.talvotra.jujutsuaurolith.kaori.KaoriLapseGravityHandler;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;
import com.talvotra.jujutsuaurolith.mahito.MahitoBodyFormService;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkWheelToggleHandler;
import com.talvotra.jujutsuaurolith.wingking.WingKingBodyFormService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

public final class BifrostSkills {
    /**
     * Set once by init and never cleared, so registrations happen at most once for the life of the
     * class.
     */
    private static boolean initialized = false;

    private BifrostSkills() {
        // Holds skill registrations; intentionally not instantiable.
    }

    public static void init() {
        if (initialized) {
            return;
        }

        // The flag is set before any register call, so a nested call to init during registration
        // returns at once.
        initialized = true;

        // --- Hakari / Mahito -----------------------------------------------------
        BifrostRegistry.register(29, 2908.0, SkillDoorCounterProcedure::execute);
        // Mahito body form toggle. The cycler sync runs before the pending check, so the client
        // sees the new form state in either branch.
        BifrostRegistry.register(15, 1511.0, (world, x, y, z, entity) -> {
            MahitoBodyFormService.toggle(world, x, y, z, entity);
            if (entity instanceof ServerPlayer player) {
                CyclerCustomizationService.syncToPlayer(player, false);
            }
            // While activation is pending, the skill is not ended. Instead "skill" is reset to 0.0
            // and PRESS_Z to false by hand, and the technique effect is kept up.
            if (MahitoBodyFormService.isActivationPending(entity)) {
                entity.getPersistentData().m_128347_("skill", 0.0);
                entity.getPersistentData().m_128379_("PRESS_Z", false);
                MahitoBodyFormService.holdTechniqueEffect(entity);
            } else {
                BifrostRouter.endSkill(entity);
            }
        });

        // --- Wing King -----------------------------------------------------------
        BifrostRegistry.register(10, 1019.0, (world, x, y, z, entity) -> {
            // Whether the Wing King effect is present decides the branch. With it, the form is
            // cancelled and a click plays; without it, the form is activated and a world sound
            // plays. Non-player entities skip both and only end the skill.
            if (entity instanceof ServerPlayer player) {
                if (player.m_21023_(AurolithMobEffects.WING_KING.get())) {
                    WingKingBodyFormService.cancel(player);
                    JjcCommandFacade.runEntityCommand(player, "playsound ui.button.click master @s");
                } else {
                    WingKingBodyFormService.activate(player);
                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                CyclerCustomizationService.syncToPlayer(player, false);
            }
            BifrostRouter.endSkill(entity);
        });

        // --- Mahoraga ------------------------------------------------------------
        BifrostRegistry.register(16, 1610.0, (world, x, y, z, entity) -> {
            if (entity instanceof ServerPlayer player) {
                // The enabled state is read before toggling, so it picks the branch. The gavel
                // sound is looked up by id on enable only and is skipped if the registry has no
                // such sound.
                boolean wasEnabled = MahoragaReworkService.isWheelEnabled(player);
                if (wasEnabled) {
                    MahoragaReworkWheelToggleHandler.disableWheel(world, player);
                } else {
                    MahoragaReworkWheelToggleHandler.enableWheel(world, player);
                    SoundEvent gavel = ForgeRegistries.SOUND_EVENTS.getValue(
                            ResourceLocation.parse("jujutsucraft:gavel"));
                    if (gavel != null) {
                        player.m_9236_().m_5594_(null, player.m_20183_(), gavel, SoundSource.PLAYERS, 0.6f, 1.0f);
                    }
                }
                CyclerCustomizationService.syncToPlayer(player, false);
            }
            BifrostRouter.endSkill(entity);
        });
        // Skill 1611 only switches the wheel mode, with no sound and no cycler sync.
        BifrostRegistry.register(16, 1611.0, (world, x, y, z, entity) -> {
            if (entity instanceof ServerPlayer player) {
                MahoragaReworkWheelToggleHandler.toggleMode(world, player);
            }
            BifrostRouter.endSkill(entity);
        });

        // --- Kaori ---------------------------------------------------------------
        BifrostRegistry.register(41, 4108.0, (world, x, y, z, entity) -> {
            if (entity instanceof ServerPlayer player) {
                // Deactivating self anti-gravity is free. Activating may fail, and then the skill
                // ends with no sound or display update.
                boolean wasActive = KaoriSkillService.isSelfAntiGravityActive(player);
                if (wasActive) {
                    KaoriSkillService.deactivateSelfAntiGravity(player);
                } else {
                    if (!KaoriSkillService.activateSelfAntiGravity(player)) {
                        BifrostRouter.endSkill(entity);
                        return;
                    }
                    // The cost is charged only after activation succeeds. If the drain fails, the
                    // activation is undone, the refusal message is sent and the skill ends early.
                    double cost = CostEngine.computeReducedCost(
                            player,
                            TechniqueExtensionMove.KAORI_SELF_ANTI_GRAVITY.buildEntry(player));
                    if (!KaoriSkillService.drainCEAmount(player, cost)) {
                        KaoriSkillService.deactivateSelfAntiGravity(player);
                        TechniqueCooldownService.sendDontUseMessage(player);
                        BifrostRouter.endSkill(entity);
                        return;
                    }
                }
                // The click, the custom move display and the sync run after both activation and
                // deactivation.
                JjcCommandFacade.runEntityCommand(player, "playsound ui.button.click master @s");
                CyclerCustomizationService.applyCustomMoveDisplayForRegistry(
                        player,
                        TechniqueExtensionMove.KAORI_SELF_ANTI_GRAVITY.buildEntry(player));
                CyclerCustomizationService.syncToPlayer(player, false);
            }
            BifrostRouter.endSkill(entity);
        });
        BifrostRegistry.register(41, 4111.0, (world, x, y, z, entity) -> {
            if (entity instanceof ServerPlayer player) {
                // Without the RCT advancement, the reversal skill ends silently and changes
                // nothing.
                if (!KaoriSkillService.hasRCTAdvancement(player)) {
                    BifrostRouter.endSkill(entity);
                    return;
                }
                boolean wasActive = KaoriSkillService.isReversalSelfActive(player);
                if (wasActive) {
                    KaoriSkillService.deactivateReversalSelf(player);
                } else {
                    KaoriSkillService.activateReversalSelf(player);
                    // The state is read again after activation, and a failed activation ends the
                    // skill before any sound or display change.
                    if (!KaoriSkillService.isReversalSelfActive(player)) {
                        BifrostRouter.endSkill(entity);
                        return;
                    }
                    // The reversal sound plays at the player's position only when the reversal was
                    // just turned on.
                    KaoriLapseGravityHandler.playReversalSound(
                            player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
                }
                JjcCommandFacade.runEntityCommand(player, "playsound ui.button.click master @s");
                CyclerCustomizationService.applyCustomMoveDisplayForRegistry(
                        player,
                        TechniqueExtensionMove.KAORI_REVERSAL_SELF.buildEntry(player));
                CyclerCustomizationService.syncToPlayer(player, false);
            }
            BifrostRouter.endSkill(entity);
        });

        // --- Antigravity Punch ---------------------------------------------------
        BifrostRegistry.register(41, 4112.0, new AntigravityPunchSkill());
    }
}

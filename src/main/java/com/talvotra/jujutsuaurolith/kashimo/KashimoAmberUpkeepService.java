package com.talvotra.jujutsuaurolith.kashimo;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event handler for Kashimo's Mythical Beast Amber (MBA) state.
 *
 * <ul>
 * <li>Finishes Amber Burnout once its effect is no longer present.</li>
 * <li>Applies an extra CE drain of {@value #MBA_EXTRA_DRAIN_PER_INTERVAL} every 10 ticks while MBA
 *     is active, ending MBA when CE runs out.</li>
 * <li>With {@code mbaNonlethalBurnout} enabled, cancels a qualifying player death, keeps the player
 *     at 1 health, marks the CE depletion and ends MBA.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class KashimoAmberUpkeepService {

    /**
     * Extra CE drained every 10 ticks while MBA is active.
     */
    private static final double MBA_EXTRA_DRAIN_PER_INTERVAL = 30.0;

    private KashimoAmberUpkeepService() {
    }

    /**
     * Acts only on the server side at the END phase of a player tick.
     *
     * @param event the forge player tick event
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Client ticks are skipped so the drain and the effect removals happen once, on the
        // server.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().m_5776_()) {
            return;
        }
        // Finish Amber Burnout once its effect is gone.
        if (!player.m_21023_(AurolithMobEffects.AMBER_BURNOUT.get())
                && KashimoAmberBurnoutService.isBurnoutActive(player)) {
            // Checked before the MBA gate, so Burnout still finishes after MBA has ended.
            AmberBurnoutEffectService.onRemoved(player);
        }

        // The rest only applies while MBA is active.
        if (!player.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
            return;
        }

        // Drain every 10 ticks.
        if (player.f_19797_ % 10 != 0) {
            return;
        }

        // Extra CE drain; synced to the client unless it ends MBA.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    // The drain goes into the pending change, and depletion is judged on CE plus
                    // that change. E.g. 25 CE and a pending change of 0 becomes -30, and 25 - 30
                    // <= 0 ends MBA.
                    capability.PlayerCursePowerChange -= MBA_EXTRA_DRAIN_PER_INTERVAL;
                    if (capability.PlayerCursePower + capability.PlayerCursePowerChange <= 0) {
                        if (AurolithGameRules.mbaNonlethalBurnout(player.m_9236_())) {
                            // Mark the depletion before MBA is removed. The burnout, a tick
                            // later, takes the place of the death and clears the mark.
                            KashimoAmberBurnoutService.markCeDepletion(player);
                            KashimoAmberBurnoutService.scheduleNonlethalBurnout(player);
                        }

                        // End MBA once CE runs out.
                        player.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
                        // Keep the player alive if the removal left them at zero health.
                        if (player.m_21223_() <= 0f) {
                            player.m_21153_(1f);
                        }
                    } else {
                        // Synced only while MBA continues.
                        capability.syncPlayerVariables(player);
                    }
                });
    }

    /**
     * Cancels a player's death when {@code mbaNonlethalBurnout} is enabled and the nonlethal
     * burnout applies.
     *
     * @param event the incoming death event
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }
        if (!AurolithGameRules.mbaNonlethalBurnout(player.m_9236_())) {
            return;
        }
        // Asked only when the game rule is on.
        if (!KashimoAmberBurnoutService.shouldUseNonlethalBurnout(player)) {
            return;
        }
        // Cancel the death.
        event.setCanceled(true);
        // Keep the player alive at 1 health.
        if (player.m_21223_() <= 0) {
            player.m_21153_(1f);
        }
        // Mark the CE depletion and end MBA.
        KashimoAmberBurnoutService.markCeDepletion(player);
        // Same order as the tick path: mark the depletion first, then remove MBA.
        player.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        KashimoAmberBurnoutService.scheduleNonlethalBurnout(player);
    }
}

/*
 * Runs server-side end-of-tick upkeep for a player's self anti-gravity. It stops when Kaori
 * stability is invalidated, and otherwise charges curse power at the tuned amount and interval,
 * tracked under its own last-drain tick key. Either failure turns off both self anti-gravity and
 * Reversal Self, because KaoriLapseGravityHandler skips Reversal Self upkeep while self
 * anti-gravity is on.
 */
package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.util.CursePowerUpkeep;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class KaoriSelfAntiGravityDrainHandler {

    private static final String LAST_DRAIN_TICK_KEY = "aurolithKaoriSelfAgLastDrainTick";

    private KaoriSelfAntiGravityDrainHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_()) return;

        if (!KaoriSkillService.isSelfAntiGravityActive(player)) return;

        // Unlike the Reversal Self path in KaoriLapseGravityHandler, there is no creative-mode
        // check before any of these steps.
        if (KaoriSkillService.isKaoriStabilityInvalidated(player)) {
            KaoriSkillService.deactivateSelfAntiGravity(player);
            KaoriSkillService.deactivateReversalSelf(player);
            return;
        }

        // No CE to live on: shut both self-AG and Reversal Self.
        CursePowerUpkeep.Result result = CursePowerUpkeep.drainFromReserve(player, LAST_DRAIN_TICK_KEY,
                AurolithBalanceTuning.kaoriSelfAgCursePowerDrainAmount(),
                AurolithBalanceTuning.kaoriSelfAgCursePowerDrainIntervalTicks());
        // Any other result, such as a drain that succeeded or an interval not yet elapsed, leaves
        // both skills running.
        if (result == CursePowerUpkeep.Result.OUT_OF_CURSE_POWER) {
            KaoriSkillService.deactivateSelfAntiGravity(player);
            KaoriSkillService.deactivateReversalSelf(player);
        }
    }
}

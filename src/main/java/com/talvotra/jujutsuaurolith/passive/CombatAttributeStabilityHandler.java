/*
 * Keeps a server player's skill-tree modifiers and combat-attribute stability state current across
 * ticks, respawns and sessions. At the end of each server tick, for a living server player, it
 * re-syncs the fatigue-cost, moves-cost and cooldown-reduction modifiers and then calls
 * CombatAttributeStabilityService.sync, always in that order. Clone and logout clear the stability
 * state, while login and death clones run a full SkillTreePassiveService sync.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.skilltree.CursePowerMaxUtil;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatAttributeStabilityHandler {
    private CombatAttributeStabilityHandler() {
    }

    /**
     * Lowest priority makes this listener run after subscribers at higher priorities on the same
     * tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, only on the server, and only for a living ServerPlayer.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(
                event.player instanceof ServerPlayer player
        ) || !player.m_6084_()) {
            return;
        }

        SkillTreePassiveService.syncFatigueCostModifier(player);
        SkillTreePassiveService.syncMovesCostLessModifier(player);
        SkillTreePassiveService.syncCooldownReductionModifier(player);
        CombatAttributeStabilityService.sync(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity().m_9236_().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CombatAttributeStabilityService.clear(player);
        if (event.isWasDeath()) {
            SkillTreePassiveService.sync(player);
            // The full sync can lower maximum health, so health is clamped back down to that
            // maximum; for example, 30 health against a new maximum of 20 becomes 20.
            player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CombatAttributeStabilityService.clear(player);
            // Logout also drops the cached curse-power maximum, so the next session recomputes it.
            CursePowerMaxUtil.forget(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillTreePassiveService.sync(player);
        }
    }
}

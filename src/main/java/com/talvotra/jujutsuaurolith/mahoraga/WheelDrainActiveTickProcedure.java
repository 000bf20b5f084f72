/*
 * Per-tick wheel upkeep: on the server, for players with the wheel enabled, it charges curse
 * energy once every 20 ticks based on tag count and mode, and shuts the wheel down when active
 * mode cannot pay.
 */
package com.talvotra.jujutsuaurolith.mahoraga;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class WheelDrainActiveTickProcedure {
    private WheelDrainActiveTickProcedure() {
    }

    public static void execute(LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }

        if (player.m_9236_().m_5776_()) {
            return;
        }

        if (!MahoragaReworkService.isWheelEnabled(player)) {
            return;
        }

        // This procedure is called every tick, so the tick count check limits charging to one
        // drain every 20 ticks.
        if (player.f_19797_ % 20 != 0) {
            return;
        }

        int tagCount = MahoragaReworkService.countActiveTags(player);
        double drain = MahoragaReworkService.calculateDrainPerInterval(tagCount, MahoragaReworkService.isActiveMode(player));
        boolean drained = MahoragaReworkService.drainCurseEnergy(player, drain);

        // A failed drain in idle mode has no effect. In active mode it turns the wheel fully off,
        // erases all adaptation progress, syncs the client and shows a message.
        if (MahoragaReworkService.isActiveMode(player) && !drained) {
            MahoragaReworkService.setActiveMode(player, false);
            MahoragaReworkService.setWheelEnabled(player, false);
            MahoragaReworkService.clearPersistentAdaptationData(player);
            // Relies on server-side players being ServerPlayer instances.
            AurolithNetwork.syncMahoragaWheelState(
                    (ServerPlayer) player,
                    false,
                    false,
                    MahoragaReworkService.copyAdaptationData(player)
            );

            player.m_5661_(Component.m_237115_("screen.jujutsucraft_aurelionite.mahoraga_overlay.no_ce"), true);
        }
    }
}

/*
 * Maintains the Mahoraga wheel on each player at the end of every tick. It first forces the wheel
 * and active mode off for a player who is neither Mahoraga nor copying technique 16. While the
 * wheel stays enabled, it keeps a drain effect applied each tick. Once every 20 ticks it advances
 * adaptations, refreshes the tag damage boost and sends the wheel state to the client.
 */
package com.talvotra.jujutsuaurolith.mahoraga;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class MahoragaActiveModeDrainHandler {

    private MahoragaActiveModeDrainHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase, so the work runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        if (player.m_9236_().m_5776_()) {
            return;
        }

        boolean enabled = MahoragaReworkService.isWheelEnabled(player);
        boolean active = MahoragaReworkService.isActiveMode(player);
        
        // Auto-disable the wheel for players who are not Mahoraga
        // and are not currently copying technique 16
        if (enabled && !MahoragaReworkService.isPlayerMahoraga(player) && player.getPersistentData().m_128451_("aurolith:active_copy_technique") != 16) {
            MahoragaReworkService.setWheelEnabled(player, false);
            MahoragaReworkService.setActiveMode(player, false);
            MahoragaReworkService.clearPersistentAdaptationData(player);
            
            // Sync to client so they instantly see it forced off
            AurolithNetwork.syncMahoragaWheelState((ServerPlayer) player, false, false, MahoragaReworkService.copyAdaptationData(player));
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.mahoraga_wheel_off"), true);
            
            // Reset local variables so we don't drain or advance
            enabled = false;
            active = false;
        }

        if (enabled) {
            // The effect lasts 18 ticks and is reapplied every tick, so it never lapses while
            // enabled; after the wheel turns off, it runs out within 18 ticks.
            player.m_7292_(new MobEffectInstance(AurolithMobEffects.WHEEL_DRAIN.get(), 18, 0, false, false, true));
        }
        // Below here runs once every 20 ticks, based on the player's tick counter.
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        if (enabled) {
            // Passes the active flag so adaptations advance even in inactive mode.
            MahoragaReworkService.advanceAdaptations(player, active);
        }

        // Keep the tag damage boost in sync
        MahoragaReworkService.syncTagDamageBoost(player);

        // Sends the same periodic sync whether the wheel is on or off, so the client view recovers
        // within 20 ticks.
        AurolithNetwork.syncMahoragaWheelState((ServerPlayer) player, enabled, active, MahoragaReworkService.copyAdaptationData(player));
    }

}

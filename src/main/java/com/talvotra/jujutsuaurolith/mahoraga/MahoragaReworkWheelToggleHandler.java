/*
 * Provides server-side entry points that turn a player's wheel on or off and switch it between
 * active and idle mode. Each one returns true only when the state changed. A successful change
 * always follows the same order: update the flags in MahoragaReworkService, show an action bar
 * message, resync the max health bonus, then send the client the enabled flag, the mode and a copy
 * of the adaptation data. Calls made on the client side, or with an entity that is not a server
 * player, are ignored.
 */
package com.talvotra.jujutsuaurolith.mahoraga;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public final class MahoragaReworkWheelToggleHandler {
    private MahoragaReworkWheelToggleHandler() {
    }

    public static boolean enableWheel(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) {
            return false;
        }

        // Enabling a wheel that is already enabled does nothing and sends no message.
        if (MahoragaReworkService.isWheelEnabled(player)) {
            return false;
        }

        MahoragaReworkService.setWheelEnabled(player, true);
        player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.mahoraga_wheel_on"), true);
        MahoragaReworkService.syncTagDamageBoost(player);
        AurolithNetwork.syncMahoragaWheelState(
                player,
                MahoragaReworkService.isWheelEnabled(player),
                MahoragaReworkService.isActiveMode(player),
                MahoragaReworkService.copyAdaptationData(player)
        );

        return true;
    }

    public static boolean disableWheel(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) {
            return false;
        }

        if (!MahoragaReworkService.isWheelEnabled(player)) {
            return false;
        }

        // Adaptation data is wiped before the flag goes off, so a later enable starts from
        // nothing; the health resync below sees the wheel off and only removes the bonus.
        MahoragaReworkService.clearPersistentAdaptationData(player);
        MahoragaReworkService.setWheelEnabled(player, false);
        player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.mahoraga_wheel_off"), true);
        MahoragaReworkService.syncTagDamageBoost(player);
        AurolithNetwork.syncMahoragaWheelState(
                player,
                MahoragaReworkService.isWheelEnabled(player),
                MahoragaReworkService.isActiveMode(player),
                MahoragaReworkService.copyAdaptationData(player)
        );

        return true;
    }

    public static boolean toggleMode(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) {
            return false;
        }

        if (!MahoragaReworkService.isWheelEnabled(player)) {
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.mahoraga_mode_unavailable"), true);
            return false;
        }

        boolean currentlyActive = MahoragaReworkService.isActiveMode(player);

        if (currentlyActive) {
            MahoragaReworkService.setActiveMode(player, false);
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.mahoraga_mode_idle"), true);
        } else {
            double ce = MahoragaReworkService.getCurrentCurseEnergy(player);

            // Entering active mode needs at least 1 curse energy, while switching back to idle has
            // no cost check.
            if (ce < 1.0D) {
                player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.mahoraga_mode_unavailable"), true);
                return false;
            }

            MahoragaReworkService.setActiveMode(player, true);
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.mahoraga_mode_active"), true);
        }

        // Mode does not change the health bonus, but the resync runs on every successful toggle.
        MahoragaReworkService.syncTagDamageBoost(player);
        AurolithNetwork.syncMahoragaWheelState(
                player,
                MahoragaReworkService.isWheelEnabled(player),
                MahoragaReworkService.isActiveMode(player),
                MahoragaReworkService.copyAdaptationData(player)
        );

        return true;
    }
}

/*
 * Registers two debug toggles under /aurelionite debug. technique_display flips a per-player
 * persistent flag and sends the new value to that player's client. charge_drain flips the static
 * ChargeDrainService.DEBUG, which is shared by the whole server. The login and respawn handlers
 * resend the display flag when it is set, so a player who left the display on gets it back after
 * reconnecting or respawning.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.combat.ChargeDrainService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DebugTechniqueDisplayCommand {

    /**
     * This key is used by both toggle and reSyncIfActive, so both must read and write the same
     * name.
     */
    private static final String HUD_TAG      = "debug_technique_hud";

    private DebugTechniqueDisplayCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("debug")
                    .then(Commands.m_82127_("technique_display")
                        .requires(src -> src.m_81373_() instanceof ServerPlayer)
                        .executes(ctx -> toggle(ctx.getSource().m_81375_())))
                    // Toggles ChargeDrainService's drain logging. OP level 2,
                    // since it logs to the server console.
                    .then(Commands.m_82127_("charge_drain")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> toggleChargeDrainLog(
                            ctx.getSource().m_81375_())))));
    }

    private static int toggleChargeDrainLog(ServerPlayer player) {
        // DEBUG is a single static field, so this switches drain logging for the whole server, not
        // just for the caller.
        boolean next = !ChargeDrainService.DEBUG;
        ChargeDrainService.DEBUG = next;
        player.m_213846_(Component.m_237113_(next
            ? "§aCharge drain log: ON (see server log)"
            : "§7Charge drain log: OFF"));
        return 0;
    }

    private static int toggle(ServerPlayer player) {
        // The stored flag is read, inverted and written back before the packet is sent, so the
        // client receives the value that was just saved.
        boolean current = player.getPersistentData().m_128471_(HUD_TAG);
        boolean next = !current;
        player.getPersistentData().m_128379_(HUD_TAG, next);

        // The new value is sent in both directions, so the client is told explicitly to show or to
        // hide the display.
        AurolithNetwork.sendDebugTechniqueDisplay(player, next);

        player.m_213846_(Component.m_237113_(next
            ? "§aTechnique display HUD: ON"
            : "§7Technique display HUD: OFF"));
        return 0;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        reSyncIfActive(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        reSyncIfActive(event.getEntity());
    }

    /**
     * Only players whose stored flag is true are sent a packet; players who have it off get
     * nothing here.
     */
    private static void reSyncIfActive(Entity entity) {
        if (entity instanceof ServerPlayer player
                && player.getPersistentData().m_128471_(HUD_TAG)) {
            AurolithNetwork.sendDebugTechniqueDisplay(player, true);
        }
    }
}

package com.talvotra.jujutsuaurolith.balance.editor;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.network.CtEditClientBackupRequestPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side import path: asks the player's client to send a named backup,
 * stores it in the server's backups directory and merges it into the user
 * patch file. Pending requests expire after {@link #TIMEOUT_TICKS} server ticks.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CtEditClientBackupService {

    /**
     * Lifetime of a pending request in server ticks. A request made when currentTick is 40 expires
     * once the counter reaches 140.
     */
    private static final long TIMEOUT_TICKS = 100L;

    private CtEditClientBackupService() {
    }

    private static final class PendingImport {
        final UUID playerId;
        final String name;
        final long expiresAtTick;

        PendingImport(UUID playerId, String name, long expiresAtTick) {
            this.playerId = playerId;
            this.name = name;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * Keyed by a random request id, so one player may have several imports outstanding. Entries
     * leave on response, on expiry or on logout.
     */
    private static final Map<UUID, PendingImport> PENDING = new ConcurrentHashMap<>();
    /**
     * Advanced only by onServerTick. Expiry compares against it, so it must never go backwards.
     */
    private static volatile long currentTick = 0L;

    // ---------------------------------------------------------------------
    // Outbound: server → client
    // ---------------------------------------------------------------------

    /**
     * Ask the player's client to send the named backup.
     */
    public static void requestFromClient(ServerPlayer player, String name) {
        // A fresh id per request lets a response be matched to exactly one pending entry.
        UUID requestId = UUID.randomUUID();
        PENDING.put(requestId, new PendingImport(
                player.m_20148_(), name, currentTick + TIMEOUT_TICKS));
        AurolithNetwork.sendToPlayer(player, new CtEditClientBackupRequestPacket(requestId, name));
    }

    // ---------------------------------------------------------------------
    // Inbound: client → server (response)
    // ---------------------------------------------------------------------

    public static void handleResponse(ServerPlayer sender, UUID requestId,
                                      String filename, boolean found, String json) {
        // Removing before any check consumes the request. A duplicate or late response finds
        // nothing, and a response that fails the checks below still cancels it.
        PendingImport pending = PENDING.remove(requestId);
        if (pending == null) return;
        if (!pending.playerId.equals(sender.m_20148_())) return;
        if (!sender.m_20310_(2)) return;

        if (!found || json == null || json.isBlank()) {
            sender.m_213846_(Component.m_237113_("Backup not found on your client: " + pending.name));
            return;
        }

        // Write the JSON onto the server's backups dir so future imports resolve it.
        String safeName = sanitizeFilename(pending.name);
        if (safeName == null) {
            sender.m_213846_(Component.m_237113_("Invalid backup name: " + pending.name));
            return;
        }
        // The stored file name comes from the name recorded when the request was made, after
        // sanitizing.
        Path serverBackup = MoveBalanceConfigManager.backupsDir().resolve(safeName);
        try {
            Files.createDirectories(serverBackup.getParent());
            Files.writeString(serverBackup, json);
        } catch (IOException e) {
            sender.m_213846_(Component.m_237113_("Import failed: " + e.getMessage()));
            return;
        }

        try {
            // Merges the stored backup into the user file, then reloads so the count below
            // reflects the merged result.
            MoveBalanceConfigManager.importPatches(serverBackup, MoveBalanceConfigManager.userPath());
            MoveBalanceConfigManager.loadDefaultConfig();
            int count = MoveBalanceConfigManager.activeResolver().allOverrides().size();
            sender.m_213846_(Component.m_237113_(
                    "Imported " + safeName + " from your client. "
                            + count + " override(s) active."));
        } catch (Exception e) {
            sender.m_213846_(Component.m_237113_("Import failed: " + e.getMessage()));
        }
    }

    /**
     * Relays the client's export result message to the player.
     */
    public static void handleExportAck(ServerPlayer sender, boolean success, String message) {
        if (sender == null) return;
        sender.m_213846_(Component.m_237113_(message));
    }

    // ---------------------------------------------------------------------
    // Tick + lifecycle
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so currentTick rises by exactly one per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        currentTick++;
        MinecraftServer server = event.getServer();

        Iterator<Map.Entry<UUID, PendingImport>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingImport> e = it.next();
            // Expired entries are dropped, and the player is told the backup never arrived if
            // still online.
            if (e.getValue().expiresAtTick <= currentTick) {
                PendingImport p = e.getValue();
                it.remove();
                if (server != null) {
                    ServerPlayer player = server.m_6846_().m_11259_(p.playerId);
                    if (player != null) {
                        player.m_213846_(Component.m_237113_("Backup not found on server or your client: " + p.name));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Drops every request of the leaving player, so none later expires into a message for an
        // absent player.
        PENDING.entrySet().removeIf(e -> e.getValue().playerId.equals(player.m_20148_()));
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static String sanitizeFilename(String name) {
        // Reduces the name to its last path segment and forces a .json suffix, returning null when
        // nothing usable remains. For example, " sub\dir/My Backup " becomes "My Backup.json", and
        // "a..b" is rejected.
        if (name == null || name.isBlank()) return null;
        String trimmed = name.trim();
        trimmed = trimmed.replace('\\', '/');
        int slash = trimmed.lastIndexOf('/');
        if (slash >= 0) trimmed = trimmed.substring(slash + 1);
        if (trimmed.contains("..") || trimmed.contains("/") || trimmed.contains("\\")) return null;
        // Case-insensitive, so "x.JSON" is kept as is.
        if (!trimmed.toLowerCase().endsWith(".json")) trimmed = trimmed + ".json";
        return trimmed;
    }
}

/*
 * Registers the /aurelionite ctedit command tree, which opens the balance editor on the caller's
 * client, reloads the user override file, and exports or imports patch backups. Every branch works
 * on state held by MoveBalanceConfigManager. The gui branch sends all active overrides and patches
 * in one sync packet. The reload branch re-reads the file and reports how many overrides are
 * active. The export branch writes a backup and then pushes its text to the calling player's
 * client. The import branch uses a server-side backup when one exists and otherwise asks the
 * client for its copy through CtEditClientBackupService. Failures go back to the source as error
 * messages with a result of 0 rather than escaping the handler.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.balance.editor.CtEditClientBackupService;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.network.BalanceEditorSyncPacket;
import com.talvotra.jujutsuaurolith.network.CtEditPushBackupPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CtEditCommand {

    private CtEditCommand() {}

    /**
     * Forge calls this when commands are registered; all the wiring is done in register.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The requires filter sits on the ctedit node, so gui, reload, export and import all share its
     * permission check. Export runs either bare, where the name is chosen by the config manager,
     * or with a single-word name. Import always needs a name and offers file-based suggestions for
     * it.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("ctedit")
                    .requires(src -> src.m_6761_(2))
                    .then(Commands.m_82127_("gui")
                        .executes(CtEditCommand::openGui))
                    .then(Commands.m_82127_("reload")
                        .executes(CtEditCommand::reloadConfig))
                    .then(Commands.m_82127_("export")
                        .executes(CtEditCommand::exportBackupAuto)
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                            .executes(CtEditCommand::exportBackupNamed)))
                    .then(Commands.m_82127_("import")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                            .suggests(BACKUP_SUGGESTIONS)
                            .executes(CtEditCommand::importBackup)))));
    }

    /**
     * Builds suggestions by listing the *.json files in the backups directory and cutting the
     * 5-character ".json" suffix, so "pvp_tuning.json" is suggested as "pvp_tuning". A missing
     * directory or an IO error yields an empty suggestion list instead of an error.
     */
    private static final SuggestionProvider<CommandSourceStack> BACKUP_SUGGESTIONS = (ctx, builder) -> {
        Path dir = MoveBalanceConfigManager.backupsDir();
        if (Files.exists(dir)) {
            try (var stream = Files.newDirectoryStream(dir, "*.json")) {
                for (Path p : stream) {
                    String n = p.getFileName().toString();
                    builder.suggest(n.endsWith(".json") ? n.substring(0, n.length() - 5) : n);
                }
            } catch (IOException ignored) {}
        }
        return builder.buildFuture();
    };

    /**
     * Sends the whole override and patch set so the editor opens already populated. Any exception,
     * including one from looking up the player, is caught and reported as "Error opening Balance
     * Editor".
     */
    private static int openGui(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            // The packet factory takes an array, so only the values of the resolver's override map
            // are sent and the keys are dropped.
            MoveBalanceOverride[] allOverrides = MoveBalanceConfigManager.activeResolver().allOverrides()
                .values().toArray(MoveBalanceOverride[]::new);

            AurolithNetwork.sendToPlayer(player, BalanceEditorSyncPacket.create(
                allOverrides, MoveBalanceConfigManager.activePatches()));

            // Warn that edits won't take effect while the user override file fails to load.
            String loadError = MoveBalanceConfigManager.lastLoadError();
            // The warning is extra output only: the editor still opens and the command still
            // returns 1.
            if (loadError != null) {
                ctx.getSource().m_81352_(Component.m_237113_(
                    "move_balance_user.json failed to load - edits will save but no user "
                        + "override is active: " + loadError));
            }

            // The false flag keeps this message from being echoed to other operators, while reload
            // and export pass true.
            ctx.getSource().m_288197_(() -> Component.m_237113_("Opening Balance Editor..."), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Error opening Balance Editor: " + e.getMessage()));
            return 0;
        }
    }

    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        // The load error is read straight after this load, so a failure ends as "Reload FAILED"
        // with 0 and the success count is never reported.
        MoveBalanceConfigManager.loadDefaultConfig();
        String loadError = MoveBalanceConfigManager.lastLoadError();
        if (loadError != null) {
            ctx.getSource().m_81352_(Component.m_237113_("Reload FAILED - every user override is currently inactive: " + loadError));
            return 0;
        }
        // The count is the size of the resolver's override map after the reload; 3 entries reads
        // "3 override(s) active."
        int count = MoveBalanceConfigManager.activeResolver().allOverrides().size();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Reloaded move_balance_user.json. " + count + " override(s) active."), true);
        return 1;
    }

    private static int exportBackupAuto(CommandContext<CommandSourceStack> ctx) {
        try {
            // Passing null leaves the file name to exportPatches. The push runs before the success
            // message, but it cannot make the command fail, because pushToClient swallows its own
            // errors.
            Path out = MoveBalanceConfigManager.exportPatches(null);
            pushToClient(ctx, out);
            ctx.getSource().m_288197_(() -> Component.m_237113_("Exported balance patches to " + out + " (also pushing a copy to your client)."), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Export failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int exportBackupNamed(CommandContext<CommandSourceStack> ctx) {
        try {
            String name = StringArgumentType.getString(ctx, "name");
            // Same flow as the automatic export, except the word argument is used as the backup
            // name.
            Path out = MoveBalanceConfigManager.exportPatches(name);
            pushToClient(ctx, out);
            ctx.getSource().m_288197_(() -> Component.m_237113_("Exported balance patches to " + out + " (also pushing a copy to your client)."), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Export failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Reads the exported file back and sends its file name and full text to the caller, so the
     * client can keep its own copy. Any failure here, whether from a source with no player or from
     * the read, is swallowed so that the export still counts as successful.
     */
    private static void pushToClient(CommandContext<CommandSourceStack> ctx, Path backupPath) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            String fileName = backupPath.getFileName().toString();
            String json = Files.readString(backupPath);
            AurolithNetwork.sendToPlayer(player, new CtEditPushBackupPacket(fileName, json));
        } catch (Exception ignored) {
            // console-only export (no player): client push is best-effort convenience
        }
    }

    private static int importBackup(CommandContext<CommandSourceStack> ctx) {
        try {
            String name = StringArgumentType.getString(ctx, "name");
            // Normalises the name so that "pvp" and "pvp.json" both point to pvp.json in the
            // backups directory. importPatches below still receives the name exactly as typed.
            String fileName = name.endsWith(".json") ? name : name + ".json";
            Path serverBackup = MoveBalanceConfigManager.backupsDir().resolve(fileName);
            // A server copy is always preferred; the active count is read after the import has
            // been applied.
            if (Files.exists(serverBackup)) {
                MoveBalanceConfigManager.importPatches(name);
                int count = MoveBalanceConfigManager.activeResolver().allOverrides().size();
                ctx.getSource().m_288197_(() -> Component.m_237113_("Imported " + name + " from server backups. " + count + " override(s) active."), true);
                return 1;
            }
            // Not present server-side - ask the player's client for its copy
            // of the same backup.
            try {
                // If this player lookup throws, the inner catch reports the backup as not found,
                // together with the server path where it was expected.
                ServerPlayer player = ctx.getSource().m_81375_();
                CtEditClientBackupService.requestFromClient(player, fileName);
                ctx.getSource().m_288197_(() ->
                    Component.m_237113_("Not found in server backups; requesting " + fileName + " from your client..."), false);
                // Success here only means the request was sent; the import itself happens later,
                // when the client answers.
                return 1;
            } catch (Exception noPlayer) {
                ctx.getSource().m_81352_(Component.m_237113_("Backup not found: " + fileName + " (expected at " + serverBackup + ")"));
                return 0;
            }
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Import failed: " + e.getMessage()));
            return 0;
        }
    }
}

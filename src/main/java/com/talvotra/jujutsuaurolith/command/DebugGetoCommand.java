/*
 * Registers a Geto debug subtree under the aurelionite root for inspecting and editing one
 * player's Geto state on the server. Brigadier routes the bare geto literal to showDebug, which
 * only reads. It walks the stored spirit slots through GetoSpiritQuery and resolves each live
 * spirit's technique, then lists extractions, selected persistent NBT keys and the
 * JujutsucraftModVariables capability fields as chat lines. The clear and extract children change
 * state: clear removes the geto_extractions tag directly, and extract hands off to
 * GetoExtractionService.addExtraction. Each handler returns 0 whatever the outcome.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.geto.GetoExtractionService;
import com.talvotra.jujutsuaurolith.geto.GetoSpiritQuery;
import com.talvotra.jujutsuaurolith.limb.TechniqueResolver;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;
import java.util.Optional;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug commands for the Geto system.
 *
 * <pre>
 * /aurelionite debug geto              — show full state (stored spirits + extractions + NBT)
 * /aurelionite debug geto clear        — clear all extractions
 * /aurelionite debug geto extract <id> — manually add a technique to extractions
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DebugGetoCommand {

    private DebugGetoCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The ServerPlayer requirement sits on the geto node, so it also gates both children, and
        // clear and extract add their own requires check with argument 2 on top.
        // IntegerArgumentType.integer(1) makes Brigadier reject any techniqueId below 1 during
        // parsing, so addManualExtraction only ever receives 1 or more.
        dispatcher.register(Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("geto")
                                .requires(src -> src.m_81373_() instanceof ServerPlayer)
                                .executes(ctx -> showDebug(ctx.getSource().m_81375_()))
                                .then(Commands.m_82127_("clear")
                                        .requires(src -> src.m_6761_(2))
                                        .executes(ctx -> clearExtractions(
                                                ctx.getSource().m_81375_())))
                                .then(Commands.m_82127_("extract")
                                        .requires(src -> src.m_6761_(2))
                                        .then(Commands.m_82129_("techniqueId",
                                                        IntegerArgumentType.integer(1))
                                                .executes(ctx -> addManualExtraction(
                                                        ctx.getSource().m_81375_(),
                                                        IntegerArgumentType.getInteger(ctx, "techniqueId"))))))));
    }

    /**
     * A read-only dump sent as chat to the same player; nothing is written back. The sections
     * always come in this order: spirit slots, pending heal ticks, extractions, raw NBT,
     * capability fields.
     */
    private static int showDebug(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("\u00a76\u00a7l=== Geto Debug ==="));

        // Stored spirits (native JJC format)
        List<GetoSpiritQuery.SpiritSlot> slots = GetoSpiritQuery.getStoredSlots(player);
        player.m_213846_(Component.m_237113_("\u00a7e\u00a7l--- Stored Spirits (Native Keys) ---"));
        player.m_213846_(Component.m_237113_("\u00a77Slots: \u00a7f" + slots.size()));
        for (GetoSpiritQuery.SpiritSlot slot : slots) {
            // Each slot prints exactly one line, either the green found branch or the red
            // not-found branch with only its index and name. So the listed lines always match the
            // slot count printed above, even when entities are missing.
            Optional<LivingEntity> spirit = GetoSpiritQuery.findSpirit(player, slot);
            if (spirit.isPresent()) {
                LivingEntity le = spirit.get();
                String entityId = GetoSpiritQuery.getEntityId(le);
                GetoSpiritQuery.Grade grade = GetoSpiritQuery.classifyByEntityId(entityId);
                int techId = TechniqueResolver.resolveTechnique(le);
                // A technique id of 0 or below is not looked up; for example tech=0 prints as
                // "tech=0 (none)".
                String techName = techId > 0
                        ? YutaCopyService.getTechniqueDisplayName(techId) : "none";
                player.m_213846_(Component.m_237113_(
                        "  \u00a7a#" + slot.index() + " \u00a7f" + slot.name()
                        + " \u00a77[" + entityId + "]"
                        + " grade=" + grade
                        + " tech=" + techId
                        + " (" + techName + ")"));
            } else {
                player.m_213846_(Component.m_237113_(
                        "  \u00a7c#" + slot.index() + " \u00a7f" + slot.name()
                        + " \u00a77(entity not found in dimension)"));
            }
        }

        int pendingHeal = GetoSpiritQuery.getPendingHealTicks(player);
        // This line appears only for positive values, so zero leaves no trace in the output.
        if (pendingHeal > 0) {
            player.m_213846_(Component.m_237113_(
                    "\u00a77Pending heal ticks: \u00a7f" + pendingHeal));
        }

        // Extractions
        List<YutaCopyService.CopyEntry> extractions =
                GetoExtractionService.getExtractions(player);
        player.m_213846_(Component.m_237113_("\u00a7e\u00a7l--- Extractions ---"));
        // On an empty list the section header is still printed, followed by the (none)
        // placeholder, and the loop below adds nothing.
        if (extractions.isEmpty()) {
            player.m_213846_(Component.m_237113_("  \u00a77(none)"));
        }
        for (YutaCopyService.CopyEntry ext : extractions) {
            String techName = YutaCopyService.getTechniqueDisplayName(ext.techniqueId);
            player.m_213846_(Component.m_237113_(
                    "  \u00a7b#" + ext.techniqueId + " \u00a77" + techName
                    + " \u00a7f(uses=" + ext.uses + ")"));
        }

        // Raw NBT keys
        player.m_213846_(Component.m_237113_("\u00a7e\u00a7l--- Player NBT ---"));
        // Keys are read by name straight from persistent data rather than through any service, so
        // these lines show exactly what is stored.
        CompoundTag nbt = player.getPersistentData();
        player.m_213846_(Component.m_237113_(
                "\u00a77skill=\u00a7f" + nbt.m_128459_("skill")
                + " \u00a77cnt1=\u00a7f" + nbt.m_128459_("cnt1")
                + " \u00a77cnt2=\u00a7f" + nbt.m_128459_("cnt2")
                + " \u00a77cnt3=\u00a7f" + nbt.m_128459_("cnt3")));
        player.m_213846_(Component.m_237113_(
                "\u00a77cnt6=\u00a7f" + nbt.m_128459_("cnt6")
                + " \u00a77cnt9=\u00a7f" + nbt.m_128459_("cnt9")
                + " \u00a77friend_num=\u00a7f" + nbt.m_128459_("friend_num")
                + " \u00a77PRESS_Z=\u00a7f" + nbt.m_128471_("PRESS_Z")));

        // Capability state
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
        // If the capability is absent, orElse(null) leaves vars null and the whole capability line
        // is skipped. isGeto prints true when either technique field equals 18.0.
        if (vars != null) {
            player.m_213846_(Component.m_237113_(
                    "\u00a77CT1=\u00a7f" + vars.PlayerCurseTechnique
                    + " \u00a77CT2=\u00a7f" + vars.PlayerCurseTechnique2
                    + " \u00a77isGeto=\u00a7f" + (vars.PlayerCurseTechnique == 18.0
                            || vars.PlayerCurseTechnique2 == 18.0)));
        }

        return 0;
    }

    /**
     * Deletes the geto_extractions key itself instead of going through GetoExtractionService, so
     * it only clears extractions that are stored under that key. The sync call comes after the
     * removal, so anything it sends reflects the emptied data.
     */
    private static int clearExtractions(ServerPlayer player) {
        player.getPersistentData().m_128473_("geto_extractions");
        AurolithNetwork.syncCopyData(player);
        player.m_213846_(Component.m_237113_("\u00a7aExtractions cleared."));
        JujutsuAurolithMod.LOGGER.info("[Geto Debug] Extractions cleared for {}",
                player.m_7755_().getString());
        return 0;
    }

    private static int addManualExtraction(ServerPlayer player, int techniqueId) {
        // Success depends only on the boolean that addExtraction returns. The failure text names
        // two possible causes, but this method cannot tell which one applied.
        boolean added = GetoExtractionService.addExtraction(player, techniqueId);
        if (added) {
            player.m_213846_(Component.m_237113_(
                    "\u00a7aAdded extraction: #" + techniqueId + " "
                    + YutaCopyService.getTechniqueDisplayName(techniqueId)));
        } else {
            player.m_213846_(Component.m_237113_(
                    "\u00a7cFailed to add extraction (already exists or not copyable): #"
                    + techniqueId));
        }
        return 0;
    }
}

/*
 * Adds an operator-only /yuta command for managing a player's copied techniques and for giving the
 * sender an Essence of Technique item. The add, remove and list subcommands go through
 * YutaCopyService. removeall instead deletes the "yuta_copies" entry from the player's persistent
 * data and then pushes the change to the client through AurolithNetwork. Only add checks the
 * skill_copy advancement. essence reads the target's technique with TechniqueResolver and writes
 * it into the new item's tag.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.init.AurolithItems;
import com.talvotra.jujutsuaurolith.limb.TechniqueResolver;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /yuta copy add <player> <techniqueId>   - manually add a copied technique
 * /yuta copy remove <player> <techniqueId> - remove a copied technique
 * /yuta copy list <player>                - list a player's copies
 * /yuta copy removeall <player>           - strip all copied techniques
 * /yuta essence <target>                  - give caller an Essence of that target's technique
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YutaCommand {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private YutaCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Technique ids are limited to 1–99 by the parser. Here "player" accepts exactly one
        // player, while "target" accepts exactly one entity of any type.
        dispatcher.register(Commands.m_82127_("yuta")
                .requires(s -> s.m_6761_(2))

                .then(Commands.m_82127_("copy")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("techniqueId", IntegerArgumentType.integer(1, 99))
                                                .executes(ctx -> addCopy(
                                                        ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "player"),
                                                        ctx.getArgument("techniqueId", Integer.class)
                                                )))))

                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("techniqueId", IntegerArgumentType.integer(1, 99))
                                                .executes(ctx -> removeCopy(
                                                        ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "player"),
                                                        ctx.getArgument("techniqueId", Integer.class)
                                                )))))

                        .then(Commands.m_82127_("list")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> listCopies(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")
                                        ))))

                        .then(Commands.m_82127_("removeall")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> removeAllCopies(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")
                                        )))))

                .then(Commands.m_82127_("essence")
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                .executes(ctx -> createEssence(
                                        ctx.getSource(),
                                        EntityArgument.m_91452_(ctx, "target")
                                )))));
    }

    private static int addCopy(CommandSourceStack src, ServerPlayer target, int techId) {
        // Without the advancement nothing is written and the command returns 0, so add is the only
        // copy subcommand that can fail this way.
        if (!YutaCopyService.hasSkillCopyAdvancement(target)) {
            src.m_81352_(Component.m_237113_(target.m_7755_().getString() + " does not have the skill_copy advancement"));
            return 0;
        }
        YutaCopyService.addCopy(target, techId);
        src.m_288197_(() -> Component.m_237113_("Added copy of technique #" + techId + " to " + target.m_7755_().getString()), true);
        return 1;
    }

    private static int removeCopy(CommandSourceStack src, ServerPlayer target, int techId) {
        // The id is passed in string form, e.g. 7 becomes "7". No result from the service is
        // checked, so success is reported and 1 returned whether or not that copy existed.
        YutaCopyService.removeCopy(target, String.valueOf(techId));
        src.m_288197_(() -> Component.m_237113_("Removed copy of technique #" + techId + " from " + target.m_7755_().getString()), true);
        return 1;
    }

    private static int listCopies(CommandSourceStack src, ServerPlayer target) {
        List<YutaCopyService.CopyEntry> copies = YutaCopyService.getCopies(target);
        if (copies.isEmpty()) {
            // An empty list is still a success (1), and the reply is not broadcast to other
            // operators.
            src.m_288197_(() -> Component.m_237113_(target.m_7755_().getString() + " has no copied techniques"), false);
            return 1;
        }
        String copyList = copies.stream()
                .map(c -> {
                    // Uses of -1 are shown as a magenta infinity sign, and any other count is
                    // shown in aqua. For example 3 uses renders as "#Name (3 uses)", and entries
                    // are joined by gray commas.
                    String usesStr = c.uses == -1 ? "\u00a7d\u221e" : "\u00a7b" + c.uses;
                    return "\u00a7d#" + YutaCopyService.getTechniqueDisplayName(c.techniqueId) + " \u00a77(\u00a7d" + usesStr + "\u00a77 uses)";
                })
                .collect(Collectors.joining("\u00a77, "));
        src.m_288197_(() -> Component.m_237113_(target.m_7755_().getString() + "'s copies: " + copyList), false);
        return 1;
    }

    private static int removeAllCopies(CommandSourceStack src, ServerPlayer target) {
        // The key is removed directly rather than through the service, so the client sync call
        // after it is needed, or the client would keep showing the old copies.
        target.getPersistentData().m_128473_("yuta_copies");
        AurolithNetwork.syncCopyData(target);
        src.m_288197_(() -> Component.m_237113_("Removed all copies from " + target.m_7755_().getString()), true);
        return 1;
    }

    private static int createEssence(CommandSourceStack src, Entity target) {
        // Checks run in a fixed order: a living target, then a known technique, then a player
        // sender. A console sender aiming at a mob with no technique therefore gets the technique
        // error first.
        if (!(target instanceof LivingEntity living)) {
            src.m_81352_(Component.m_237113_("Target must be a living entity"));
            return 0;
        }
        int techId = TechniqueResolver.resolveTechnique(living);
        // A value of zero or below is treated as having no technique.
        if (techId <= 0) {
            src.m_81352_(Component.m_237113_("Target does not have a known technique"));
            return 0;
        }
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("Command must be run by a player"));
            return 0;
        }

        CompoundTag tag = new CompoundTag();
        tag.m_128405_("aurolith:copy_technique", techId);
        // Records whether the source of the technique was a player rather than a mob, next to the
        // technique id.
        tag.m_128379_("aurolith:player_source", living instanceof Player);

        ItemStack essence = new ItemStack(AurolithItems.ESSENCE_OF_TECHNIQUE.get());
        // Sets the tag built above as the stack's whole tag.
        essence.m_41751_(tag);
        // If the inventory cannot take the item, it is dropped into the world at the player rather
        // than lost.
        if (!player.m_150109_().m_36054_(essence)) {
            player.m_36176_(essence, false);
        }

        src.m_288197_(() -> Component.m_237113_("Created \u00a7dEssence of " + YutaCopyService.getTechniqueDisplayName(techId)), true);
        return 1;
    }
}

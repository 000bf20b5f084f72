/*
 * Registers an admin command tree under "aurelionite limb" that sets, inspects or resets the
 * per-limb state of a living entity. Each subcommand is built twice: one branch takes its target
 * from the caller through resolveTarget, and one takes an explicit target argument. Both branches
 * call the same handler. apply and clearAll write into the entity's limb capability data, then
 * recompute debuffs and send sync packets, while status only reads that data. Handlers return 0
 * when the target is not living or the limb name is unknown, and 1 otherwise.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.limb.LimbCapabilityProvider;
import com.talvotra.jujutsuaurolith.limb.LimbGameplayHandler;
import com.talvotra.jujutsuaurolith.limb.LimbParticles;
import com.talvotra.jujutsuaurolith.limb.LimbState;
import com.talvotra.jujutsuaurolith.limb.LimbSyncPacket;
import com.talvotra.jujutsuaurolith.limb.LimbType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /aurelionite limb sever|reverse|restore <limb> [target]
 * /aurelionite limb progress <limb> <value> [target]
 * /aurelionite limb status [target]
 * /aurelionite limb clear [target]
 *
 * Permission: op level 2 (cheat). Targets default to self.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LimbCommand {

    /**
     * The class holds only static members and is never instantiated.
     */
    private LimbCommand() {}

    /**
     * Forge calls this through the class-level subscriber annotation each time commands are
     * registered, and it builds the whole tree in one register call.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The suggestions cover every LimbType serialized name, but they are only hints: the
        // argument accepts any word, and apply checks it later with LimbType.fromName.
        SuggestionProvider<CommandSourceStack> limbSuggest = (ctx, builder) -> {
            for (LimbType t : LimbType.values()) builder.suggest(t.getSerializedName());
            return builder.buildFuture();
        };

        // The permission check sits on the "limb" node, so all six subcommands inherit it. sever
        // and restore pass progress 0, which apply ignores because it writes progress only for
        // REVERSING. reverse and progress both set REVERSING, but reverse passes 0, which resets
        // regen progress. progress passes the user's value, which the float argument limits to the
        // range 0 to 1.
        dispatcher.register(Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("limb")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("sever")
                                .then(Commands.m_82129_("limb", StringArgumentType.word())
                                        .suggests(limbSuggest)
                                        .executes(ctx -> apply(ctx, resolveTarget(ctx.getSource()),
                                                LimbState.SEVERED, 0f))
                                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                .executes(ctx -> apply(ctx,
                                                        EntityArgument.m_91452_(ctx, "target"),
                                                        LimbState.SEVERED, 0f)))))
                        .then(Commands.m_82127_("reverse")
                                .then(Commands.m_82129_("limb", StringArgumentType.word())
                                        .suggests(limbSuggest)
                                        .executes(ctx -> apply(ctx, resolveTarget(ctx.getSource()),
                                                LimbState.REVERSING, 0f))
                                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                .executes(ctx -> apply(ctx,
                                                        EntityArgument.m_91452_(ctx, "target"),
                                                        LimbState.REVERSING, 0f)))))
                        .then(Commands.m_82127_("progress")
                                .then(Commands.m_82129_("limb", StringArgumentType.word())
                                        .suggests(limbSuggest)
                                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 1f))
                                                .executes(ctx -> apply(ctx, resolveTarget(ctx.getSource()),
                                                        LimbState.REVERSING,
                                                        FloatArgumentType.getFloat(ctx, "value")))
                                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                        .executes(ctx -> apply(ctx,
                                                                EntityArgument.m_91452_(ctx, "target"),
                                                                LimbState.REVERSING,
                                                                FloatArgumentType.getFloat(ctx, "value")))))))
                        .then(Commands.m_82127_("restore")
                                .then(Commands.m_82129_("limb", StringArgumentType.word())
                                        .suggests(limbSuggest)
                                        .executes(ctx -> apply(ctx, resolveTarget(ctx.getSource()),
                                                LimbState.INTACT, 0f))
                                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                .executes(ctx -> apply(ctx,
                                                        EntityArgument.m_91452_(ctx, "target"),
                                                        LimbState.INTACT, 0f)))))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> status(ctx, resolveTarget(ctx.getSource())))
                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                        .executes(ctx -> status(ctx, EntityArgument.m_91452_(ctx, "target")))))
                        .then(Commands.m_82127_("clear")
                                .executes(ctx -> clearAll(ctx, resolveTarget(ctx.getSource())))
                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                        .executes(ctx -> clearAll(ctx, EntityArgument.m_91452_(ctx, "target")))))));
    }

    /**
     * The entity attached to the source is preferred, and a second lookup on the source is tried
     * only when that entity is null.
     */
    private static Entity resolveTarget(CommandSourceStack source) {
        Entity entity = source.m_81373_();
        if (entity != null) return entity;
        // Any exception from the fallback becomes null, and each handler then rejects null with
        // the "must be a living entity" message.
        try { return source.m_81375_(); } catch (Exception e) { return null; }
    }

    private static int apply(CommandContext<CommandSourceStack> ctx, Entity targetEntity, LimbState state, float progress) {
        // A null target also fails this pattern match, so a caller with no entity and no target
        // argument ends here without touching any data.
        if (!(targetEntity instanceof LivingEntity target)) {
            ctx.getSource().m_81352_(Component.m_237113_("Target must be a living entity."));
            return 0;
        }
        // The limb is read as a raw word and checked here, so a misspelled name gets a readable
        // error instead of a parse failure.
        String name = StringArgumentType.getString(ctx, "limb");
        LimbType type = LimbType.fromName(name);
        if (type == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown limb: " + name));
            return 0;
        }
        // The body runs only when the entity carries limb data, but the feedback message after it
        // is sent and 1 is returned either way.
        LimbCapabilityProvider.get(target).ifPresent(data -> {
            data.setState(type, state);
            // For example, "progress arm 0.5" stores 0.5 here, while "reverse arm" stores 0.
            if (state == LimbState.REVERSING) data.setRegenProgress(type, progress);
            if (state == LimbState.SEVERED) {
                // Only burst particles on a real sever. Reversing/restoring don't leak blood.
                LimbParticles.spawnSeverBloodBurst(target, type);
            }
            // Debuffs are recomputed from the updated data before syncing, so they follow the new
            // state rather than the old one.
            LimbGameplayHandler.refreshDebuffs(target, data);
            LimbSyncPacket.sendToTrackingPlayers(target, data);
            // A player target is also sent its own copy directly, in addition to the packets for
            // players tracking it.
            if (target instanceof ServerPlayer sp) LimbSyncPacket.sendToPlayer(sp, target, data);
        });
        // The percentage is truncated, not rounded: a progress of 0.755 prints as 75%.
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Set " + target.m_7755_().getString() + " " + type.getSerializedName() + " -> " + state
                        + (state == LimbState.REVERSING ? " (" + (int)(progress * 100) + "%)" : "")), false);
        return 1;
    }

    /**
     * Read-only: it reports the state of every limb in LimbType order and changes nothing.
     */
    private static int status(CommandContext<CommandSourceStack> ctx, Entity targetEntity) {
        if (!(targetEntity instanceof LivingEntity target)) {
            ctx.getSource().m_81352_(Component.m_237113_("Target must be a living entity."));
            return 0;
        }
        LimbCapabilityProvider.get(target).ifPresent(data -> {
            StringBuilder sb = new StringBuilder(target.m_7755_().getString()).append(" limbs: ");
            for (LimbType type : LimbType.values()) {
                sb.append(type.getSerializedName()).append('=').append(data.getState(type));
                // Only reversing limbs show progress, for example a limb at 0.42 prints as "@42%".
                // Other states omit it even if a stale progress value is stored.
                if (data.getState(type) == LimbState.REVERSING) {
                    sb.append('@').append((int)(data.getRegenProgress(type) * 100)).append('%');
                }
                // The separator is appended after every limb, including the last, so the line ends
                // with ", ".
                sb.append(", ");
            }
            String out = sb.toString();
            // The line is sent only when the entity has limb data, and 1 is returned whether or
            // not it does.
            ctx.getSource().m_288197_(() -> Component.m_237113_(out), false);
        });
        return 1;
    }

    /**
     * Resets every limb in one pass and then syncs once, rather than issuing a separate restore
     * for each limb.
     */
    private static int clearAll(CommandContext<CommandSourceStack> ctx, Entity targetEntity) {
        if (!(targetEntity instanceof LivingEntity target)) {
            ctx.getSource().m_81352_(Component.m_237113_("Target must be a living entity."));
            return 0;
        }
        LimbCapabilityProvider.get(target).ifPresent(data -> {
            for (LimbType type : LimbType.values()) {
                data.setState(type, LimbState.INTACT);
                // Progress is zeroed as well as the state, so a later "reverse" or "progress"
                // starts from a clean value.
                data.setRegenProgress(type, 0f);
            }
            // The recompute-then-sync order matches apply, so clients and debuffs both see the
            // fully cleared data.
            LimbGameplayHandler.refreshDebuffs(target, data);
            LimbSyncPacket.sendToTrackingPlayers(target, data);
            if (target instanceof ServerPlayer sp) LimbSyncPacket.sendToPlayer(sp, target, data);
        });
        // The confirmation is sent even when the entity has no limb data and nothing was changed.
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "All limbs restored for " + target.m_7755_().getString() + "."), false);
        return 1;
    }
}

/*
 * Registers a weaponimbue command whose selected branch asks WeaponTechniqueImbueService to imbue
 * each chosen player's held weapon. Without a targets argument the executing player alone is
 * wrapped in a List; with one, the selected players are used. Both paths share imbueSelected,
 * which counts successes and failures, reports them in separate messages and returns the success
 * count.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponImbueCommand
{
    private WeaponImbueCommand()
    {
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event)
    {
        register(event.getDispatcher());
    }

    private static void register(final CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // The requires predicate with 2 is on the root, so it covers both the bare selected form
        // and the targets form.
        dispatcher.register(Commands.m_82127_("weaponimbue")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("selected")
                        .executes(context -> imbueSelected(context.getSource(), List.of(context.getSource().m_81375_())))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> imbueSelected(context.getSource(), EntityArgument.m_91477_(context, "targets")))))
        );
    }

    /**
     * Tallies the boolean the service returns for each player. Example: three targets with results
     * true, false, true give changed 2 and failed 1; both messages are sent and the result is 2.
     * If every call fails, only the error message goes out and the result is 0.
     */
    private static int imbueSelected(final CommandSourceStack source, final Collection<ServerPlayer> targets)
    {
        int changed = 0;
        int failed = 0;

        for (final ServerPlayer player : targets)
        {
            if (WeaponTechniqueImbueService.adminImbueHeldWeaponWithSelectedMove(player))
            {
                changed++;
            }
            else
            {
                failed++;
            }
        }

        if (changed > 0)
        {
            // A final copy is needed because the lambda can't capture changed, which the loop
            // increments.
            final int changedCount = changed;
            source.m_288197_(
                    () -> Component.m_237113_("Imbued held weapon with each player's selected move for " + changedCount + " player(s)."),
                    true
            );
        }

        if (failed > 0)
        {
            // Sent separately from the success line, so a mixed run shows both a success count and
            // a failure count.
            source.m_81352_(Component.m_237113_(
                    "Failed for " + failed + " player(s). They need a valid eligible held weapon and a valid selected native move."
            ));
        }

        return changed;
    }
}

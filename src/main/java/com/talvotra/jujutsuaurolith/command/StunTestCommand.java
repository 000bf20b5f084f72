/*
 * Registers a /stuntest command that player sources can run. It hurts the player with the
 * jujutsucraft:damage_curse damage type, then reports whether the STUN effect is on them. The
 * damage is 1000 by default or the argument given. Green means STUN is absent right after the hurt
 * call, and red means it is present. The check runs in the same call as the damage, so it only
 * sees effects applied synchronously during that hurt.
 */
package com.talvotra.jujutsuaurolith.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks whether damage leaves the player stunned.
 *
 * /stuntest          → deals 1000 damage of type jujutsucraft:damage_curse
 * /stuntest &lt;damage&gt; → deals exactly &lt;damage&gt; of that type
 *
 * Afterwards reports whether STUN is present on the player.
 *   GREEN — no STUN
 *   RED   — STUN present
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StunTestCommand {

    private StunTestCommand() {
    }

    /**
     * Each command registration event rebuilds the command on the dispatcher the event provides.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requirement admits only sources whose entity is a ServerPlayer, which lets both
        // executors fetch the player without a failure path. The damage argument is limited to 1
        // through 100000.
        dispatcher.register(Commands.m_82127_("stuntest")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> testStun(ctx.getSource().m_81375_(), 1000.0))
                .then(Commands.m_82129_("damage", DoubleArgumentType.doubleArg(1.0, 100_000.0))
                        .executes(ctx -> testStun(
                                ctx.getSource().m_81375_(),
                                DoubleArgumentType.getDouble(ctx, "damage")))));
    }

    private static int testStun(ServerPlayer player, double damageToDeal) {
        // The damage type is looked up by key in the server's damage-type registry, and the player
        // is passed as the source entity, so the player counts as damaging themselves.
        DamageSource applyCause = new DamageSource(
                player.m_20194_().m_206579_().m_175515_(Registries.f_268580_)
                        .m_246971_(ResourceKey.m_135785_(
                                Registries.f_268580_,
                                new ResourceLocation("jujutsucraft:damage_curse"))),
                player);
        player.m_6469_(applyCause, (float) damageToDeal);

        // If the hit was cancelled or absorbed and no stun was ever applied, the green message
        // still appears, because only the effect's presence is tested.
        boolean stunPresent = player.m_21023_(JujutsucraftModMobEffects.STUN.get());
        if (stunPresent) {
            player.m_240418_(Component.m_237113_("§cSTUN PRESENT — mixin failed to block damage stun!"), true);
        } else {
            player.m_240418_(Component.m_237113_("§aSTUN blocked ✓ — mixin is working"), true);
        }
        // The command always reports a success count of 1, whichever message was sent.
        return 1;
    }
}

/*
 * Registers the /domainbreaktest command tree for exercising domain barriers in a running world.
 * Each subcommand resolves the calling player and picks a block, either from an explicit position
 * or from a ray cast along the player's view. It then hands that block to DomainBarrierUtil or
 * DomainClashService, which do the damage, hole opening, shell raising, spawning or reporting. The
 * handlers turn those results into chat feedback: a failure message and 0 when the helper refuses,
 * otherwise a success message and a positive result.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainBarrierTestCommand {
    /**
     * Hit count used by the hole and realhole subcommands when no hits argument is given; the
     * plain hit and realhit forms default to 1 instead.
     */
    private static final int DEFAULT_HOLE_HITS = 64;

    private DomainBarrierTestCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the whole tree under one root, so the requires check with argument 2 applies to
        // every subcommand. Each optional argument adds a second executes branch, so bare forms
        // fall back to defaults: hit and realhit use 1, hole and realhole use 64, raise and
        // summonmob use 200 HP, and bare mimicclash behaves like on. Brigadier bounds the integer
        // arguments, hits to 1..256 and hp to 1..100000, so handlers never get zero or negative
        // counts from the tree; for example /domainbreaktest pos 10 64 -3 5 reaches hitPos with
        // hits 5.
        dispatcher.register(Commands.m_82127_("domainbreaktest")
                .requires(source -> source.m_6761_(2))
                .executes(context -> hitLooked(context.getSource(), 1))
                .then(Commands.m_82127_("hit")
                        .executes(context -> hitLooked(context.getSource(), 1))
                        .then(Commands.m_82129_("hits", IntegerArgumentType.integer(1, 256))
                                .executes(context -> hitLooked(context.getSource(), IntegerArgumentType.getInteger(context, "hits")))))
                .then(Commands.m_82127_("hole")
                        .executes(context -> hitLooked(context.getSource(), DEFAULT_HOLE_HITS))
                        .then(Commands.m_82129_("hits", IntegerArgumentType.integer(1, 256))
                                .executes(context -> hitLooked(context.getSource(), IntegerArgumentType.getInteger(context, "hits")))))
                .then(Commands.m_82127_("realhit")
                        .executes(context -> realHitLooked(context.getSource(), 1))
                        .then(Commands.m_82129_("hits", IntegerArgumentType.integer(1, 256))
                                .executes(context -> realHitLooked(context.getSource(), IntegerArgumentType.getInteger(context, "hits")))))
                .then(Commands.m_82127_("realhole")
                        .executes(context -> realHitLooked(context.getSource(), DEFAULT_HOLE_HITS))
                        .then(Commands.m_82129_("hits", IntegerArgumentType.integer(1, 256))
                                .executes(context -> realHitLooked(context.getSource(), IntegerArgumentType.getInteger(context, "hits")))))
                .then(Commands.m_82127_("mimicclash")
                        .executes(context -> setMimicClash(context.getSource(), true))
                        .then(Commands.m_82127_("on")
                                .executes(context -> setMimicClash(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setMimicClash(context.getSource(), false))))
                .then(Commands.m_82127_("inspect")
                        .executes(context -> inspectLooked(context.getSource()))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> inspectPos(context.getSource(), BlockPosArgument.m_118242_(context, "pos")))))
                .then(Commands.m_82127_("pos")
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> hitPos(context.getSource(), BlockPosArgument.m_118242_(context, "pos"), 1))
                                .then(Commands.m_82129_("hits", IntegerArgumentType.integer(1, 256))
                                        .executes(context -> hitPos(context.getSource(), BlockPosArgument.m_118242_(context, "pos"), IntegerArgumentType.getInteger(context, "hits"))))))
                .then(Commands.m_82127_("raise")
                        .executes(context -> raiseLooked(context.getSource()))
                        .then(Commands.m_82129_("hp", IntegerArgumentType.integer(1, 100000))
                                .executes(context -> raiseLooked(context.getSource(), IntegerArgumentType.getInteger(context, "hp"))))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> raisePos(context.getSource(), BlockPosArgument.m_118242_(context, "pos")))
                                .then(Commands.m_82129_("hp", IntegerArgumentType.integer(1, 100000))
                                        .executes(context -> raisePos(
                                                context.getSource(),
                                                BlockPosArgument.m_118242_(context, "pos"),
                                                IntegerArgumentType.getInteger(context, "hp"))))))
                .then(Commands.m_82127_("summonmob")
                        .executes(context -> summonMobLooked(context.getSource(), 200))
                        .then(Commands.m_82129_("hp", IntegerArgumentType.integer(1, 100000))
                                .executes(context -> summonMobLooked(context.getSource(), IntegerArgumentType.getInteger(context, "hp"))))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> summonMobPos(context.getSource(), BlockPosArgument.m_118242_(context, "pos"), 200))
                                .then(Commands.m_82129_("hp", IntegerArgumentType.integer(1, 100000))
                                        .executes(context -> summonMobPos(
                                                context.getSource(),
                                                BlockPosArgument.m_118242_(context, "pos"),
                                                IntegerArgumentType.getInteger(context, "hp"))))))
                .then(Commands.m_82127_("yorozu")
                        .executes(context -> summonYorozuLooked(context.getSource()))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> summonYorozuPos(context.getSource(), BlockPosArgument.m_118242_(context, "pos")))))
                .then(Commands.m_82127_("rightclick")
                        .executes(context -> rightClickLooked(context.getSource()))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> rightClickPos(context.getSource(), BlockPosArgument.m_118242_(context, "pos"))))));
    }

    /**
     * The target comes from resolveLookTarget, which may return an empty block when nothing is
     * within reach; applyTestHits then rejects it as not a barrier. The declared exception can
     * only come from the player lookup, since no other call here declares one.
     */
    private static int hitLooked(CommandSourceStack source, int hits) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return applyTestHits(source, player, resolveLookTarget(player), hits);
    }

    /**
     * Takes the position argument as given; all validation happens in applyTestHits.
     */
    private static int hitPos(CommandSourceStack source, BlockPos pos, int hits) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return applyTestHits(source, player, pos, hits);
    }

    /**
     * Without an hp argument the shell gets a simulated HP of 200.0, the same default raisePos
     * uses.
     */
    private static int raiseLooked(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return raiseAt(source, player, resolveLookTarget(player), 200.0D);
    }

    /**
     * The int hp widens to double for raiseAt, which casts it back for the message, so the
     * reported value matches the argument.
     */
    private static int raiseLooked(CommandSourceStack source, int hp) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return raiseAt(source, player, resolveLookTarget(player), hp);
    }

    private static int raisePos(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return raiseAt(source, player, pos, 200.0D);
    }

    private static int raisePos(CommandSourceStack source, BlockPos pos, int hp) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return raiseAt(source, player, pos, hp);
    }

    /**
     * Looked-at form of realhit and realhole; the hit count arrives already bounded to 1..256 or
     * set to its default.
     */
    private static int realHitLooked(CommandSourceStack source, int hits) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return applyRealHits(source, player, resolveLookTarget(player), hits);
    }

    /**
     * The tree either passes 200 or a parsed value between 1 and 100000, so hp is always in that
     * range here.
     */
    private static int summonMobLooked(CommandSourceStack source, int hp) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return summonMobAt(source, player, resolveLookTarget(player), hp);
    }

    private static int summonMobPos(CommandSourceStack source, BlockPos pos, int hp) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return summonMobAt(source, player, pos, hp);
    }

    private static int summonYorozuLooked(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return summonYorozuAt(source, player, resolveLookTarget(player));
    }

    private static int summonYorozuPos(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return summonYorozuAt(source, player, pos);
    }

    /**
     * inspect reports on whatever block is targeted, barrier or not, because inspectAt has no
     * barrier check of its own.
     */
    private static int inspectLooked(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return inspectAt(source, player, resolveLookTarget(player));
    }

    private static int inspectPos(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return inspectAt(source, player, pos);
    }

    /**
     * Requires an active domain effect first, so the flag can only be set or cleared while a
     * domain is running; without one the command returns 0 and nothing changes.
     */
    private static int setMimicClash(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!DomainClashService.hasActiveDomainEffect(player)) {
            source.m_81352_(Component.m_237113_("You do not currently have an active domain to mark as a clash test."));
            return 0;
        }

        DomainClashService.setForcedTestClash(player, enabled);
        // The message is chosen by the same enabled value passed to setForcedTestClash, so on and
        // off each report their own outcome.
        source.m_288197_(() -> Component.m_237113_(enabled
                ? "Your current domain now mimics a clash state for inside barrier-damage testing."
                : "Forced clash test mode is now off for your current domain."), true);
        return 1;
    }

    /**
     * Order matters: the barrier check runs before testDomainBlockBreaks, so a non-barrier block
     * is never passed to it. A zero or negative count from the helper means it refused the hit for
     * this side or player.
     */
    private static int applyTestHits(CommandSourceStack source, ServerPlayer player, BlockPos pos, int hits) {
        if (!DomainBarrierUtil.isBarrier(player.m_9236_(), pos)) {
            source.m_81352_(Component.m_237113_("That block is not a domain barrier."));
            return 0;
        }

        int appliedHits = DomainBarrierUtil.testDomainBlockBreaks(player, pos, hits);
        if (appliedHits <= 0) {
            source.m_81352_(Component.m_237113_("That barrier could not be damaged from this side or by this player."));
            return 0;
        }

        // Reads the block at pos after the hits, so the message shows the state the hits left
        // behind; a null registry key prints as unknown.
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(player.m_9236_().m_8055_(pos).m_60734_());
        String blockName = blockId == null ? "unknown" : blockId.toString();
        source.m_288197_(() -> Component.m_237113_("Applied " + appliedHits + " test hit(s) at "
                + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                + ". Current block: " + blockName), true);
        // The command result is the helper's applied count, not the requested number of hits.
        return appliedHits;
    }

    /**
     * Mirrors applyTestHits but goes through testRealDomainBlockBreaks, so a refusal here means
     * the rules in that helper denied the hit from this context.
     */
    private static int applyRealHits(CommandSourceStack source, ServerPlayer player, BlockPos pos, int hits) {
        if (!DomainBarrierUtil.isBarrier(player.m_9236_(), pos)) {
            source.m_81352_(Component.m_237113_("That block is not a domain barrier."));
            return 0;
        }

        int appliedHits = DomainBarrierUtil.testRealDomainBlockBreaks(player, pos, hits);
        if (appliedHits <= 0) {
            source.m_81352_(Component.m_237113_("No real gameplay hit was allowed at that block from this context."));
            return 0;
        }

        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(player.m_9236_().m_8055_(pos).m_60734_());
        String blockName = blockId == null ? "unknown" : blockId.toString();
        source.m_288197_(() -> Component.m_237113_("Applied " + appliedHits + " real gameplay hit(s) at "
                + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                + ". Current block: " + blockName), true);
        return appliedHits;
    }

    /**
     * Sends each report line as its own message, passing false where the other handlers pass true,
     * and always returns 1, even when the report is empty.
     */
    private static int inspectAt(CommandSourceStack source, ServerPlayer player, BlockPos pos) {
        for (Component line : DomainBarrierUtil.buildDomainBreakTestReport(player, pos)) {
            source.m_288197_(() -> line, false);
        }

        return 1;
    }

    /**
     * The number of blocks that spawnTestBarrierShell places becomes the command result, and 0 or
     * less means nothing was raised. The message casts simulatedHp to int, so 200.0 prints as 200.
     */
    private static int raiseAt(CommandSourceStack source, ServerPlayer player, BlockPos center, double simulatedHp) {
        int placedBlocks = DomainBarrierUtil.spawnTestBarrierShell(player, center, simulatedHp);
        if (placedBlocks <= 0) {
            source.m_81352_(Component.m_237113_("Could not raise a test domain shell at that position."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Raised a test domain shell at "
                + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_()
                + " with " + placedBlocks + " barrier block(s) and simulated HP " + (int) simulatedHp + "."), true);
        return placedBlocks;
    }

    /**
     * A null mob from spawnTestBarrierMob is the only failure signal; otherwise the message names
     * the mob using the value of its m_20078_ call and the command returns 1.
     */
    private static int summonMobAt(CommandSourceStack source, ServerPlayer player, BlockPos center, double simulatedHp) {
        LivingEntity mob = DomainBarrierUtil.spawnTestBarrierMob(player, center, simulatedHp);
        if (mob == null) {
            source.m_81352_(Component.m_237113_("Could not summon a test domain mob at that position."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Summoned test domain mob " + mob.m_20078_() + " at "
                + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_()
                + " with simulated HP " + (int) simulatedHp + "."), true);
        return 1;
    }

    /**
     * Follows the same null-means-failure rule as summonMobAt; keeping the native domain cast
     * active, as the success text says, is left to spawnNativeYorozuDomainMob.
     */
    private static int summonYorozuAt(CommandSourceStack source, ServerPlayer player, BlockPos center) {
        LivingEntity yorozu = DomainBarrierUtil.spawnNativeYorozuDomainMob(player, center);
        if (yorozu == null) {
            source.m_81352_(Component.m_237113_("Could not summon native Yorozu domain test mob at that position."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Summoned native Yorozu domain test mob at "
                + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_()
                + ". JJC native domain cast is now armed and will be kept active for testing."), true);
        return 1;
    }

    private static int rightClickLooked(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return rightClickAt(source, player, resolveLookTarget(player));
    }

    private static int rightClickPos(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return rightClickAt(source, player, pos);
    }

    /**
     * Checks run in a fixed order and the first failure stops the command: the target must be a
     * barrier, then the player must have an active domain effect, then the level must be a
     * ServerLevel before openBarrierHole runs.
     */
    private static int rightClickAt(CommandSourceStack source, ServerPlayer player, BlockPos pos) {
        if (!DomainBarrierUtil.isBarrier(player.m_9236_(), pos)) {
            source.m_81352_(Component.m_237113_("That block is not a domain barrier."));
            return 0;
        }

        if (!DomainClashService.hasActiveDomainEffect(player)) {
            source.m_81352_(Component.m_237113_("You need an active domain expansion effect to break barriers by right-click. Use \"/domainbreaktest mimicclash on\" to simulate."));
            return 0;
        }

        // The pattern match both tests and casts, giving openBarrierHole the ServerLevel it needs;
        // any other level type falls through to the server-only failure.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            DomainBarrierUtil.openBarrierHole(serverLevel, pos);

            // Looked up after openBarrierHole, so the message reports the block left in the hole's
            // place.
            ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(player.m_9236_().m_8055_(pos).m_60734_());
            String blockName = blockId == null ? "unknown" : blockId.toString();
            source.m_288197_(() -> Component.m_237113_("Right-click hole opened at "
                    + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                    + ". Current block: " + blockName), true);
            return 1;
        }

        source.m_81352_(Component.m_237113_("Can only execute on the server."));
        return 0;
    }

    /**
     * Casts a ray from the player's start point to that point plus the direction vector scaled by
     * 48, stopping at block outlines and ignoring fluids. If no block is hit, the block position
     * built from the end point is returned instead, so the result is never null but may be empty
     * space. For example, starting at (0, 70, 0) and facing (0, 0, 1), the fallback is 0 70 48.
     */
    private static BlockPos resolveLookTarget(ServerPlayer player) {
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(48.0D));
        BlockHitResult hitResult = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hitResult.m_6662_() != HitResult.Type.BLOCK) {
            return BlockPos.m_274446_(end);
        }

        return hitResult.m_82425_();
    }
}

/*
 * Drives managed barriers through the same actions the control panel sends, then checks the world
 * they leave behind. Each test opens a BarrierCaster, registers a barrier id and changes its
 * settings before the CREATE action. It calls buildUntilActive to get the standing caster entity,
 * then inspects blocks, stored barrier tags, chunk tickets and curse energy. Passage rules are
 * checked in two ways: through the service's pass-through check, and by calling the curtain
 * mixin's handler and a domain build's block-placing handlers reflectively, in the order the host
 * would run them. Settings are changed before CREATE, because the build reads them.
 */
package com.talvotra.jujutsuaurolith.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvotra.jujutsuaurolith.block.CurtainBarrierBlock;
import com.talvotra.jujutsuaurolith.init.AurolithBlocks;
import com.talvotra.jujutsuaurolith.mixin.CurtainBarrierManagedPassthroughMixin;
import com.talvotra.jujutsuaurolith.mixin.DomainExpansionPlaceBlockFastMixin;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The managed barrier's life, driven by the control panel's packets: build, stand, move, collapse, clean up. */
class ManagedBarrierTest {
    /**
     * Registry id of the host mod's barrier block; shell blocks are recognised by comparing each
     * block's registry key against it.
     */
    private static final ResourceLocation JUJUTSU_BARRIER = new ResourceLocation("jujutsucraft", "jujutsu_barrier");

    /**
     * Counts the positions within 32 blocks whose block's registry key equals blockId.
     */
    private static long count(BarrierCaster caster, ResourceLocation blockId) {
        return caster.blocksNear(32).stream()
                .filter(pos -> blockId.equals(ForgeRegistries.BLOCKS.getKey(caster.block(pos).m_60734_()))).count();
    }

    /**
     * Returns the first barrier block found near the caster; orElseThrow fails the test if no
     * shell was built.
     */
    private static BlockPos shellBlock(BarrierCaster caster) {
        return caster.blocksNear(32).stream()
                .filter(pos -> JUJUTSU_BARRIER.equals(ForgeRegistries.BLOCKS.getKey(caster.block(pos).m_60734_())))
                .findFirst().orElseThrow();
    }

    @Test
    void createBuildsTheShellAndChargesCurseEnergy() {
        try (BarrierCaster caster = new BarrierCaster("Builder", 200.5D, 200.5D)) {
            String id = caster.newBarrier();
            double energyBefore = caster.curseEnergy();
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);

            // Ticks until the barrier is active and returns its caster entity. Later assertions
            // read the centre and UUID from that entity.
            LivingEntity barrier = caster.buildUntilActive(id);

            assertTrue(count(caster, JUJUTSU_BARRIER) > 100, "the shell stands");
            // The stored barrier entry records that it was built and which caster entity holds it;
            // the caster's UUID must match the returned entity.
            assertTrue(caster.barrier(id).m_128471_("Initialized"));
            assertEquals(barrier.m_20149_(), caster.barrier(id).m_128461_("ActiveCasterUuid"));
            assertTrue(caster.curseEnergy() < energyBefore, "startup cost charged");
            assertTrue(BarrierControlService.isManagedTrackedBarrierBlock(caster.host.level, shellBlock(caster)));
        }
    }

    @Test
    void collapseRingTakesDownEveryBlockIncludingTheCentre() {
        try (BarrierCaster caster = new BarrierCaster("Ringer", 300.5D, 300.5D)) {
            // The ticket count is taken before anything is built, so the final assertion can
            // require that the collapse returns to exactly this number, not merely to a lower one.
            int ticketsBefore = caster.host.level.m_7726_().storedTickets("jujutsucraft_aurelionite_barrier");
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D); // normal -> empty interior
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            LivingEntity barrier = caster.buildUntilActive(id);
            BlockPos centre = BlockPos.m_274446_(BarrierControlService.getManagedBarrierCenter(barrier));
            // With an empty interior, the centre cell must still hold a block, so the ring
            // collapse is tested on that cell too.
            assertFalse(caster.block(centre).m_60795_(), "the empty barrier fills its centre cell");
            assertTrue(caster.host.level.m_7726_().storedTickets("jujutsucraft_aurelionite_barrier") > ticketsBefore,
                    "the standing barrier keeps its chunks loaded");

            caster.action(BarrierControlAction.COLLAPSE, id, "", 0.0D);
            // The collapse runs over ticks; 60 ticks are given before checking that the caster,
            // every block and the chunk tickets are gone.
            caster.tick(60);

            assertNull(caster.managedCaster(id), "the caster is gone after the collapse");
            assertEquals(List.of(), caster.blocksNear(32), "no barrier block stays behind");
            assertEquals(ticketsBefore, caster.host.level.m_7726_().storedTickets("jujutsucraft_aurelionite_barrier"),
                    "the collapse releases its chunk tickets");
        }
    }

    @Test
    void aBarrierStandingWhenItsOwnerRespawnsCanStillBeCollapsed() {
        try (BarrierCaster caster = new BarrierCaster("Reborn", 1600.5D, 1600.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            caster.buildUntilActive(id);

            // The respawn event is posted for the same player object, and the collapse issued
            // afterwards must still reach the caster built before the respawn.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(caster.player, false));
            caster.action(BarrierControlAction.COLLAPSE, id, "", 0.0D);
            caster.tick(60);

            assertNull(caster.managedCaster(id), "the collapse still finds the barrier's caster");
        }
    }

    /** Access exceptions decide who walks through the shell: mode, list kind and entries. */
    @ParameterizedTest(name = "passthrough={0} blacklist={1} self={2} players={3} -> owner {4}, stranger {5}")
    @CsvSource({
            "false, false, false, false, false, false",
            "false, false, true,  false, true,  false",
            "false, false, false, true,  true,  true",
            "true,  false, false, false, true,  true",
            "true,  true,  true,  false, false, true",
    })
    void accessExceptionsDecideWhoPassesTheShell(boolean passthrough, boolean blacklist, boolean self, boolean players,
            boolean ownerPasses, boolean strangerPasses) {
        try (BarrierCaster caster = new BarrierCaster("Keeper", 400.5D, 400.5D)) {
            String id = caster.newBarrier();
            // Each flag adds one action before CREATE. For example, the row "false, false, true,
            // false" leaves the shell blocking by default, keeps the whitelist mode and adds the
            // owner, so only the owner passes. The row "true, true, true, false" makes the shell
            // passable by default, switches to a blacklist and lists the owner, so the owner is
            // stopped and the stranger passes.
            if (passthrough) caster.action(BarrierControlAction.TOGGLE_DEFAULT_PASSTHROUGH, id, "", 0.0D);
            if (blacklist) caster.action(BarrierControlAction.TOGGLE_EXCEPTION_MODE, id, "", 0.0D);
            if (self) caster.action(BarrierControlAction.ADD_SELF_EXCEPTION, id, "", 0.0D);
            if (players) caster.action(BarrierControlAction.ADD_PLAYER_GROUP_EXCEPTION, id, "", 0.0D);
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            caster.buildUntilActive(id);
            // The stranger has a random UUID and is never added to an exception list, so only
            // default passage and list mode decide its case.
            ServerPlayer stranger = new ServerPlayer(caster.host.server, caster.host.level, new GameProfile(UUID.randomUUID(), "Stranger"));
            BlockPos shell = shellBlock(caster);

            assertEquals(ownerPasses, BarrierControlService.canEntityPassThroughManagedBarrier(caster.player, caster.host.level, shell));
            assertEquals(strangerPasses, BarrierControlService.canEntityPassThroughManagedBarrier(stranger, caster.host.level, shell));
        }
    }

    /** The curtain block's collision shape with the server mixin woven in at its head, as the host runs it. */
    private static VoxelShape collisionShape(Entity entity, BlockPos pos) throws ReflectiveOperationException {
        // The handler is looked up by exact name and parameter types; a changed signature makes
        // this throw rather than skip the check.
        Method handler = CurtainBarrierManagedPassthroughMixin.class.getDeclaredMethod("aurolith$allowCurtainBarrierPassthrough",
                BlockState.class, BlockGetter.class, BlockPos.class, CollisionContext.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // The target method's name is read from the first entry of the handler's Inject
        // annotation, so the test follows whatever block method the mixin names.
        Method target = CurtainBarrierBlock.class.getDeclaredMethod(handler.getAnnotation(Inject.class).method()[0],
                BlockState.class, BlockGetter.class, BlockPos.class, CollisionContext.class);
        BlockState state = entity.m_9236_().m_8055_(pos);
        CollisionContext context = CollisionContext.m_82750_(entity);
        // The callback is created cancellable, so the handler can cancel it and set a return
        // value, as an injection at the method head may.
        CallbackInfoReturnable<VoxelShape> info = new CallbackInfoReturnable<>(target.getName(), true);
        handler.invoke(new CurtainBarrierManagedPassthroughMixin(), state, entity.m_9236_(), pos, context, info);
        // A cancelled callback means the handler's shape replaces the block's own; otherwise the
        // block's method runs unchanged, as happens when an injection at the head does nothing.
        return info.isCancelled() ? info.getReturnValue() : (VoxelShape) target.invoke(state.m_60734_(), state, entity.m_9236_(), pos, context);
    }

    @Test
    void curtainLetsItsExceptedOwnerThroughAndStopsAStranger() throws ReflectiveOperationException {
        try (BarrierCaster caster = new BarrierCaster("Veiler", 1100.5D, 1100.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D); // normal -> empty
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D); // empty -> curtain
            caster.action(BarrierControlAction.ADD_SELF_EXCEPTION, id, "", 0.0D);
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            caster.buildUntilActive(id);
            ServerPlayer stranger = new ServerPlayer(caster.host.server, caster.host.level, new GameProfile(UUID.randomUUID(), "Stranger"));
            BlockPos curtain = caster.blocksNear(32).stream()
                    .filter(pos -> caster.block(pos).m_60713_(AurolithBlocks.CURTAIN_BARRIER.get())).findFirst().orElseThrow();

            // An empty collision shape means the owner is not blocked, while a non-empty one stops
            // the stranger.
            assertTrue(collisionShape(caster.player, curtain).m_83281_(), "the owner walks through");
            assertFalse(collisionShape(stranger, curtain).m_83281_(), "a stranger is stopped");
        }
    }

    @Test
    void nestedConstructsStayOffTheShellButFitInside() {
        try (BarrierCaster caster = new BarrierCaster("Nester", 500.5D, 500.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            LivingEntity barrier = caster.buildUntilActive(id);
            BlockPos centre = BlockPos.m_274446_(BarrierControlService.getManagedBarrierCenter(barrier));

            // One block above the centre is inside the barrier, the shell position lies on it, and
            // 40 blocks east of the centre is outside, so only the first is allowed.
            assertTrue(BarrierControlService.allowsNestedConstructPlacement(barrier, centre.m_7494_()));
            assertFalse(BarrierControlService.allowsNestedConstructPlacement(barrier, shellBlock(caster)));
            assertFalse(BarrierControlService.allowsNestedConstructPlacement(barrier, centre.m_7918_(40, 0, 0)));
        }
    }

    /** Calls a handler of the domain build's block-placing mixin as the host's build runs it; returns its callback. */
    private static CallbackInfo placeBlockHook(String handler, Object... args) throws ReflectiveOperationException {
        // Picks the first declared method with the given name and ignores parameter types, so the
        // handler names used here must not be overloaded.
        Method method = Arrays.stream(DomainExpansionPlaceBlockFastMixin.class.getDeclaredMethods())
                .filter(m -> m.getName().equals(handler)).findFirst().orElseThrow();
        method.setAccessible(true);
        CallbackInfo ci = new CallbackInfo(handler, true);
        // The callback is appended as the last argument, matching the handlers' parameter order;
        // invoking with a null receiver requires the handlers to be static.
        Object[] withCallback = Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = ci;
        method.invoke(null, withCallback);
        return ci;
    }

    @Test
    void aDomainCastInsideTheBarrierPlacesNoBlockPastIt() throws ReflectiveOperationException {
        try (BarrierCaster caster = new BarrierCaster("Enclosed", 1700.5D, 1700.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            Vec3 centre = BarrierControlService.getManagedBarrierCenter(caster.buildUntilActive(id));
            KusakabeAtsuyaEntity domainUser = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), caster.host.level);
            domainUser.m_6021_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
            caster.host.level.m_7967_(domainUser);

            // Order matters: the capture marks a domain build at the barrier's centre, the
            // placement 40 blocks east is tested while that mark holds, and the clear runs
            // afterwards.
            placeBlockHook("aurolith$captureManagedBarrierBuild", caster.host.level, centre.f_82479_, centre.f_82480_, centre.f_82481_, domainUser);
            CallbackInfo outside = placeBlockHook("aurolith$useCachedBlockStates", caster.host.level,
                    BlockPos.m_274446_(centre).m_7918_(40, 0, 0), "jujutsucraft:domain");
            placeBlockHook("aurolith$clearManagedBarrierBuild", caster.host.level, centre.f_82479_, centre.f_82480_, centre.f_82481_, domainUser);

            assertTrue(outside.isCancelled(), "the host's placement past the barrier is skipped");
        }
    }

    @Test
    void destabilizeCollapsesADomainInsideTheBarrierForCurseEnergy() {
        JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(null);
        double radiusWas = map.DomainExpansionRadius;
        // The shared domain radius is set to 2 here and restored in the finally block, even when
        // an assertion fails.
        map.DomainExpansionRadius = 2.0D;
        try (BarrierCaster caster = new BarrierCaster("Breaker", 600.5D, 600.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            LivingEntity barrier = caster.buildUntilActive(id);
            Vec3 centre = BarrierControlService.getManagedBarrierCenter(barrier);
            KusakabeAtsuyaEntity domainUser = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), caster.host.level);
            domainUser.m_6021_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
            // The domain skill value and a 1200-tick domain expansion effect set up the entity at
            // the barrier centre; the assertions check that the effect is removed and the defeat
            // flag is set.
            domainUser.getPersistentData().m_128347_("skill_domain", 5.0D);
            domainUser.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0));
            caster.host.level.m_7967_(domainUser);
            double energyBefore = caster.curseEnergy();

            caster.action(BarrierControlAction.DESTABILIZE, id, "", 0.0D);

            assertFalse(domainUser.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()), "the domain inside fell");
            assertTrue(domainUser.getPersistentData().m_128471_("DomainDefeated"));
            assertTrue(caster.curseEnergy() < energyBefore, "destabilizing costs curse energy");
        } finally {
            map.DomainExpansionRadius = radiusWas;
        }
    }

    @Test
    void teleportTargetSetsTheAnchorOfAnUnbuiltBarrierAndRefusesTargetsOutsideTheWorld() {
        try (BarrierCaster caster = new BarrierCaster("Mover", 700.5D, 700.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D); // only empty barriers move

            // Before CREATE, a teleport target only moves the stored anchor, so AnchorX becomes
            // 710 without any build. The assertion message shows the caster's messages if this
            // fails.
            AurolithNetwork.sendBarrierControlTeleportTarget(id, 710.0D, 5.0D, 700.0D);
            assertEquals(710.0D, caster.barrier(id).m_128459_("AnchorX"), caster.messages.toString());

            // At x = 4.0E7 the target lies past the world border. The request is refused, AnchorX
            // stays at 710, and the refusal message is sent to the player.
            AurolithNetwork.sendBarrierControlTeleportTarget(id, 4.0E7D, 5.0D, 700.0D);
            assertEquals(710.0D, caster.barrier(id).m_128459_("AnchorX"), "a target past the world border is refused");
            assertTrue(caster.messages.contains("Barrier teleport target is outside the world border."), caster.messages.toString());
        }
    }

    @Test
    void activeEmptyBarrierTeleportsItsShellToTheTarget() {
        try (BarrierCaster caster = new BarrierCaster("Jumper", 800.5D, 800.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D);
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            LivingEntity barrier = caster.buildUntilActive(id);
            Vec3 from = BarrierControlService.getManagedBarrierCenter(barrier);

            // The target is the current centre shifted 20 blocks along x. The assertions expect
            // the centre to move by exactly 20, the old centre cell to be air and the shifted cell
            // to hold a block.
            AurolithNetwork.sendBarrierControlTeleportTarget(id, from.f_82479_ + 20.0D, from.f_82480_, from.f_82481_);

            assertEquals(from.f_82479_ + 20.0D, BarrierControlService.getManagedBarrierCenter(barrier).f_82479_);
            assertTrue(caster.block(BlockPos.m_274446_(from)).m_60795_(), "the old spot is cleared");
            assertFalse(caster.block(BlockPos.m_274446_(from.m_82520_(20.0D, 0.0D, 0.0D))).m_60795_(), "the shell stands at the target");
        }
    }

    @Test
    void hotkeyBoundBarrierChargesWhileHeldAndStands() {
        try (BarrierCaster caster = new BarrierCaster("Hotkey", 900.5D, 900.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_HOTKEY_BIND, id, "", 0.0D);
            // Binding stores the barrier id in the player's persistent data, under HotkeyBarrierId
            // in KronosBarrierControl.
            assertEquals(id, caster.player.getPersistentData().m_128469_("KronosBarrierControl").m_128461_("HotkeyBarrierId"));

            // The same key helper as the generic barrier test; with an id bound, the press must
            // create this managed barrier and mark its charge as held.
            GenericBarrierTest.barrierKey(true);
            LivingEntity barrier = caster.managedCaster(id);
            assertNotNull(barrier, "the press creates the bound barrier");
            assertEquals(1, BarrierCaster.phase(barrier), "charging");
            assertTrue(barrier.getPersistentData().m_128471_("jujutsucraft_aurelionite:managed_barrier_charge_held"));

            caster.buildUntilActive(id);
            // The key is released only after the build finishes, so the charge stays held
            // throughout.
            GenericBarrierTest.barrierKey(false);
        }
    }

    @Test
    void nonFiniteAmountDropsTheRequest() {
        try (BarrierCaster caster = new BarrierCaster("Numbers", 1000.5D, 1000.5D)) {
            String id = caster.newBarrier();
            // A stored value of 5 survives NaN and positive infinity unchanged, so non-finite
            // amounts are dropped whole. A later request of 100 is stored as 8, so finite values
            // are clamped.
            caster.action(BarrierControlAction.ADJUST_HARDNESS_TOTAL, id, "", 5.0D);
            caster.action(BarrierControlAction.ADJUST_HARDNESS_TOTAL, id, "", Double.NaN);
            caster.action(BarrierControlAction.ADJUST_HARDNESS_TOTAL, id, "", Double.POSITIVE_INFINITY);
            assertEquals(5.0D, caster.barrier(id).m_128459_("HardnessTotal"));
            caster.action(BarrierControlAction.ADJUST_HARDNESS_TOTAL, id, "", 100.0D);
            assertEquals(8.0D, caster.barrier(id).m_128459_("HardnessTotal"), "finite values are clamped");
        }
    }

    @Test
    void interiorBlueprintFromBuildModeIsStoredAndBuiltInsideTheBarrier() {
        try (BarrierCaster caster = new BarrierCaster("Architect", 1500.5D, 1500.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D);
            // A teleport target before CREATE only anchors the barrier, here at (1501, 1, 1501).
            AurolithNetwork.sendBarrierControlTeleportTarget(id, 1501.0D, 1.0D, 1501.0D); // anchors it, unbuilt

            // Both entries use offset (0, 2, 0). The duplicate makes the whole payload rejected,
            // so no entry is stored, not even the first.
            AurolithNetwork.sendBarrierControlApplyInterior(id, List.of(
                    new BarrierInteriorBlockData(0, 2, 0, "jujutsucraft:domain"),
                    new BarrierInteriorBlockData(0, 2, 0, "jujutsucraft:domain")));
            assertEquals(0, caster.barrier(id).m_128437_("InteriorBlocks", 10).size(), "a duplicate offset voids the payload");
            AurolithNetwork.sendBarrierControlApplyInterior(id, List.of(new BarrierInteriorBlockData(0, 2, 0, "jujutsucraft:domain")));
            assertEquals(1, caster.barrier(id).m_128437_("InteriorBlocks", 10).size());

            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            caster.buildUntilActive(id);

            // The single entry's offset (0, 2, 0), added to the anchor (1501, 1, 1501), puts the
            // block at (1501, 3, 1501).
            assertEquals("Block{jujutsucraft:domain}", caster.block(new BlockPos(1501, 3, 1501)).toString());
        }
    }
}

/*
 * Exercises domain behaviour by posting Forge events directly (living tick, damage, hurt, player
 * tick, server tick, client tick, chunk load) instead of running the game loop. Mobs and players
 * are spawned far apart, around 2000 to 3200, so the tests' domains and blocks do not overlap. The
 * instance fields hold the map's original DomainExpansionRadius and every spawned entity. The
 * @AfterEach method restores the radius, removes the entities and resets the packet sender to the
 * host player. Block changes are undone in each test's own finally. expand writes the domain id
 * and centre into persistent data before adding the Domain Expansion effect, so the centre is
 * wherever the entity stood at that moment.
 */
package com.talvotra.jujutsuaurolith.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvotra.jujutsuaurolith.client.DomainHotkeyMappings;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Domains in play: clash, mob reaction, stability, damage boost, technique change, hotkey and the clean-up after them. */
class DomainJobsTest {
    private final ExampleHost host = ExampleHost.get();
    private final JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(host.level);
    /**
     * Read when the test instance is built, before any test changes the radius, so restore() puts
     * back the host's value.
     */
    private final double radiusWas = map.DomainExpansionRadius;
    /**
     * Filled by mob() and player(); restore() removes everything in it after each test.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void restore() {
        map.DomainExpansionRadius = radiusWas;
        for (Entity entity : spawned) {
            if (entity instanceof ServerPlayer player) {
                // Players are removed through the server's player list; other entities are
                // discarded with m_146870_.
                host.server.m_6846_().m_11286_(player);
            } else {
                entity.m_146870_();
            }
        }
        // Reset because some tests make another player the loopback sender of server-bound
        // packets.
        SimpleChannel.setLoopbackSender(host.player);
    }

    private KusakabeAtsuyaEntity mob(double x, double z) {
        KusakabeAtsuyaEntity mob = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), host.level);
        mob.m_6021_(x, 1.0D, z);
        host.level.m_7967_(mob);
        spawned.add(mob);
        return mob;
    }

    private ServerPlayer player(String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), name));
        player.m_6021_(x, 1.0D, z);
        // Adding the player to the server's player list is what lets the test's player tick and
        // hotkey packets reach it.
        host.server.m_6846_().m_11261_(null, player);
        spawned.add(player);
        return player;
    }

    /** Gives the entity a domain of the given id centred where it stands; amplifier 1 opens it. */
    private static <T extends LivingEntity> T expand(T caster, double domainId, int amplifier) {
        // The centre is taken from the current position, so an entity moved after expand keeps its
        // old centre unless x, y and z_pos_doma are rewritten.
        caster.getPersistentData().m_128347_("skill_domain", domainId);
        caster.getPersistentData().m_128347_("x_pos_doma", caster.m_20185_());
        caster.getPersistentData().m_128347_("y_pos_doma", caster.m_20186_());
        caster.getPersistentData().m_128347_("z_pos_doma", caster.m_20189_());
        // 1200 ticks outlasts every test; amplifier 0 gives a closed domain, 1 an open one.
        caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, amplifier));
        return caster;
    }

    private static boolean hasDomain(LivingEntity entity) {
        return entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
    }

    private void livingTick(LivingEntity... entities) {
        for (LivingEntity entity : entities) {
            // Only the LivingTickEvent is posted; the entity's own tick does not run, so effects
            // do not count down here.
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(entity));
        }
    }

    private void serverTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Game time is advanced before the START and END events, so time-based checks in the
            // handlers see the new tick.
            host.level.m_7951_(host.level.m_46467_() + 1);
            for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(() -> true, phase, host.server));
            }
        }
    }

    @Test
    void openDomainOverwhelmsAClosedOneAndTeachesTheAntiOpenTechnique() {
        // With radius 4 the two casters, 6 blocks apart, are within the 8-block clash range.
        map.DomainExpansionRadius = 4.0D;
        ServerPlayer closed = expand(player("Closed", 2000.5D, 2000.5D), 5.0D, 0);
        KusakabeAtsuyaEntity open = expand(mob(2006.5D, 2000.5D), 6.0D, 1);
        List<String> shown = new ArrayList<>();
        // The player's messages are captured so the defeat notice can be checked.
        closed.messages = message -> shown.add(message.getString());
        assertTrue(DomainClashService.areDomainsClashing(open, closed));

        livingTick(closed, open);

        assertFalse(hasDomain(closed), "the closed domain collapsed");
        assertTrue(closed.getPersistentData().m_128471_("DomainDefeated"));
        assertTrue(hasDomain(open), "the open domain stands");
        assertTrue(DomainClashService.knowsAntiOpenBarrierDomain(closed), "the loser learned the anti-open technique");
        assertTrue(shown.contains("Your domain was overwhelmed by an open-barrier domain!"), shown.toString());

        // The loser is given its domain again; now that it knows the anti-open technique, another
        // tick leaves it standing.
        expand(closed, 5.0D, 0);
        livingTick(closed, open);
        assertTrue(hasDomain(closed), "once learned, the open domain no longer wins outright");
    }

    /** Two closed domains of radius 4 clash while their centres are within 8 blocks, unless allied. */
    @ParameterizedTest(name = "distance {0}, friend_num {1}/{2} -> clash {3}")
    @CsvSource({
            "6,  0, 0, true",
            "8,  0, 0, true",
            "12, 0, 0, false",
            "6,  3, 3, false",
            "6,  3, 4, true",
    })
    void closedDomainsClashByDistanceUnlessAllied(double distance, double friendA, double friendB, boolean clash) {
        // Traces: at 6 and at exactly 8 (twice the radius) the domains clash, at 12 they do not;
        // friend_num 3 and 3 count as allies, while 3 and 4 do not; 0 and 0 is not treated as
        // allied.
        map.DomainExpansionRadius = 4.0D;
        KusakabeAtsuyaEntity first = expand(mob(2100.5D, 2100.5D), 5.0D, 0);
        KusakabeAtsuyaEntity second = expand(mob(2100.5D + distance, 2100.5D), 6.0D, 0);
        first.getPersistentData().m_128347_("friend_num", friendA);
        second.getPersistentData().m_128347_("friend_num", friendB);
        livingTick(first, second);

        assertEquals(clash, DomainClashService.areDomainsClashing(first, second));
        // Besides the pairwise check, the living tick must also have marked the first caster as in
        // an active clash.
        assertEquals(clash, DomainClashService.isInActiveClash(first));
    }

    @Test
    void mobsInsideAHostileDomainTurnOnItsCaster() {
        map.DomainExpansionRadius = 6.0D;
        KusakabeAtsuyaEntity caster = expand(mob(2200.5D, 2200.5D), 5.0D, 0);
        // The bystander stands 3 blocks from the caster, inside radius 6; faraway is 30 blocks
        // out.
        KusakabeAtsuyaEntity bystander = mob(2203.5D, 2200.5D);
        KusakabeAtsuyaEntity faraway = mob(2230.5D, 2200.5D);
        host.level.m_7951_(host.level.m_46467_() + 20);

        livingTick(caster, bystander, faraway);

        assertSame(caster, bystander.m_5448_());
        // cnt_target 200 is written alongside the new target.
        assertEquals(200.0D, bystander.getPersistentData().m_128459_("cnt_target"));
        assertEquals(null, faraway.m_5448_(), "outside the domain nothing changes");
    }

    @Test
    void hitsDrainDomainStabilityUntilTheDomainBreaks() {
        map.DomainExpansionRadius = 4.0D;
        KusakabeAtsuyaEntity caster = expand(mob(2300.5D, 2300.5D), 5.0D, 0);
        KusakabeAtsuyaEntity attacker = mob(2340.5D, 2300.5D);
        // A damage source with no direct entity and the attacker as cause.
        DamageSource hit = new DamageSource(null, attacker);

        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(caster, hit, 30.0F));
        assertTrue(hasDomain(caster), "the first hit only opens the pool and its 40-tick grace");
        // 41 ticks carries the clock past the 40-tick grace, so the following hits drain the pool.
        host.level.m_7951_(host.level.m_46467_() + 41);
        for (int i = 0; i < 4; i++) {
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(caster, hit, 30.0F));
        }
        // Each 30-damage hit is capped at 24: four hits drain 96 and leave some pool, the fifth
        // reaches 120 and empties it.
        assertTrue(hasDomain(caster), "four capped hits of 24 leave some of the pool");
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(caster, hit, 30.0F));

        assertFalse(hasDomain(caster), "the emptied pool breaks the domain");
    }

    /** Attackers under a domain hit 1.2x harder, under a simple domain 1.1x; others unchanged. */
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({
            "jujutsucraft:domain_expansion, 12.0",
            "jujutsucraft:simple_domain,    11.0",
            "'',                            10.0",
    })
    void domainsAmplifyTheirCastersTechniqueDamage(String effectId, float expected) {
        // A base of 10 damage gives 12 under Domain Expansion (×1.2), 11 under Simple Domain
        // (×1.1) and 10 with no effect.
        KusakabeAtsuyaEntity attacker = mob(2400.5D, 2400.5D);
        KusakabeAtsuyaEntity victim = mob(2402.5D, 2400.5D);
        if (!effectId.isEmpty()) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effectId));
            attacker.m_7292_(new MobEffectInstance(effect, 200, 0));
        }
        LivingHurtEvent event = new LivingHurtEvent(victim, new DamageSource(null, attacker), 10.0F);

        MinecraftForge.EVENT_BUS.post(event);

        assertEquals(expected, event.getAmount(), 1.0E-4F);
    }

    @Test
    void changingTechniqueWhileTheDomainStandsCollapsesIt() {
        ServerPlayer caster = player("Switcher", 2500.5D, 2500.5D);
        JujutsucraftModVariables.PlayerVariables vars = caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // PlayerCurseTechnique 5 matches the domain id 5 given by expand below, so the first END
        // tick keeps the domain.
        vars.PlayerCurseTechnique = 5.0D;
        expand(caster, 5.0D, 0);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, caster));
        assertTrue(hasDomain(caster), "same technique: the domain stays");

        // Switching to technique 6 while domain 5 stands makes the next player tick collapse it
        // and set DomainDefeated.
        vars.PlayerCurseTechnique = 6.0D;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, caster));

        assertFalse(hasDomain(caster));
        assertTrue(caster.getPersistentData().m_128471_("DomainDefeated"));
    }

    @Test
    void domainHotkeyIsRefusedWhileTheDomainCannotStart() {
        ServerPlayer caster = player("Hotkey", 2600.5D, 2600.5D);
        JujutsucraftModVariables.PlayerVariables vars = caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        vars.PlayerCurseTechnique = 5.0D;
        vars.PlayerSelectCurseTechnique = 3.0D;
        // Unstable is what keeps the domain from starting here.
        caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 100, 0));
        List<String> shown = new ArrayList<>();
        caster.messages = message -> shown.add(message.getString());
        // The caster becomes the loopback sender, so the hotkey's server-bound packet is handled
        // for it rather than for the host player.
        SimpleChannel.setLoopbackSender(caster);

        // Pressed on one client tick and released on the next, as a real key press would be.
        DomainHotkeyMappings.DOMAIN_HOTKEY.m_7249_(true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        DomainHotkeyMappings.DOMAIN_HOTKEY.m_7249_(false);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

        // Exactly one message, the dont_use key, and nothing else is shown.
        assertEquals(List.of("jujutsu.message.dont_use"), shown);
        assertEquals(3.0D, vars.PlayerSelectCurseTechnique, "the selection is left alone");
    }

    @Test
    void defeatedDomainWithNothingLeftStandingIsCollapsedAfterFortyTicks() {
        map.DomainExpansionRadius = 4.0D;
        KusakabeAtsuyaEntity caster = expand(mob(2700.5D, 2700.5D), 5.0D, 0);
        // A defeated domain with no opponent near: 39 living ticks keep it, and the 40th collapses
        // it.
        caster.getPersistentData().m_128379_("DomainDefeated", true);

        for (int i = 0; i < 39; i++) {
            livingTick(caster);
        }
        assertTrue(hasDomain(caster));
        livingTick(caster);

        assertFalse(hasDomain(caster), "the stale domain is collapsed on the 40th tick");
    }

    @Test
    void domainCollapseRestoresTheTerrainUnderItsTrackedBarrierBlocks() {
        BlockPos pos = new BlockPos(2800, 3, 2800);
        host.level.m_7731_(pos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsucraft", "jujutsu_barrier")).m_49966_(), 3);
        UUID goneCaster = UUID.randomUUID();
        // The caster UUID belongs to no entity, so the barrier block counts as left behind by a
        // gone caster.
        host.level.m_7702_(pos).getPersistentData().m_128359_("caster", goneCaster.toString());
        // old_block names what the cleanup puts back.
        host.level.m_7702_(pos).getPersistentData().m_128359_("old_block", "jujutsucraft:domain");
        ListTag tracked = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("x", pos.m_123341_());
        entry.m_128405_("y", pos.m_123342_());
        entry.m_128405_("z", pos.m_123343_());
        tracked.add(entry);
        try {
            // Radius 1 around the block's centre covers only this one tracked block.
            DomainRuntimeService.enqueueDomainCollapseCleanup(host.level, goneCaster, Vec3.m_82512_(pos), 1.0D, tracked);
            serverTicks(5);
            // Still a barrier after 5 ticks and restored after 15, so the collapse delay falls
            // between 6 and 15 server ticks.
            assertEquals("Block{jujutsucraft:jujutsu_barrier}", host.level.m_8055_(pos).toString(), "not before the collapse delay");
            serverTicks(10);

            assertEquals("Block{jujutsucraft:domain}", host.level.m_8055_(pos).toString());
        } finally {
            // Reset to air whatever the outcome, so the test leaves no block behind.
            host.level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void trackedCleanupReachesTheEntriesBehindABatchKeptForALiveOwner() {
        // A live mob with a domain owns the first 256 blocks, so cleanup has to keep them.
        LivingEntity owner = expand(mob(3200.5D, 3200.5D), 1.0D, 0);
        List<BlockPos> placed = new ArrayList<>();
        ListTag tracked = new ListTag();
        // 257 blocks, 16 per row stacked upward from y 3; entry 256 sits alone at x 3200, y 19.
        for (int i = 0; i <= 256; i++) {
            BlockPos pos = new BlockPos(3200 + i % 16, 3 + i / 16, 3200);
            host.level.m_7731_(pos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsucraft", "jujutsu_barrier")).m_49966_(), 3);
            // The first full batch belongs to the live owner; only the last block's caster is gone.
            host.level.m_7702_(pos).getPersistentData().m_128359_("caster", i < 256 ? owner.m_20149_() : UUID.randomUUID().toString());
            host.level.m_7702_(pos).getPersistentData().m_128359_("old_block", "jujutsucraft:domain");
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("x", pos.m_123341_());
            entry.m_128405_("y", pos.m_123342_());
            entry.m_128405_("z", pos.m_123343_());
            tracked.add(entry);
            placed.add(pos);
        }
        try {
            BarrierArtifactCleanupService.queueTrackedCleanupNow(host.level, tracked);
            // Within 3 server ticks the cleanup must skip past the kept batch and restore the last
            // entry.
            serverTicks(3);

            assertEquals("Block{jujutsucraft:domain}", host.level.m_8055_(placed.get(256)).toString());
        } finally {
            // The owner is discarded and one server tick runs before the blocks are cleared, so
            // queued work finishes before the test ends.
            owner.m_146870_();
            serverTicks(1);
            placed.forEach(pos -> host.level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3));
        }
    }

    @Test
    void chunkLoadRestoresTheOldBlockUnderAnOrphanedBarrierBlock() {
        BlockPos pos = new BlockPos(3000, 3, 3000);
        host.level.m_7731_(pos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsucraft", "jujutsu_barrier")).m_49966_(), 3);
        host.level.m_7702_(pos).getPersistentData().m_128359_("caster", UUID.randomUUID().toString());
        host.level.m_7702_(pos).getPersistentData().m_128359_("old_block", "jujutsucraft:domain");
        try {
            // Posting the load event for the chunk holding pos restores the block, with no tick
            // run.
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(host.level.m_46745_(pos), host.level));

            assertEquals("Block{jujutsucraft:domain}", host.level.m_8055_(pos).toString());
        } finally {
            host.level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void incompleteDomainDrapesItsFloorOverTheExposedGround() {
        map.DomainExpansionRadius = 3.0D;
        BlockPos ground = new BlockPos(2900, 0, 2900);
        // buried lies under ground and is walled in with the same block on every side but up,
        // where ground covers it, so it is never exposed.
        BlockPos buried = ground.m_7495_();
        net.minecraft.world.level.block.state.BlockState dirt = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsucraft", "domain")).m_49966_();
        for (BlockPos pos : List.of(ground, ground.m_122029_(), buried)) {
            host.level.m_7731_(pos, dirt, 3);
        }
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
            if (side != net.minecraft.core.Direction.UP) host.level.m_7731_(buried.m_121945_(side), dirt, 3);
        }
        KusakabeAtsuyaEntity caster = expand(mob(2900.5D, 2900.5D), 5.0D, 0);
        // Moved after expand, so x and z of the centre come from that earlier spot; y_pos_doma is
        // rewritten to 1 below to match.
        caster.m_6021_(2900.5D, 1.0D, 2900.5D);
        caster.getPersistentData().m_128347_("y_pos_doma", 1.0D);
        // The incomplete flag and domain_floor select the floor block that is laid over the
        // exposed ground.
        caster.getPersistentData().m_128379_(IncompleteDomainUtil.INCOMPLETE_DOMAIN_FLAG, true);
        caster.getPersistentData().m_128359_("domain_floor", "jujutsucraft:domain_white");
        try {
            for (int i = 0; i < 5; i++) {
                livingTick(caster);
            }

            assertEquals("Block{jujutsucraft:domain_white}", host.level.m_8055_(ground).toString());
            assertEquals("Block{jujutsucraft:domain_white}", host.level.m_8055_(ground.m_122029_()).toString());
            assertEquals("Block{jujutsucraft:domain}", host.level.m_8055_(buried).toString(), "buried blocks stay");
            // Each replaced floor block is stamped with its owner's UUID as caster.
            assertEquals(caster.m_20149_(), host.level.m_7702_(ground).getPersistentData().m_128461_("caster"), "stamped with its owner");
        } finally {
            // Every stored block in the box from 2890 to 2910 on x and z is set back to air.
            for (BlockPos pos : List.copyOf(host.level.storedBlockStates().keySet())) {
                if (pos.m_123341_() >= 2890 && pos.m_123341_() <= 2910 && pos.m_123343_() >= 2890 && pos.m_123343_() <= 2910) {
                    host.level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    @Test
    void domainStabilityDebugCommandShowsTheClashHud() {
        map.DomainExpansionRadius = 4.0D;
        List<String> shown = new ArrayList<>();
        java.util.function.Consumer<net.minecraft.network.chat.Component> outputWas = host.output;
        host.output = message -> shown.add(message.getString());
        // A copy of the host player's persistent data, written back in finally after all current
        // keys are removed, so the debug toggle and domain keys do not leak into other tests.
        CompoundTag dataWas = host.player.getPersistentData().m_6426_();
        try {
            host.run("aurelionite debug domain_stability");
            // The command echoes the toggle once, with a § colour code.
            assertEquals(List.of("\u00a7aDomain stability HUD: ON"), shown);
            expand(host.player, 5.0D, 0);
            shown.clear();
            int tickCountWas = host.player.f_19797_;
            host.player.f_19797_ = 0; // the HUD line refreshes every 10th tick of the player

            livingTick(host.player);
            host.player.f_19797_ = tickCountWas;

            // Only the prefix is matched: domain Yes, drain +0.0, clash No.
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("\u00a77[Domain: \u00a7aYes\u00a77] [Drain: \u00a7c+0.0\u00a77] [Clash: \u00a77No")), shown.toString());
        } finally {
            host.output = outputWas;
            // The Domain Expansion effect given by expand is removed from the shared host player.
            host.player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            for (String key : List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            for (String key : dataWas.m_128431_()) {
                host.player.getPersistentData().m_128365_(key, dataWas.m_128423_(key));
            }
        }
    }
}

/*
 * Tests the domain-break test command against a shell raised around 3000, 10, 3000, where TOP is
 * the shell cell three blocks up. Each test sends subcommands through run, which captures the
 * replies. Block states, barrier HP and crack stage are read back from the host level, and host
 * ticks advance time. Fields capture the host output, client level and domain radius at
 * construction, and restore puts them back. Restore also strips the domain effect and clash marker
 * from the host player, clears nearby entities and blocks, and ticks 120 times.
 */
package com.talvotra.jujutsuaurolith.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.BarrierBreakOverlayClientState;
import com.talvotra.jujutsuaurolith.domain.BarrierBlockHp;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.mcreator.jujutsucraft.entity.YorozuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /domainbreaktest: raise a test shell, hit it, break it, open holes, and the barrier HP behind it. */
class DomainBarrierTestCommandTest {
    private static final BlockPos CENTRE = new BlockPos(3000, 10, 3000);
    /** A cell of the radius-3 test shell straight above the centre. */
    private static final BlockPos TOP = CENTRE.m_7918_(0, 3, 0);

    private final ExampleHost host = ExampleHost.get();
    private final List<String> replies = new ArrayList<>();
    /**
     * JUnit makes a new instance per test by default, so these snapshots hold exactly what each
     * test found.
     */
    private final Consumer<Component> outputWas = host.output;
    private final ClientLevel clientLevelWas = Minecraft.m_91087_().f_91073_;
    private final JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(host.level);
    private final double radiusWas = map.DomainExpansionRadius;

    @AfterEach
    void restore() {
        host.output = outputWas;
        map.DomainExpansionRadius = radiusWas;
        Minecraft.m_91087_().f_91073_ = clientLevelWas;
        host.player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        host.player.getPersistentData().m_128473_("jujutsucraft_aurelionite:forced_test_clash");
        for (Entity entity : host.level.m_8583_()) {
            // Entities other than the host player within 32 blocks of the centre are removed, so
            // summoned mobs and Yorozu do not carry over.
            if (entity != host.player && entity.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(CENTRE)) < 32.0D) {
                entity.m_146870_();
            }
        }
        // The key set is copied first because setting a block can change the stored map while it
        // is being walked.
        for (BlockPos pos : List.copyOf(host.level.storedBlockStates().keySet())) {
            // Only x and z are bounded, to 16 either side of the centre; the range covers every
            // height.
            if (Math.abs(pos.m_123341_() - CENTRE.m_123341_()) <= 16 && Math.abs(pos.m_123343_() - CENTRE.m_123343_()) <= 16) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        ticks(120); // let the break queue forget the test blocks
    }

    private int run(String command) {
        // Replies are redirected into the list before each command, and restore puts the previous
        // output back.
        host.output = reply -> replies.add(reply.getString());
        return host.run(command);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    private String block(BlockPos pos) {
        return host.level.m_8055_(pos).toString();
    }

    private double hp(BlockPos pos) {
        return BarrierBlockHp.getHp(host.level.m_7702_(pos));
    }

    @Test
    void raisedShellTakesHits() {
        // The command returns the number of blocks placed; the last argument, 50, becomes each
        // block's HP and max HP, as inspect later reports.
        int placed = run("domainbreaktest raise 3000 10 3000 50");
        assertTrue(placed > 50, "shell blocks placed: " + placed);
        assertEquals("Block{jujutsucraft:jujutsu_barrier}", block(TOP));
        assertEquals(50.0D, hp(TOP));

        // One test hit at 3000 13 3000, which is TOP.
        assertEquals(1, run("domainbreaktest pos 3000 13 3000 1"));

        assertTrue(hp(TOP) < 50.0D, "one hit takes HP: " + hp(TOP));
        assertTrue(replies.stream().anyMatch(line -> line.startsWith("Applied 1 test hit(s) at 3000 13 3000")), replies.toString());
    }

    @Test
    void brokenBlockOfALiveDomainOpensAHoleThatClosesAfterItsGrace() {
        // The mob at the centre gets a 1200-tick domain effect and domain coordinates at the
        // block's centre. The radius is set to 3 to match the shell, so the shell counts as a live
        // domain's barrier.
        assertEquals(1, run("domainbreaktest summonmob 3000 10 3000 80"));
        LivingEntity mob = host.level.m_6443_(LivingEntity.class, new AABB(CENTRE).m_82400_(1.0D), e -> e != host.player).get(0);
        mob.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0));
        mob.getPersistentData().m_128347_("x_pos_doma", CENTRE.m_123341_() + 0.5D);
        mob.getPersistentData().m_128347_("y_pos_doma", CENTRE.m_123342_());
        mob.getPersistentData().m_128347_("z_pos_doma", CENTRE.m_123343_() + 0.5D);
        map.DomainExpansionRadius = 3.0D;

        // 256 hits are enough to break TOP, as the air check after three ticks shows.
        assertTrue(run("domainbreaktest pos 3000 13 3000 256") > 0);
        ticks(3);
        assertEquals("Block{minecraft:air}", block(TOP), "the broken block opens a hole");
        // TOP is still air 93 ticks after the hits; 20 more ticks, 113 in all, carry it past the
        // 100-tick grace.
        ticks(90);
        assertEquals("Block{minecraft:air}", block(TOP), "still open within the 100-tick grace");
        ticks(20);

        assertEquals("Block{jujutsucraft:jujutsu_barrier}", block(TOP), "the live domain's hole closes again");
    }

    @Test
    void crackOfAHitThatDoesNotBreakReachesTheClientOverlay() {
        // A fresh client level is installed and given the server's TOP state, so the client has a
        // block to track.
        ClientLevel clientLevel = new ClientLevel();
        Minecraft.m_91087_().f_91073_ = clientLevel;
        run("domainbreaktest raise 3000 10 3000 50");
        clientLevel.m_7731_(TOP, host.level.m_8055_(TOP), 3);

        // Eight hits crack TOP, and the two ticks after the check let the crack stage reach the
        // client.
        run("domainbreaktest pos 3000 13 3000 8");
        assertTrue(BarrierBlockHp.crackStage(host.level.m_7702_(TOP)) >= 0, "the hits crack the block");
        ticks(2);

        assertTrue(BarrierBreakOverlayClientState.hasTracked(TOP), "the crack stage is sent to the client");
    }

    @Test
    void survivalMiningDamagesABarrierInsteadOfBreakingIt() {
        run("domainbreaktest raise 3000 10 3000 50");
        // The break event comes from the host player on TOP, and a listener cancels it and turns
        // the swing into damage.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(host.level, TOP, host.level.m_8055_(TOP), host.player);

        MinecraftForge.EVENT_BUS.post(event);

        assertTrue(event.isCanceled(), "the block stays");
        assertEquals("Block{jujutsucraft:jujutsu_barrier}", block(TOP));
        assertTrue(hp(TOP) < 50.0D, "the swing became damage: " + hp(TOP));
    }

    @Test
    void rightClickHoleNeedsAnActiveDomain() {
        run("domainbreaktest raise 3000 10 3000 50");

        // Without a domain effect on the host, both the right-click hole and mimicclash return 0.
        assertEquals(0, run("domainbreaktest rightclick 3000 13 3000"));
        assertEquals(0, run("domainbreaktest mimicclash on"), "nothing to mark without a domain");
        // A 200-tick domain effect lets mimicclash succeed and the right-click open a domain_hole
        // whose block entity carries the custom repair flag.
        host.player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0));
        assertEquals(1, run("domainbreaktest mimicclash on"));
        assertEquals(1, run("domainbreaktest rightclick 3000 13 3000"));

        assertEquals("Block{jujutsucraft:domain_hole}", block(TOP));
        BlockEntity hole = host.level.m_7702_(TOP);
        assertTrue(hole.getPersistentData().m_128471_("jujutsucraft_aurelionite:barrier_hole_custom_repair"));
        assertTrue(replies.stream().anyMatch(line -> line.startsWith("Right-click hole opened at 3000 13 3000")), replies.toString());
    }

    @Test
    void inspectReportsTheBlocksBarrierState() {
        run("domainbreaktest raise 3000 10 3000 50");
        replies.clear();

        assertEquals(1, run("domainbreaktest inspect 3000 13 3000"));

        assertTrue(replies.get(0).startsWith("Domain break test at 3000 13 3000: jujutsucraft:jujutsu_barrier"), replies.toString());
        assertTrue(replies.stream().anyMatch(line -> line.contains("barrier=true damageable=true")), replies.toString());
        assertTrue(replies.stream().anyMatch(line -> line.startsWith("hp=50.00 maxHp=50.00")), replies.toString());
    }

    @Test
    void summonedTestMobBacksItsShellAndItsWoundsHeal() {
        assertEquals(1, run("domainbreaktest summonmob 3000 10 3000 80"));
        // Three hits wound the mob-backed shell; after 20 ticks its HP must be above the wounded
        // value.
        run("domainbreaktest pos 3000 13 3000 3");
        double wounded = hp(TOP);
        assertTrue(wounded < BarrierBlockHp.getMaxHp(host.level.m_7702_(TOP)), "wounded: " + wounded);

        ticks(20);

        assertTrue(hp(TOP) > wounded, "the wounded block heals: " + wounded + " -> " + hp(TOP));
    }

    @Test
    void yorozuTestMobKeepsItsDomainAndSparesItsOwner() {
        assertEquals(1, run("domainbreaktest yorozu 3000 10 3000"));
        // Yorozu is found within 2 blocks of the centre, and its owner tag holds the host player's
        // UUID.
        YorozuEntity yorozu = host.level.m_6443_(YorozuEntity.class, new net.minecraft.world.phys.AABB(CENTRE).m_82400_(2.0D), e -> true).get(0);
        assertEquals(host.player.m_20148_(), yorozu.getPersistentData().m_128342_("owner"));
        assertTrue(yorozu.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        // The domain effect is stripped and the owner set as target before one living tick, which
        // must re-arm the domain and clear the target.
        yorozu.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        yorozu.m_6710_(host.player);

        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(yorozu));

        assertTrue(yorozu.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()), "the domain is re-armed");
        assertEquals(null, yorozu.m_5448_(), "it stops targeting");
    }
}

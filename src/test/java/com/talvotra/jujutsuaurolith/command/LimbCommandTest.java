/*
 * Drives the limb command through the example host's dispatcher against a player the test builds
 * itself, then checks the stored limb data, the client limb cache, the particle count and the text
 * replies. Before each test the player joins the host server and host output is redirected into a
 * reply list. After each test the old output is put back, the player leaves and its client cache
 * entry is dropped, so no test sees another's replies or limb state. The run helper insists on a
 * result of 1 and returns the replies joined by newlines, while the rejection cases call the host
 * directly to see a 0.
 */
package com.talvotra.jujutsuaurolith.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.talvotra.jujutsuaurolith.limb.ClientLimbCache;
import com.talvotra.jujutsuaurolith.limb.LimbCapabilityProvider;
import com.talvotra.jujutsuaurolith.limb.LimbData;
import com.talvotra.jujutsuaurolith.limb.LimbState;
import com.talvotra.jujutsuaurolith.limb.LimbType;
import host.ExampleHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** /aurelionite limb, typed at the example host, on a player of the test's own. */
class LimbCommandTest {
    private static final ExampleHost HOST = ExampleHost.get();

    /** Counts the particles sent in it; not joined to the host's server. */
    private static final class CountingLevel extends ServerLevel {
        /**
         * Sum of the count argument over every particle call made on this level, so a test only
         * needs to ask whether it rose above zero.
         */
        int particles;

        CountingLevel() {
            super(null, Level.f_46428_);
        }

        /**
         * Nothing is sent: the requested count is added to particles and returned as if every
         * particle had gone out.
         */
        @Override
        public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                double dx, double dy, double dz, double speed) {
            particles += count;
            return count;
        }
    }

    /**
     * A fresh level per test instance, since JUnit builds a new instance for each test method by
     * default, so particles starts at 0 in every test.
     */
    private final CountingLevel level = new CountingLevel();
    /**
     * The UUID is derived from the name's bytes, so every test gets the same id for Limby.
     */
    private final ServerPlayer limby = new ServerPlayer(HOST.server, level,
            new GameProfile(UUID.nameUUIDFromBytes("Limby".getBytes(StandardCharsets.UTF_8)), "Limby"));
    private final List<String> replies = new ArrayList<>();
    /**
     * Holds whatever output the host had before join replaced it, so leave can put it back.
     */
    private Consumer<Component> hostOutput;

    @BeforeEach
    void join() {
        HOST.server.m_6846_().m_11261_(null, limby);
        hostOutput = HOST.output;
        HOST.output = reply -> replies.add(reply.getString());
    }

    @AfterEach
    void leave() {
        HOST.output = hostOutput;
        HOST.server.m_6846_().m_11286_(limby);
        // The client cache is keyed by entity id, so a stale entry would otherwise leak into the
        // next test's client-side checks.
        ClientLimbCache.remove(limby.m_19879_());
    }

    private LimbData limbs() {
        // orElseThrow fails the test outright if the limb capability is missing, instead of
        // returning empty data.
        return LimbCapabilityProvider.get(limby).resolve().orElseThrow();
    }

    private String run(String command) {
        replies.clear();
        // The failure message carries the replies, so a non-1 result shows what the command
        // printed.
        assertEquals(1, HOST.run(command), command + " -> " + replies);
        return String.join("\n", replies);
    }

    @ParameterizedTest
    @CsvSource({
            "sever left_arm, SEVERED, 0, Set Limby left_arm -> SEVERED",
            "reverse left_arm, REVERSING, 0, Set Limby left_arm -> REVERSING (0%)",
            "progress left_arm 0.25, REVERSING, 0.25, Set Limby left_arm -> REVERSING (25%)",
            "restore left_arm, INTACT, 0, Set Limby left_arm -> INTACT"})
    void setsALimbAndShowsItToTheClient(String sub, LimbState state, float progress, String reply) {
        // Every case starts from a severed left arm, so restore, reverse and progress each have
        // something to change, and sever sets the state it already has.
        limbs().setState(LimbType.LEFT_ARM, LimbState.SEVERED);

        assertEquals(reply, run("aurelionite limb " + sub + " Limby"));

        assertEquals(state, limbs().getState(LimbType.LEFT_ARM));
        // Progress is only meaningful while reversing; for example, "progress left_arm 0.25" must
        // store 0.25 and report it as 25%.
        if (state == LimbState.REVERSING) assertEquals(progress, limbs().getRegenProgress(LimbType.LEFT_ARM));
        assertEquals(state, ClientLimbCache.get(limby.m_19879_()).getState(LimbType.LEFT_ARM));
        // Particles are expected exactly when the subcommand is sever, so the other three rows
        // check that no particles were sent.
        assertEquals(sub.startsWith("sever"), level.particles > 0, "blood only on a sever");
    }

    @Test
    void statusListsEveryLimbAndClearRestoresThemAll() {
        // Baseline value of the attribute read before any limb is touched; the later checks
        // compare against it.
        double speed = limby.m_21133_(Attributes.f_22279_);
        run("aurelionite limb sever left_leg Limby");
        // Setting progress on an intact head puts it into REVERSING at 0.5, which the status line
        // prints as head=REVERSING@50%.
        run("aurelionite limb progress head 0.5 Limby");
        assertTrue(limby.m_21133_(Attributes.f_22279_) < speed, "a lost leg slows");

        // The expected status text keeps a trailing ", " after the last limb, so an exact match
        // depends on that separator.
        assertEquals("Limby limbs: left_arm=INTACT, right_arm=INTACT, left_leg=SEVERED, right_leg=INTACT, "
                + "head=REVERSING@50%, body=INTACT, ", run("aurelionite limb status Limby"));

        assertEquals("All limbs restored for Limby.", run("aurelionite limb clear Limby"));
        assertFalse(limbs().hasAnyMissing());
        assertEquals(0.0F, limbs().getRegenProgress(LimbType.HEAD));
        // Clearing must bring the attribute back to the exact baseline, within 1e-9.
        assertEquals(speed, limby.m_21133_(Attributes.f_22279_), 1e-9);
        assertEquals(LimbState.INTACT, ClientLimbCache.get(limby.m_19879_()).getState(LimbType.LEFT_LEG));
    }

    @Test
    void withoutATargetItActsOnWhoeverTypesIt() {
        // With no target the command source is the host's own player, whose name is Dev.
        assertTrue(run("aurelionite limb status").startsWith("Dev limbs: left_arm="));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "aurelionite limb sever tail Limby|Unknown limb: tail",
            "aurelionite limb progress left_arm 1.5 Limby|",
            "aurelionite limb sever left_arm Nobody|"})
    void rejectsWhatItCannotApply(String command, String reply) {
        replies.clear();
        assertEquals(0, HOST.run(command));
        // An empty CSV field reads as null, so the sever cases with a bad player and the
        // out-of-range progress 1.5 only check the 0 result, while the unknown limb also checks
        // its exact reply.
        if (reply != null) assertEquals(List.of(reply), replies);
        // A rejected command must leave every limb intact.
        assertFalse(limbs().hasAnyMissing());
    }

    @Test
    void needsOperatorLevelTwo() {
        List<String> denied = new ArrayList<>();
        // A source at permission level 0 acting as Limby; its replies go to a local list rather
        // than the host output.
        CommandSourceStack player = new CommandSourceStack(reply -> denied.add(reply.getString()), limby.m_20182_(),
                Vec2.f_82462_, level, 0, "Limby", Component.m_237113_("Limby"), HOST.server, limby);
        // The dispatcher returns 0 because the source lacks permission, and the limb stays
        // attached.
        assertEquals(0, HOST.server.m_129892_().m_230957_(player, "aurelionite limb sever left_arm"));
        assertFalse(limbs().hasAnyMissing());
    }
}

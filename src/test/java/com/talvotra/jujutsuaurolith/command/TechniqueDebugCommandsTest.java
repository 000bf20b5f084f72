/*
 * Runs three technique debug commands as test players set to given techniques and checks their
 * chat, action-bar text and persistent data. Each player sits in try-with-resources, so it is
 * closed even when an assertion fails.
 */
package com.talvotra.jujutsuaurolith.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import org.junit.jupiter.api.Test;

/** The three technique debug commands: Geto's state dump, Hakari's HUD toggle and the True Sphere debug toggle. */
class TechniqueDebugCommandsTest {

    @Test
    void getoDebugDumpsTheStoredState() {
        try (TestPlayer geto = new TestPlayer("GetoDebug").technique(18.0D)) {
            // Extracting slot 4 first gives the dump an entry to list, which shows up as a line
            // starting with "#4".
            geto.run("aurelionite debug geto extract 4");
            geto.run("aurelionite debug geto");
            assertTrue(geto.chat.contains("\u00a76\u00a7l=== Geto Debug ==="), geto.chat.toString());
            assertTrue(geto.chat.stream().anyMatch(line -> line.startsWith("  \u00a7b#4 ")), geto.chat.toString());
            assertTrue(geto.chat.stream().anyMatch(line -> line.contains("isGeto=\u00a7ftrue")));
        }
    }

    @Test
    void hakariDebugShowsThePoolEveryTenTicksUntilToggledOff() {
        try (TestPlayer hakari = new TestPlayer("HakariDebug").technique(29.0D)) {
            hakari.run("aurelionite debug hakari");
            // Ten ticks is enough for the pool line to appear on the action bar at least once.
            hakari.tick(10);
            assertTrue(hakari.actionBar.stream().anyMatch(line -> line.startsWith("\u00a76[Hakari] \u00a77Pool:")), hakari.actionBar.toString());
            hakari.run("aurelionite debug hakari");
            // Cleared after toggling off, so the next check only sees lines sent during the ten
            // ticks that follow.
            hakari.actionBar.clear();
            hakari.tick(10);
            assertTrue(hakari.actionBar.stream().noneMatch(line -> line.startsWith("\u00a76[Hakari]")), hakari.actionBar.toString());
        }
    }

    @Test
    void tsdebugTogglesTheTrueSphereDebugFlag() {
        try (TestPlayer yorozu = new TestPlayer("TsDebug").technique(39.0D)) {
            assertEquals(1, yorozu.run("tsdebug"));
            assertTrue(yorozu.getPersistentData().m_128471_("aurolith:ts_debug"));
            // A second tsdebug flips the stored flag back to false.
            yorozu.run("tsdebug");
            assertEquals(false, yorozu.getPersistentData().m_128471_("aurolith:ts_debug"));
        }
    }
}

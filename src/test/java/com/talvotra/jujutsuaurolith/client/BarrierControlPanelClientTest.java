/*
 * Tests the barrier control panel on the client by driving the real Forge event bus and the
 * screen's own click handler, then checking what reached the server. Each test opens a
 * BarrierCaster in try-with-resources, opens the panel through openPanelWithKey and clicks
 * rectangles that click looks up by reflection. Results are read back through caster.barriers() or
 * through BarrierControlClientState. All tests share the Minecraft singleton, the barrier key
 * mapping and the static fields of BarrierLocalPresetStore, so restore and newPresetSession put
 * these back after a test changes them.
 */
package com.talvotra.jujutsuaurolith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.domain.BarrierCaster;
import com.talvotra.jujutsuaurolith.domain.BarrierControlAction;
import com.talvotra.jujutsuaurolith.domain.BarrierControlService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The barrier control panel on the client: its key opens it, its buttons reach the server. */
class BarrierControlPanelClientTest {
    /**
     * The singleton is read once per instance; gameDirWas holds f_91069_ as it was before the test
     * body runs, because JUnit makes a new instance for each test by default.
     */
    private final Minecraft minecraft = Minecraft.m_91087_();
    private final File gameDirWas = minecraft.f_91069_;

    @AfterEach
    void restore() {
        // The key flag is cleared before the tick below, so that tick cannot open the panel again.
        // The game dir is put back last, after the tests that point it at a temp dir.
        BarrierControlKeyMappings.BARRIER_CONTROL_KEY.m_7249_(false);
        minecraft.m_91152_(null);
        clientTick();
        minecraft.f_91069_ = gameDirWas;
    }

    /**
     * Posts an END-phase client tick, the point at which the subscribed handlers look at the key
     * state set with m_7249_.
     */
    private static void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Clicks the middle of the rectangle a private layout method of the screen gives. */
    private static void click(BarrierControlScreen screen, String rectMethod) throws ReflectiveOperationException {
        // The layout method takes no parameters, and its result must be a record whose first four
        // components are int x, y, width and height. For example, a rect of (10, 20, 61, 16) is
        // clicked at (40.5, 28.0) with button 0. Dividing by 2.0D keeps the half pixel, where int
        // division would give 40.
        Method method = BarrierControlScreen.class.getDeclaredMethod(rectMethod);
        method.setAccessible(true);
        Record rect = (Record) method.invoke(screen);
        int[] xywh = new int[4];
        var components = rect.getClass().getRecordComponents();
        for (int i = 0; i < 4; i++) {
            components[i].getAccessor().setAccessible(true);
            xywh[i] = (int) components[i].getAccessor().invoke(rect);
        }
        assertTrue(screen.m_6375_(xywh[0] + xywh[2] / 2.0D, xywh[1] + xywh[3] / 2.0D, 0), rectMethod + " consumed the click");
    }

    private BarrierControlScreen openPanelWithKey() {
        BarrierControlKeyMappings.BARRIER_CONTROL_KEY.m_7249_(true);
        clientTick();
        // assertInstanceOf both fails on any other screen and returns the screen already cast,
        // ready for click.
        return assertInstanceOf(BarrierControlScreen.class, minecraft.f_91080_, "the key opens the panel");
    }

    @Test
    void barrierKeyOpensThePanelAndItsNewButtonAddsADefinitionOnTheServer() throws ReflectiveOperationException {
        // Each test uses its own caster name and x position.
        try (BarrierCaster caster = new BarrierCaster("Panel", -400.5D, 0.5D)) {
            BarrierControlScreen screen = openPanelWithKey();
            assertEquals(0, caster.barriers().size());

            click(screen, "getNewBarrierRect");

            assertEquals(1, caster.barriers().size(), "NEW_BARRIER reached the server");
            // One click adds exactly one barrier to the empty list, and its "Name" tag is "Barrier
            // 1".
            assertEquals("Barrier 1", caster.barriers().m_128728_(0).m_128461_("Name"));
        }
    }

    @Test
    void savedLocalPresetLoadsIntoAnotherBarrier(@TempDir Path gameDir) throws ReflectiveOperationException {
        // The preset store writes under the game dir, so the file is expected at
        // gameDir/config/jujutsucraft_aurelionite/barrier_presets.json. restore resets f_91069_
        // afterwards.
        minecraft.f_91069_ = gameDir.toFile();
        try (BarrierCaster caster = new BarrierCaster("Presets", -420.5D, 0.5D)) {
            String first = caster.newBarrier();
            // The first barrier is given diameter 20.0 and hardness total 3.5 before the panel
            // opens, so the preset saved from it carries these two numbers.
            caster.action(BarrierControlAction.ADJUST_DIAMETER, first, "", 20.0D);
            caster.action(BarrierControlAction.ADJUST_HARDNESS_TOTAL, first, "", 3.5D);
            BarrierControlScreen screen = openPanelWithKey();

            // The order matters: save while the first barrier is selected, add a second one, then
            // create from the preset. The new barrier, at index 1, is the one expected to hold
            // 20.0 and 3.5.
            click(screen, "getSaveLocalPresetRect");
            assertTrue(gameDir.resolve("config/jujutsucraft_aurelionite/barrier_presets.json").toFile().isFile(), "preset file written");
            click(screen, "getNewBarrierRect");
            click(screen, "getCreateFromPresetRect");

            ListTag barriers = caster.barriers();
            assertEquals(2, barriers.size());
            assertEquals(20.0D, barriers.m_128728_(1).m_128459_("Diameter"));
            assertEquals(3.5D, barriers.m_128728_(1).m_128459_("HardnessTotal"));
        }
    }

    @Test
    void savingAPresetLeavesAPresetFileThatCouldNotBeReadAsItWas(@TempDir Path gameDir) throws Exception {
        minecraft.f_91069_ = gameDir.toFile();
        Path file = gameDir.resolve("config/jujutsucraft_aurelionite/barrier_presets.json");
        String cutShort = "[{\"name\": \"Kept\", \"diameter\": 30.0"; // a write cut off part-way
        Files.createDirectories(file.getParent());
        Files.writeString(file, cutShort);
        // The store is reset before the save so it reads the cut-short file afresh instead of
        // using state from an earlier test. The finally block resets it again so later tests do
        // not inherit what this one loaded.
        newPresetSession();
        try (BarrierCaster caster = new BarrierCaster("Unreadable", -500.5D, 0.5D)) {
            caster.newBarrier();
            click(openPanelWithKey(), "getSaveLocalPresetRect");
        } finally {
            newPresetSession();
        }
        // The save must leave the unreadable file byte for byte as written.
        assertEquals(cutShort, Files.readString(file));
    }

    /** Starts the preset store afresh, as a new game session does: the file is read again on next use. */
    private static void newPresetSession() throws IllegalAccessException {
        for (Field field : BarrierLocalPresetStore.class.getDeclaredFields()) {
            // Only static fields of primitive boolean type are matched, whatever their names, and
            // every one of them is set to false. Boolean wrapper fields and non-static fields are
            // left as they are.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == boolean.class) {
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
    }

    @Test
    void afterDeletingTheSelectedBarrierSetAnchorKeepsTheNextOnesOwnAnchor() throws ReflectiveOperationException {
        try (BarrierCaster caster = new BarrierCaster("Anchors", -480.5D, 0.5D)) {
            String first = caster.newBarrier();
            String second = caster.newBarrier();
            for (String id : new String[]{first, second}) {
                // TOGGLE_SHELL_ONLY is sent once to each barrier.
                caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D); // empty -> normal: it can be anchored
            }
            BarrierControlScreen screen = openPanelWithKey();
            // The two barriers get different anchor x values, -470.0 and -475.0, so the assertion
            // below can tell whose anchor was used.
            AurolithNetwork.sendBarrierControlTeleportTarget(first, -470.0D, 1.0D, 0.0D);
            AurolithNetwork.sendBarrierControlTeleportTarget(second, -475.0D, 1.0D, 0.0D);
            click(screen, "getDeleteRect");
            click(screen, "getDeleteRect"); // confirmed: the selection moves on to the second barrier
            assertEquals(1, caster.barriers().size());

            click(screen, "getTeleportRect"); // Set Anchor with the coordinates the boxes show

            // -475.0 is the second barrier's own anchor. A value of -470.0 would mean Set Anchor
            // used the coordinates of the deleted first barrier.
            assertEquals(-475.0D, caster.barrier(second).m_128459_("AnchorX"));
        }
    }

    @Test
    void firstBuildModePressShowsTheInteriorPreview() throws ReflectiveOperationException {
        try (BarrierCaster caster = new BarrierCaster("Builder", -460.5D, 0.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D); // normal -> empty: build mode is for empty barriers
            AurolithNetwork.sendBarrierControlTeleportTarget(id, -460.0D, 1.0D, 0.0D); // anchors it, unbuilt
            BarrierControlScreen screen = openPanelWithKey();

            click(screen, "getBuildModeRect");

            // A single click is enough. The preview must be listed for this barrier's id among the
            // client's visible build previews.
            assertTrue(BarrierControlClientState.getVisibleBuildPreviews().stream().anyMatch(view -> id.equals(view.barrierId())),
                    "one press shows the preview");
            // Build previews live in BarrierControlClientState, so this barrier's local session is
            // discarded here, before the caster closes.
            BarrierControlClientState.discardLocalBuildSession(id);
        }
    }

    @Test
    void clientLetsTheLocalPlayerThroughAPassableBarrierUntilLogout() {
        try (BarrierCaster caster = new BarrierCaster("Predict", -440.5D, 0.5D)) {
            String id = caster.newBarrier();
            // Default passthrough is switched on before CREATE, and buildUntilActive returns the
            // barrier entity once it is active.
            caster.action(BarrierControlAction.TOGGLE_DEFAULT_PASSTHROUGH, id, "", 0.0D);
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            LivingEntity barrier = caster.buildUntilActive(id);
            caster.action(BarrierControlAction.RENAME, id, "Open door", 0.0D); // any action sends a fresh snapshot
            Vec3 centre = BarrierControlService.getManagedBarrierCenter(barrier);
            // The first block within 16 of the caster that lies outside a managed barrier of 6.0
            // and 6.0 around the barrier's centre is taken as a shell block. orElseThrow fails the
            // test if there is none.
            BlockPos shell = caster.blocksNear(16).stream()
                    .filter(pos -> BarrierControlService.isManagedBarrierOutsideBlock(centre, 6.0D, 6.0D, pos)).findFirst().orElseThrow();

            assertTrue(BarrierControlClientState.canLocalPlayerPassThroughManagedBarrier(minecraft.f_91074_, shell));
            // Posting the LoggingOut event on the bus must clear the client's barrier data, so the
            // same check on the same block turns false.
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_));
            assertFalse(BarrierControlClientState.canLocalPlayerPassThroughManagedBarrier(minecraft.f_91074_, shell),
                    "logging out drops the old world's barriers");
        }
    }

    @Test
    void theStartRegistersTheCurtainRendererUnderTheModsId() {
        // Passes when ExampleHost's subscribers list holds the renderer class itself.
        assertTrue(host.ExampleHost.get().subscribers.contains(CurtainBarrierRenderHandler.class));
    }
}

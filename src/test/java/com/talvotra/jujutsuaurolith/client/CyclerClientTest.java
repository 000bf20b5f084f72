/*
 * Tests the cycler client by posting key, tick, screen and overlay events on the Forge bus and by
 * calling screen input methods directly. Each test sets up a CyclerPlayer in try-with-resources
 * with a technique id. It then reads the client's view of the move list through
 * CyclerPlayer.rows(), row() and snapshot(), or checks server-side effects such as move cooldowns.
 * Screen positions come from the screens' private layout methods through rect and center, which
 * read the first four int components of the returned record. Shared static state, such as held
 * moves and the local player's host variables, is reset in finally blocks.
 */
package com.talvotra.jujutsuaurolith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerAction;
import com.talvotra.jujutsuaurolith.cycler.CyclerClientHotkeyBridge;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.cycler.CyclerSnapshot;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import host.ExampleHost;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client side of the cycler: its keys, its screens, the CE bar and the technique debug display. */
class CyclerClientTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    private static void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void theOpenCyclerKeyOpensTheEditor() {
        try (CyclerPlayer t = new CyclerPlayer("KeyUser").technique(1)) {
            // The key is set, a tick is posted, and the key is cleared again before the checks.
            // The finally tick then runs with the key cleared, so the editor is not reopened.
            CyclerKeyMappings.OPEN_CYCLER_KEY.m_7249_(true);
            clientTick();
            CyclerKeyMappings.OPEN_CYCLER_KEY.m_7249_(false);

            assertTrue(MC.f_91080_ instanceof CyclerScreenRefined);
            assertEquals("native:0", CyclerPlayer.rows().get(0).id());
        } finally {
            clientTick();
        }
    }

    @Test
    void aBoundKeyPressedInPlayStartsItsMove() {
        try (CyclerPlayer t = new CyclerPlayer("HotkeyUser").technique(1).cursePower(1000)) {
            // native:5 is bound to G. The press and the release are then posted as raw
            // InputEvent.Key events, as in play with no screen open.
            AurolithNetwork.sendCyclerBindHotkey("native:5", GLFW.GLFW_KEY_G);

            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_G, 0, GLFW.GLFW_PRESS, 0));
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_G, 0, GLFW.GLFW_RELEASE, 0));

            // The cooldown id carries the technique id as well: move 5 of technique 1 is checked
            // as "native:1:5", and the selected technique variable becomes 5.0.
            assertTrue(TechniqueCooldownService.isMoveOnCooldown(t, "native:1:5"));
            assertEquals(5.0D, t.vars().PlayerSelectCurseTechnique);
        }
    }

    /** A screen opened from play while a move's key is held takes the key's release; the move is let go all the same. */
    @Test
    void aMoveHeldWhenAScreenOpensFromPlayIsLetGo() {
        try (CyclerPlayer t = new CyclerPlayer("ChatUser").technique(1).cursePower(1000)) {
            AurolithNetwork.sendCyclerBindHotkey("native:5", GLFW.GLFW_KEY_G);
            AurolithNetwork.sendCyclerBindHotkey("native:6", GLFW.GLFW_KEY_H);
            // G is pressed with no release while in play. The Opening event is posted before
            // f_91080_ is set, so the release below arrives while the chat screen is current.
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_G, 0, GLFW.GLFW_PRESS, 0));

            Screen chat = new Screen(Component.m_237113_("Chat")) {};
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(null, chat));
            MC.f_91080_ = chat;
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_G, 0, GLFW.GLFW_RELEASE, 0));
            MC.f_91080_ = null;
            // Once time has passed, pressing H must start native:6. That shows the move on G is no
            // longer held.
            t.elapse(20);

            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_H, 0, GLFW.GLFW_PRESS, 0));
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_H, 0, GLFW.GLFW_RELEASE, 0));
            assertTrue(TechniqueCooldownService.isMoveOnCooldown(t, "native:1:6"));
        } finally {
            // Held moves are static state in the bridge, so they are cleared even when an
            // assertion fails.
            CyclerClientHotkeyBridge.clearHeldMoves();
        }
    }

    /** With the list scrolled part of a row, a click on the top of a drawn Hide button still hides that row's move. */
    @Test
    void theHideButtonOfAScrolledRowHidesItsMove() throws ReflectiveOperationException {
        try (CyclerPlayer t = new CyclerPlayer("ScrollUser").technique(1)) {
            t.openEditor();
            Screen editor = MC.f_91080_;
            // One m_6050_ call with delta -1 is what leaves the list scrolled part of a row, as
            // the test's description puts it.
            editor.m_6050_(0, 0, -1);

            int[] hide = rect(editor, "getToggleRect", 1);
            // The click lands at the horizontal middle and only one pixel below the top of row 1's
            // toggle rect, the part a partial scroll affects. Row 1 is move native:1.
            editor.m_6375_(hide[0] + hide[2] / 2, hide[1] + 1, 0);

            assertFalse(CyclerPlayer.row("native:1").enabled());
        }
    }

    @Test
    void aShorterMoveListArrivingWhileTheLastRowIsDraggedStillDraws() throws ReflectiveOperationException {
        try (CyclerPlayer t = new CyclerPlayer("DragUser").technique(1)) {
            t.openEditor();
            Screen editor = MC.f_91080_;
            // The drag handle of the last row is clicked, so the dragged index is the highest one
            // in the list.
            int[] handle = center(editor, "getDragHandleRect", CyclerPlayer.rows().size() - 1);
            editor.m_6375_(handle[0], handle[1], 0);

            CyclerSnapshot s = CyclerPlayer.snapshot();
            // Every field of the current snapshot is kept except the moves, which are cut to the
            // first three. The dragged row index then lies past the end of the new list.
            CyclerClientState.handleSnapshot(new CyclerSnapshot(s.techniqueId(), s.secondTechnique(), s.techniqueLabel(),
                    s.overlayVisible(), s.moves().subList(0, 3), s.displayedCooldownNames()), false);

            // There is no assertion here: the test fails only if drawing throws with the stale
            // drag index.
            editor.m_88315_(new GuiGraphics(), handle[0], handle[1], 0.0F);
        }
    }

    @Test
    void aTechniqueSwitchResendsTheMoveList() {
        try (CyclerPlayer t = new CyclerPlayer("Switcher").technique(1)) {
            t.openEditor();
            // Switching to technique 29 and running one tick must resend the list without any
            // other action, so the snapshot reports 29 and contains the extension move.
            t.technique(29);
            t.tick();

            assertEquals(29, CyclerPlayer.snapshot().techniqueId());
            assertTrue(CyclerPlayer.rows().stream().anyMatch(m -> m.id().equals("extension:hakari_door_counter")));
        }
    }

    @Test
    void aMoveThatBecomesUsableShowsUsableWithoutANewSnapshot() {
        try (CyclerPlayer t = new CyclerPlayer("WheelUser").technique(16)) {
            t.openEditor();
            // The row object is fetched once, before the wheel is enabled, and the same object is
            // checked again afterwards. It turns usable because resolveUsable consults state that
            // changes on ticks, not only the fields of the row.
            CyclerMoveSnapshot toggleMode = CyclerPlayer.row("extension:makora_toggle_mode");
            assertFalse(CyclerClientState.resolveUsable(toggleMode));
            t.tick();

            MahoragaReworkService.setWheelEnabled(t, true);
            t.tick();

            assertTrue(CyclerClientState.resolveUsable(toggleMode));
        }
    }

    @Test
    void theCurseEnergyBarTakesTheXpBarSlotOnlyWhileTheCyclerHudIsHidden() {
        try (CyclerPlayer t = new CyclerPlayer("BarUser").technique(1)) {
            // Two TOGGLE_VISUAL actions in a row: after the first, the XP bar event is cancelled;
            // after the second, it is not cancelled again.
            AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
            assertTrue(renderXpBar().isCanceled());

            AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
            assertFalse(renderXpBar().isCanceled());
        }
    }

    /**
     * Builds a Pre event for the EXPERIENCE_BAR overlay with the window from m_91268_ and posts
     * it. The event is returned so the caller can see whether a handler cancelled it.
     */
    private static RenderGuiOverlayEvent.Pre renderXpBar() {
        RenderGuiOverlayEvent.Pre event = new RenderGuiOverlayEvent.Pre(MC.m_91268_(), new GuiGraphics(), 0.0F, VanillaGuiOverlay.EXPERIENCE_BAR.type());
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void theCopyConfigButtonOpensTheCopyScreenWhereACopiedTechniqueGetsItsKey() throws ReflectiveOperationException {
        try (CyclerPlayer t = new CyclerPlayer("ConfigYuta").technique(5)) {
            // The server player gets the copy skill and technique 2 as a copy. The client's own
            // copy of the host variables is set to technique 5 separately, and the finally block
            // puts it back to 0.
            t.grant("jujutsucraft:skill_copy");
            YutaCopyService.addCopy(t, 2);
            localVariables().PlayerCurseTechnique = 5;
            t.openEditor();

            int[] button = center(MC.f_91080_, "getCopyHotkeyRect");
            MC.f_91080_.m_6375_(button[0], button[1], 0);
            Screen copyScreen = MC.f_91080_;
            assertTrue(copyScreen instanceof CopyHotkeyConfigScreen);

            // The click lands one pixel inside rightEdge and one pixel below cy + 24, both values
            // read from the copy screen's private fields. m_7933_ then sends J, which must be
            // stored as the hotkey of copied technique 2.
            copyScreen.m_6375_(intField(copyScreen, "rightEdge") - 1, intField(copyScreen, "cy") + 24 + 1, 0);
            copyScreen.m_7933_(GLFW.GLFW_KEY_J, 0, 0);

            assertEquals(GLFW.GLFW_KEY_J, YutaCopyService.getCopyHotkey(t, 2));
        } finally {
            localVariables().PlayerCurseTechnique = 0;
        }
    }

    /** The local player's copy of the host mod's variables, which the host syncs from the server. */
    private static JujutsucraftModVariables.PlayerVariables localVariables() {
        // orElseThrow fails the test at once if the local player has no such capability.
        return MC.f_91074_.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElseThrow();
    }

    /** The centre of a rectangle the screen computes with one of its private layout methods. */
    private static int[] center(Screen screen, String rectMethod, Object... rowIndex) throws ReflectiveOperationException {
        // Int division rounds down: a rect of (10, 20, 61, 15) gives the centre (40, 27).
        int[] xywh = rect(screen, rectMethod, rowIndex);
        return new int[] {xywh[0] + xywh[2] / 2, xywh[1] + xywh[3] / 2};
    }

    /** x, y, width and height of a rectangle the screen computes with one of its private layout methods. */
    private static int[] rect(Screen screen, String rectMethod, Object... rowIndex) throws ReflectiveOperationException {
        // With no rowIndex, the no-argument layout method is used; otherwise the one taking an int
        // is used. The varargs array is passed to invoke as its arguments, so exactly one index is
        // expected.
        Method method = rowIndex.length == 0 ? screen.getClass().getDeclaredMethod(rectMethod)
                : screen.getClass().getDeclaredMethod(rectMethod, int.class);
        method.setAccessible(true);
        Object rect = method.invoke(screen, rowIndex);
        int[] xywh = new int[4];
        RecordComponent[] parts = rect.getClass().getRecordComponents();
        for (int i = 0; i < 4; i++) {
            Method accessor = parts[i].getAccessor();
            accessor.setAccessible(true);
            xywh[i] = (int) accessor.invoke(rect);
        }
        return xywh;
    }

    private static int intField(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // on the screen class and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    @Test
    void aBorrowedMoveEndsOnTheClientOnceItsSkillIsOver() {
        LocalPlayer local = MC.f_91074_;
        // The shared move is marked active while "skill" is 0.0. One END-phase player tick must
        // then remove the marker from the local player's data.
        local.getPersistentData().m_128359_("jujutsucraft_aurelionite:shared_move_active", "shared:tackle");
        local.getPersistentData().m_128347_("skill", 0.0D);

        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, local));

        assertFalse(local.getPersistentData().m_128441_("jujutsucraft_aurelionite:shared_move_active"));
    }

    @Test
    void theTechniqueDisplayDebugCommandTogglesTheHudAndItsSavedFlag() {
        ExampleHost host = ExampleHost.get();
        // The same command, run twice, flips both the static visible flag and the player's saved
        // "debug_technique_hud" flag, first to true and then back to false.
        host.run("aurelionite debug technique_display");
        assertTrue(DebugTechniqueHudOverlay.visible);
        assertTrue(host.player.getPersistentData().m_128471_("debug_technique_hud"));

        host.run("aurelionite debug technique_display");
        assertFalse(DebugTechniqueHudOverlay.visible);
        assertFalse(host.player.getPersistentData().m_128471_("debug_technique_hud"));
    }
}

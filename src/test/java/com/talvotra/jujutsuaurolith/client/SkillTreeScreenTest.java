/*
 * Exercises the player-facing skill-tree screen. Tests open it with its key mapping and spend
 * points by mouse click or by the typed stepper prompt, and the result returns as a delta to the
 * open screen. Other tests check what the hover panel and the screen draw. Clicks and keys go to
 * the screen at fixed pixel coordinates, so those numbers follow the screen's layout. Drawing is
 * checked through RecordingGraphics, which records text colours and fill rectangles instead of
 * rendering. Each test enables the skill-tree rule first and restores it and the host player
 * afterwards.
 */
package com.talvotra.jujutsuaurolith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSnapshot;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeTesting;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The skill-tree screen: opened by its key from the server's snapshot, kept current by deltas, and what it draws. */
public class SkillTreeScreenTest {
    private final ExampleHost host = SkillTreeTesting.HOST;
    private final Minecraft minecraft = Minecraft.m_91087_();
    /**
     * The rule value from before enabling, restored after each test.
     */
    private boolean ruleBefore;

    @BeforeEach
    void enable() {
        ruleBefore = SkillTreeTesting.setEnabled(true);
    }

    @AfterEach
    void restore() {
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
    }

    @Test
    void theOpenKeyAsksTheServerAndTheTreeOpensOnItsSnapshot() {
        // The points are set for the player the host runs as, so the snapshot fetched by the open
        // key should report 4.
        host.run("skilltree points set Dev 4");
        pressOpenKey(false); // released with no screen open, so the next tick sees a fresh press
        pressOpenKey(true);
        try {
            assertInstanceOf(SkillTreeScreen.class, minecraft.f_91080_);
            assertEquals(4, SkillTreeClientState.getLatestSnapshot().availablePoints());
        } finally {
            // Clearing the screen and releasing the key in finally keep the next test from
            // starting with the tree open or the key held.
            minecraft.f_91080_ = null;
            pressOpenKey(false);
        }
    }

    /**
     * Sets the key's pressed state, then posts an end-phase client tick so the tick listener sees
     * the change.
     */
    private static void pressOpenKey(boolean down) {
        SkillTreeKeyMappings.OPEN_SKILL_TREE_KEY.m_7249_(down);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void clickingAStatRowSpendsAPointAndTheDeltaReachesTheOpenScreen() {
        host.run("skilltree points set Dev 3");
        host.run("skilltree open");
        SkillTreeScreen screen = assertInstanceOf(SkillTreeScreen.class, minecraft.f_91080_);

        // The PHYSICAL row is the second sidebar row: y = 111 + 18 + 26; x clear of its "+" stepper.
        screen.m_6375_(20, 160, 0);

        // The click spends one of the 3 points on PHYSICAL: the server reads 1, and the delta
        // gives the client 1 in the stat and 2 points left.
        assertEquals(1, SkillTreeService.getStatValue(host.player, SkillTreeStat.PHYSICAL));
        assertEquals(1, SkillTreeClientState.getLatestSnapshot().statValue(SkillTreeStat.PHYSICAL));
        assertEquals(2, SkillTreeClientState.getLatestSnapshot().availablePoints());
    }

    @Test
    void theStepperPromptSpendsTheTypedAmountUpToWhatIsAvailable() {
        host.run("skilltree points set Dev 5");
        host.run("skilltree open");
        SkillTreeScreen screen = assertInstanceOf(SkillTreeScreen.class, minecraft.f_91080_);

        // The stepper click opens the amount prompt. Typing 9 asks for more than the 5 points
        // available, and Enter submits it.
        screen.m_6375_(193, 192, 0); // the CURSE_ENERGY row's "+" stepper
        screen.m_5534_('9', 0);
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);

        // The request for 9 is capped at what is available, so all 5 points go to CURSE_ENERGY and
        // none remain.
        assertEquals(5, SkillTreeService.getStatValue(host.player, SkillTreeStat.CURSE_ENERGY));
        assertEquals(0, SkillTreeClientState.getLatestSnapshot().availablePoints());
    }

    @Test
    void theStepperPromptStillTakesTheAmountAfterTheWindowIsResized() {
        host.run("skilltree points set Dev 5");
        host.run("skilltree open");
        SkillTreeScreen screen = assertInstanceOf(SkillTreeScreen.class, minecraft.f_91080_);

        screen.m_6375_(193, 192, 0); // the CURSE_ENERGY row's "+" stepper
        // The window is resized to 960 by 540 between opening the prompt and typing, and the typed
        // 3 must still be spent afterwards.
        screen.m_6575_(minecraft, 960, 540);
        screen.m_5534_('3', 0);
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);

        assertEquals(3, SkillTreeService.getStatValue(host.player, SkillTreeStat.CURSE_ENERGY));
    }

    @Test
    void anUnlockArrivingAsADeltaStartsTheNodesUnlockAnimation() {
        // One point and 10 INNATE_TECHNIQUE are written straight into the host's data before the
        // screen opens, so the unlock below has a point to spend.
        SkillTreeTesting.data(host.player).m_128405_("SkillPoints", 1);
        SkillTreeTesting.data(host.player).m_128405_(SkillTreeStat.INNATE_TECHNIQUE.id(), 10);
        host.run("skilltree open");

        AurolithNetwork.sendSkillTreeUnlockNode(SkillTreeNode.LAYOUT_INNATE_DOMAIN);

        try {
            assertEquals(1, SkillTreeClientState.getLatestSnapshot().nodeLevel(SkillTreeNode.LAYOUT_INNATE_DOMAIN));
            // Called with the current nanotime, frameFor returns a frame of 0 or more while the
            // node's animation runs.
            assertTrue(NodeAnimations.frameFor(SkillTreeNode.LAYOUT_INNATE_DOMAIN, System.nanoTime()) >= 0, "the animation is running");
        } finally {
            // Animations are shared state, so they are cleared even when an assertion fails.
            NodeAnimations.clear();
        }
    }

    @Test
    void hoverCardLinesKeepTheirOwnColourAndOnlySectionMarkersBecomeDividers() {
        SkillTreeSnapshot snapshot = SkillTreeSnapshot.empty().withNodeLevel(SkillTreeNode.OUTPUT, 1);
        // The state lambda returns a line coloured 0x123456. The assertion masks off the alpha
        // byte to find that exact colour among the drawn text, which shows the card kept it.
        SkillTreeHoverPanel.HoverCard card = SkillTreeHoverPanel.createCard(snapshot, SkillTreeNode.OUTPUT, false,
                (node, owned, maxed) -> Component.m_237113_("state").m_130938_(style -> style.m_178520_(0x123456)));
        RecordingGraphics graphics = new RecordingGraphics();

        // The card is drawn with its anchor at 100,100 inside an 854 by 480 area at scale 1.
        SkillTreeHoverPanel.draw(graphics, new Font(), new SkillTreeShared.Rect(0, 0, 854, 480), card, 100, 100, 1.0F);

        assertTrue(graphics.textColours.stream().anyMatch(colour -> (colour & 0xFFFFFF) == 0x123456),
                () -> "text colours drawn: " + graphics.textColours);
    }

    @Test
    void theCurseEnergyCardShowsNoLineTwice() {
        // OUTPUT at 5, CONTROL at 2 and CURSE_ENERGY at 100 give the vertex card several sources
        // of lines that could repeat.
        SkillTreeSnapshot snapshot = new SkillTreeSnapshot(0, 0, 0, 0, 100, 1, 0, 0, 0, 5, "", false, false, false, false,
                Map.of(SkillTreeNode.OUTPUT, 5, SkillTreeNode.CONTROL, 2), Map.of(SkillTreeStat.CURSE_ENERGY, 100));

        List<String> lines = SkillTreeHoverPanel.createVertexCard(snapshot, SkillTreeStat.CURSE_ENERGY).body().stream()
                .map(Component::getString).toList();

        // Equal counts before and after distinct mean no two body lines share the same text.
        assertEquals(lines.size(), lines.stream().distinct().count(), () -> "lines: " + lines);
    }

    @Test
    void filledLevelPipsAreDrawnInTheTreeColour() {
        SkillTreeSnapshot snapshot = SkillTreeSnapshot.empty().withNodeLevel(SkillTreeNode.OUTPUT, 3)
                .withStatValue(SkillTreeStat.CURSE_ENERGY, 40);
        // The screen is built from a local snapshot and made current directly, with no server
        // round trip.
        SkillTreeScreen screen = new SkillTreeScreen(snapshot);
        minecraft.m_91152_(screen);
        // The click lands on the CURSE_ENERGY hub vertex, as placed within the rectangle at 222,40
        // sized 620 by 428, before the frame is rendered.
        SkillTreeShared.Point vertex = SkillTreeShared.hubVertexPosition(new SkillTreeShared.Rect(222, 40, 620, 428), SkillTreeStat.CURSE_ENERGY);
        screen.m_6375_(vertex.x(), vertex.y(), 0);
        RecordingGraphics graphics = new RecordingGraphics();

        screen.m_88315_(graphics, 0, 0, 0.0F);

        // A filled pip is a 3 by 3 fill in CURSE_ENERGY's colour with the alpha forced opaque.
        // OUTPUT is at level 3, so exactly three are expected.
        long filledPips = graphics.fills.stream()
                .filter(fill -> fill[2] - fill[0] == 3 && fill[3] - fill[1] == 3 && fill[4] == (0xFF000000 | SkillTreeStat.CURSE_ENERGY.color()))
                .count();
        assertEquals(3, filledPips);
    }

    /** Keeps the colour of each text line and each fill (x0, y0, x1, y1, colour) drawn. */
    static final class RecordingGraphics extends GuiGraphics {
        final List<Integer> textColours = new ArrayList<>();
        final List<int[]> fills = new ArrayList<>();

        /**
         * Only this text overload is recorded; its colour goes into textColours and x is returned
         * unchanged.
         */
        @Override
        public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
            textColours.add(color);
            return x;
        }

        @Override
        public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
            fills.add(new int[] {minX, minY, maxX, maxY, color});
        }
    }
}

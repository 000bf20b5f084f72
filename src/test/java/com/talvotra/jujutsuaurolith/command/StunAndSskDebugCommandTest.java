/*
 * Checks two debug commands: stuntest, run by a test player, and sskdebug, which switches on an
 * overlay drawn during the client's overlay render event. drawSskOverlay posts a post-render event
 * for the hotbar overlay with a GuiGraphics that only records the text it is asked to draw, so a
 * test reads the overlay as a list of strings. The sskdebug test changes the client player's
 * level, its persistent "skill" and "cnt6" values, a game rule and the host output. A finally
 * block puts each back and clears the static overlay flag, so later tests start with the overlay
 * off.
 */
package com.talvotra.jujutsuaurolith.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The debug commands /stuntest and /sskdebug with its overlay. */
class StunAndSskDebugCommandTest {

    @Test
    void stuntestDealsTheDamageAndReportsNoStun() {
        try (TestPlayer player = TestPlayer.withRandomId("StunTest")) {
            assertEquals(1, player.run("stuntest 5"));
            // After "stuntest 5" the player's health must read exactly 15.
            assertEquals(15.0F, player.m_21223_());
            assertTrue(player.messages.contains("§aSTUN blocked ✓ — mixin is working"), player.messages::toString);
        }
    }

    private static List<String> drawSskOverlay() {
        List<String> drawn = new ArrayList<>();
        // Anonymous GuiGraphics whose text-drawing method, taking font, component, position, color
        // and shadow flag, records the text and draws nothing.
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
                drawn.add(text.getString());
                return x;
            }
        };
        // The overlay lambda does nothing; it only carries the hotbar overlay id for listeners
        // that react to the post event.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(Minecraft.m_91087_().m_91268_(), graphics, 0.0F,
                new NamedGuiOverlay(VanillaGuiOverlay.HOTBAR.id(), (gui, g, pt, w, h) -> {})));
        return drawn;
    }

    /**
     * Each row gives the skill value, cnt6 value, rule value and the rate line expected on the
     * overlay; skill 3105 with cnt6 0 reads "barrag" at rule 0 but "barrag(gr)" at 250, so the
     * rule changes the reported source.
     */
    @ParameterizedTest(name = "skill {0}, cnt6 {1}, rule {2} -> {3}")
    @CsvSource({
        "3105, 0, 0, rate §6barrag §7(§f2.50%§7)",
        "3105, 0, 250, rate §6barrag(gr) §7(§f2.50%§7)",
        "1202, 5, 100, rate §6barrag(gr) §7(§f1.00%§7)",
        "3101, 2, 100, rate §bcnt6-scale §7(§f3.50%§7)"})
    void sskdebugShowsTheBarrageRateAndItsSource(double skill, double cnt6, int rule, String rateLine) {
        ExampleHost host = ExampleHost.get();
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        CompoundTag data = local.getPersistentData();
        // The client player's own level is kept so the finally block can put it back after the
        // switch to the host level.
        Level localLevel = local.m_9236_();
        GameRules.IntegerValue fraction = host.level.m_46469_().m_46170_(AurolithGameRules.SSK_BARRAG_FRACTION);
        Consumer<Component> outputWas = host.output;
        List<String> replies = new ArrayList<>();
        host.output = reply -> replies.add(reply.getString());
        try {
            local.m_284535_(host.level);
            data.m_128347_("skill", skill);
            data.m_128347_("cnt6", cnt6);
            // The rule is set on the host level, which the client player is pointed at before the
            // values are written.
            fraction.m_151489_(rule, null);
            // The overlay draws nothing matching before the command runs, since the static flag
            // starts false.
            assertFalse(drawSskOverlay().contains(rateLine), "off until toggled");

            assertEquals(1, host.run("sskdebug"));
            assertTrue(replies.contains("§aSSK overlay enabled"), replies::toString);
            assertNull(host.dispatcher().getRoot().getChild("sskdebug"), "the client runs it, as its overlay reads the client's flag");
            List<String> drawn = drawSskOverlay();
            assertTrue(drawn.contains(rateLine), drawn::toString);
        } finally {
            host.output = outputWas;
            // The overlay flag is static, so it must be cleared here or it would stay on for later
            // tests.
            SskDebugCommand.overlayEnabled = false;
            fraction.m_151489_(0, null);
            data.m_128473_("skill");
            data.m_128473_("cnt6");
            local.m_284535_(localLevel);
        }
    }
}

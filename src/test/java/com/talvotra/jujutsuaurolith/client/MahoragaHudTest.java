/*
 * Checks that the wheel state sent by AurolithNetwork.syncMahoragaWheelState is what the HUD
 * draws. The test syncs a wheel with one adaptation, then posts a post-render overlay event for
 * the hotbar. An overridden GuiGraphics captures every text string drawn. The wheel flag, mode and
 * adaptation data land in the persistent data of the client object that isWheelEnabled reads, so
 * the finally block removes those three keys and later tests start without them.
 */
package com.talvotra.jujutsuaurolith.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The Mahoraga wheel HUD draws what the server's wheel sync sent to the client. */
class MahoragaHudTest {

    @Test
    void hudShowsTheSyncedWheelAndItsAdaptations() {
        ExampleHost.get();
        var clientData = Minecraft.m_91087_().f_91074_.getPersistentData();
        // The try-with-resources closes the test player even when an assertion fails, and the
        // finally clause then scrubs the client keys.
        try (TestPlayer mahoraga = new TestPlayer("MahoragaHud").technique(16.0D)) {
            CompoundTag adaptations = new CompoundTag();
            // The tag pairs a DATA1 slot naming skill101 with a value of 60.0 stored under
            // skill101; the final assertion looks for that 60 in a drawn line.
            adaptations.m_128359_("DATA1", "skill101");
            adaptations.m_128347_("skill101", 60.0D);
            // The two true flags travel with the tag, and the assertion right after confirms the
            // enabled flag reached the client before anything is drawn.
            AurolithNetwork.syncMahoragaWheelState(mahoraga, true, true, adaptations);
            assertTrue(MahoragaReworkService.isWheelEnabled(Minecraft.m_91087_().f_91074_));

            List<String> drawn = new ArrayList<>();
            // Both text-drawing overloads record the string instead of rendering it, and each
            // returns x unchanged.
            GuiGraphics graphics = new GuiGraphics() {
                @Override
                public int m_280488_(Font font, String text, int x, int y, int color) {
                    drawn.add(text);
                    return x;
                }

                @Override
                public int m_280430_(Font font, Component text, int x, int y, int color) {
                    drawn.add(text.getString());
                    return x;
                }
            };
            // A Post event for the hotbar overlay, with an empty render lambda and a partial tick
            // of 0, is what triggers the HUD listener under test.
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(Minecraft.m_91087_().m_91268_(), graphics, 0.0F,
                    new NamedGuiOverlay(VanillaGuiOverlay.HOTBAR.id(), (gui, g, pt, w, h) -> {})));
            assertTrue(drawn.contains("Adaptations:"), drawn.toString());
            assertTrue(drawn.stream().anyMatch(line -> line.contains("60")), drawn.toString());
        } finally {
            // These removals run in finally, so even a failed sync or assertion leaves no wheel
            // flag, mode or adaptations behind for later tests.
            clientData.m_128473_(MahoragaReworkService.WHEEL_ENABLED_KEY);
            clientData.m_128473_(MahoragaReworkService.MODE_KEY);
            clientData.m_128473_(MahoragaReworkService.ADAPTATION_DATA_KEY);
        }
    }
}

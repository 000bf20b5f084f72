/*
 * Tests Geto's storage screen and summoned-spirit HUD on the client, using a TestPlayer with
 * technique 18.0. Actions that send packets, such as key presses, button presses, closing the
 * screen and GetoNetwork packets, run inside geto.sending. Results are then checked on the client
 * screen field f_91080_ or in the player's persistent data. The HUD is checked by rendering its
 * registered overlay into a recording GuiGraphics. After each test the screen and GetoClientState
 * are cleared so no state carries over.
 */
package com.talvotra.jujutsuaurolith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.geto.GetoSpiritRegistry;
import com.talvotra.jujutsuaurolith.geto.GetoStorageService;
import com.talvotra.jujutsuaurolith.geto.GetoSummonHandler;
import com.talvotra.jujutsuaurolith.mixin.HealCurseSpiritGetoMixin;
import com.talvotra.jujutsuaurolith.network.GetoNetwork;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Geto's storage screen (key O, its buttons, closing) and the summoned-spirit HUD, through the Geto channel. */
class GetoClientJobsTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    static {
        // Static initialisers run in text order, so the host is set up once at class load, after
        // MC is read.
        ExampleHost.get();
    }

    @AfterEach
    void closeScreen() {
        MC.f_91080_ = null;
        GetoClientState.clear();
    }

    private static void pressOpenKey(TestPlayer geto) {
        // m_90835_ is called on the storage key before the raw key event is posted, with the key
        // code and action given as plain numbers.
        KeyMapping.m_90835_(GetoKeybinds.OPEN_GETO_STORAGE.getKey());
        geto.sending(() -> MinecraftForge.EVENT_BUS.post(new InputEvent.Key(79, 0, 1, 0)));
    }

    @Test
    void keyOOpensTheScreenAndEscapeClosesItForGood() {
        try (TestPlayer geto = new TestPlayer("GetoScreen").technique(18.0D)) {
            pressOpenKey(geto);
            GetoStorageScreen screen = assertInstanceOf(GetoStorageScreen.class, MC.f_91080_);
            // The key is sent inside sending, so any reply is handled before the assertion that
            // the screen is gone.
            geto.sending(() -> screen.m_7933_(256, 0, 0));
            assertNull(MC.f_91080_);
        }
    }

    @Test
    void closingTheScreenDoesNotAskTheServerToOpenItAgain() {
        try (TestPlayer geto = new TestPlayer("GetoClose").technique(18.0D)) {
            // The server's reply reaches the client after the screen is gone, as over a real connection.
            geto.sending(() -> new GetoStorageScreen().m_7379_());
            assertNull(MC.f_91080_, "the screen reopened");
        }
    }

    @Test
    void batchUzumakiButtonStartsUzumakiOnTheMarkedSlot() throws Exception {
        try (TestPlayer geto = new TestPlayer("GetoBatch").technique(18.0D)) {
            GetoStorageService.addNamedSpirit(geto, "Jogo", "jujutsucraft:kusakabe_atsuya",
                    GetoSpiritRegistry.Grade.SPECIAL_GRADE, 4, 500.0D, 500.0D);
            pressOpenKey(geto);
            GetoStorageScreen screen = (GetoStorageScreen) MC.f_91080_;
            // toggleTarget is private, so slot 0 is marked by reflection, as a click on the slot
            // would mark it.
            Method toggle = GetoStorageScreen.class.getDeclaredMethod("toggleTarget", int.class);
            toggle.setAccessible(true);
            toggle.invoke(screen, 0);
            // The button is found by a label containing "Batch Uzumaki", and orElseThrow fails the
            // test if no button has that label. It is then pressed with m_5691_ inside sending.
            Button batch = screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                    .filter(b -> b.m_6035_().getString().contains("Batch Uzumaki")).findFirst().orElseThrow();
            geto.sending(batch::m_5691_);
            assertEquals(1815.0D, geto.getPersistentData().m_128459_("skill"));
            assertEquals("special", geto.getPersistentData().m_128461_("geto_uzumaki_mode"));
            // The batch run targets the marked slot 0 in "special" mode and sets "skill" to
            // 1815.0.
            assertEquals(0, geto.getPersistentData().m_128451_("geto_uzumaki_target_slot"));
            assertTrue(geto.getPersistentData().m_128471_("geto_uzumaki_active"));
        }
    }

    /** The HUD's lines as drawn now. */
    private static List<String> drawHud() {
        // A fresh registration event is used, and the first overlay GetoHudOverlay registers is
        // taken. It is rendered at 320 by 240 into a GuiGraphics whose m_280488_ records each
        // string instead of drawing it. The returned list is in draw order.
        RegisterGuiOverlaysEvent event = new RegisterGuiOverlaysEvent();
        GetoHudOverlay.onRegisterOverlay(event);
        List<String> drawn = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public int m_280488_(Font font, String text, int x, int y, int color) {
                drawn.add(text);
                return x;
            }
        };
        event.getOverlays().get(0).overlay().render(new ForgeGui(), graphics, 0.0F, 320, 240);
        return drawn;
    }

    @Test
    void hudShowsSummonedSpiritsOfAGetoClientWithTheirLiveHp() throws Exception {
        // The client's host variables are separate from the server's, so the technique is set to
        // 18.0 here as well. The old value is saved and restored in finally.
        JujutsucraftModVariables.PlayerVariables client = MC.f_91074_
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        double before = client.PlayerCurseTechnique;
        client.PlayerCurseTechnique = 18.0D;
        try (TestPlayer geto = new TestPlayer("GetoHud").technique(18.0D)) {
            GetoStorageService.addNamedSpirit(geto, "Hanami", "jujutsucraft:kusakabe_atsuya",
                    GetoSpiritRegistry.Grade.SPECIAL_GRADE, 14, 20.0D, 20.0D);
            GetoStorageService.addNamedSpirit(geto, "Dagon", "jujutsucraft:kusakabe_atsuya",
                    GetoSpiritRegistry.Grade.SPECIAL_GRADE, 8, 20.0D, 20.0D);
            // Slot index 1 is Dagon, the second spirit added, so only Dagon appears, drawn as a
            // bold name line followed by "20/20".
            geto.sending(() -> GetoNetwork.CHANNEL.sendToServer(new GetoNetwork.GetoUiActionPacket("summon_named", 1)));
            assertEquals(List.of("§lDagon", "20/20"), drawHud(), "only the summoned spirit is listed");

            // Hurt, then one tick of Geto's spirit-manipulation procedure (not a heal tick) through its hook.
            ((LivingEntity) GetoSummonHandler.resolveSummonedEntity(geto, 1)).m_21153_(12.0F);
            geto.getPersistentData().m_128347_("cnt_cursed_spirit_manipulation", 1.0D);
            Method onExecute = HealCurseSpiritGetoMixin.class.getDeclaredMethod("onExecute", LevelAccessor.class,
                    double.class, double.class, double.class, Entity.class, CallbackInfo.class);
            onExecute.setAccessible(true);
            onExecute.invoke(null, ExampleHost.get().level, 0.0D, 0.0D, 0.0D, geto, new CallbackInfo("execute", true));
            assertEquals(List.of("§lDagon", "12/20"), drawHud());
            GetoNetwork.GetoUiActionPacket recall = new GetoNetwork.GetoUiActionPacket("recall_all", 0);
            // All spirits are recalled before the TestPlayer closes.
            geto.sending(() -> GetoNetwork.CHANNEL.sendToServer(recall));
        } finally {
            client.PlayerCurseTechnique = before;
        }
    }
}

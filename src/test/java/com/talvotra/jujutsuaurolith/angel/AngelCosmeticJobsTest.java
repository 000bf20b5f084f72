/*
 * Binds the angel cosmetic toggle key to a fixed key code and posts presses of it with a test
 * player as sender. It then checks the server-side flag and the last action-bar message, and
 * checks that a death clone copies the choice. The binding is reset afterwards.
 */
package com.talvotra.jujutsuaurolith.angel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.talvotra.jujutsuaurolith.client.AngelCosmeticKeyMappings;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The angel cosmetic flight toggle: its key sends the toggle, the server flips the flag and it survives respawn. */
class AngelCosmeticJobsTest {

    @Test
    void keyTogglesTheFlightAndTheChoiceSurvivesAClone() {
        var key = AngelCosmeticKeyMappings.ANGEL_COSMETIC_TOGGLE_KEY;
        // The key events posted below carry this same code, so the mapping must be bound to it
        // before they are sent.
        key.m_90848_(InputConstants.Type.KEYSYM.m_84895_(74));
        try (TestPlayer angel = new TestPlayer("Angel"); TestPlayer respawned = new TestPlayer("AngelRespawned")) {
            angel.sending(() -> MinecraftForge.EVENT_BUS.post(new InputEvent.Key(74, 0, 1, 0)));
            assertFalse(AngelFlightToggleHandler.isAngelCosmeticFlightEnabled(angel));
            assertEquals("message.jujutsucraft_aurelionite.angel_cosmetic_disabled", angel.actionBar.get(angel.actionBar.size() - 1));

            // With the third argument true the clone counts as a respawn after death, and the
            // disabled choice must reach the new player.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, angel, true));
            assertFalse(AngelFlightToggleHandler.isAngelCosmeticFlightEnabled(respawned));

            // A second press flips the original player's flag back on.
            angel.sending(() -> MinecraftForge.EVENT_BUS.post(new InputEvent.Key(74, 0, 1, 0)));
            assertTrue(AngelFlightToggleHandler.isAngelCosmeticFlightEnabled(angel));
        } finally {
            // Runs even when an assertion fails, so later tests see the default binding.
            key.m_90848_(key.m_90861_());
        }
    }
}

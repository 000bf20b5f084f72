/*
 * Checks that limb state travels with a player. It is written to and read back from a CompoundTag,
 * pushed to the client cache at login, and copied by the Clone event unless the copy follows a
 * death. hurt sets a mixed state: a severed right arm, a left leg regrowing at 0.4 and a sever
 * cooldown of 12. Each of these is checked on its own, and the head, left untouched, must stay
 * INTACT.
 */
package com.talvotra.jujutsuaurolith.limb;

import static com.talvotra.jujutsuaurolith.limb.LimbTestWorld.limbs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.limb.LimbTestWorld.RecordingLevel;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** Limb state kept with the saved entity, and over the copy a player is remade as (death or the way back from the End). */
class LimbPersistenceTest {
    private final RecordingLevel level = new RecordingLevel();

    private static void hurt(TestPlayer player) {
        limbs(player).setState(LimbType.RIGHT_ARM, LimbState.SEVERED);
        limbs(player).setState(LimbType.LEFT_LEG, LimbState.REVERSING);
        limbs(player).setRegenProgress(LimbType.LEFT_LEG, 0.4F);
        limbs(player).setSeverCooldown(12);
    }

    @Test
    void savedAndLoadedWithThePlayerAndShownToItAtLogin() {
        TestPlayer before = new TestPlayer(level, "Saved");
        hurt(before);
        // State is saved from one player and loaded into a different one, so the check cannot pass
        // by reading the original object.
        CompoundTag saved = before.m_20240_(new CompoundTag());

        TestPlayer after = new TestPlayer(level, "Loaded");
        after.m_20258_(saved);
        // Posting the login event is what pushes the loaded state into ClientLimbCache for the
        // assertions below.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(after));

        LimbData data = limbs(after);
        assertEquals(LimbState.SEVERED, data.getState(LimbType.RIGHT_ARM));
        assertEquals(LimbState.REVERSING, data.getState(LimbType.LEFT_LEG));
        assertEquals(0.4F, data.getRegenProgress(LimbType.LEFT_LEG));
        assertEquals(12, data.getSeverCooldown());
        assertEquals(LimbState.INTACT, data.getState(LimbType.HEAD));
        ClientLimbCache.EntityLimbSnapshot shown = ClientLimbCache.get(after.m_19879_());
        assertEquals(LimbState.SEVERED, shown.getState(LimbType.RIGHT_ARM));
        assertEquals(0.4F, shown.getRegenProgress(LimbType.LEFT_LEG));
        // The cache is static, so this player's entry is removed once the checks are done.
        ClientLimbCache.remove(after.m_19879_());
    }

    /** Back from the End the limbs come along; respawned after death the body is whole again. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aRemadePlayerKeepsItsLimbsUnlessItDied(boolean died) {
        TestPlayer original = new TestPlayer(level, "Original");
        hurt(original);
        TestPlayer remade = new TestPlayer(level, "Remade");

        // Clone takes the new player, the old one and the death flag. When died is true, every
        // limb is INTACT with progress 0; when it is false, the severed arm and the leg at 0.4
        // carry over unchanged.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(remade, original, died));

        LimbData data = limbs(remade);
        assertEquals(died ? LimbState.INTACT : LimbState.SEVERED, data.getState(LimbType.RIGHT_ARM));
        assertEquals(died ? LimbState.INTACT : LimbState.REVERSING, data.getState(LimbType.LEFT_LEG));
        assertEquals(died ? 0.0F : 0.4F, data.getRegenProgress(LimbType.LEFT_LEG));
    }
}

/*
 * Tests the generic barrier hotkey from key press to server state. Each test sets the key through
 * barrierKey, which posts a client tick so the change reaches the server. It then finds the
 * spawned caster entity by scanning the host level for a generic barrier caster whose persistent
 * owner UUID matches the player's. A player without the skill gets only the locked message and no
 * caster. A skilled player's caster reports phase 1 while charging and a higher phase once the
 * held charge completes.
 */
package com.talvotra.jujutsuaurolith.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.GenericBarrierKeyMappings;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The barrier key with no bound definition: one generic (simple) barrier per player, charged by holding. */
class GenericBarrierTest {
    private static final String PHASE_KEY = "jujutsucraft_aurelionite:generic_barrier_phase";
    /**
     * The radius saved here is written back after every test, because
     * heldHotkeyChargesAndRaisesTheSimpleBarrier changes this shared map value.
     */
    private final JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(null);
    private final double radiusWas = map.DomainExpansionRadius;

    @AfterEach
    void restore() {
        map.DomainExpansionRadius = radiusWas;
        // Releasing the key after each test keeps a press left down by a failed assertion from
        // carrying into the next test; ManagedBarrierTest drives the same static key.
        barrierKey(false);
    }

    /** Sets the barrier key's state and lets the client tick, which reports a change to the server. */
    static void barrierKey(boolean down) {
        GenericBarrierKeyMappings.GENERIC_BARRIER_KEY.m_7249_(down);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static LivingEntity genericCaster(BarrierCaster caster) {
        for (Entity entity : caster.host.level.m_8583_()) {
            if (GenericBarrierService.isGenericBarrierCaster(entity) && entity instanceof LivingEntity living
                    && caster.player.m_20149_().equals(living.getPersistentData().m_128461_("jujutsucraft_aurelionite:generic_barrier_owner_uuid"))) {
                return living;
            }
        }
        return null;
    }

    @Test
    void hotkeyWithoutTheSkillIsRefused() {
        try (BarrierCaster caster = new BarrierCaster("Novice", 1300.5D, 1300.5D, new String[0])) {
            barrierKey(true);
            barrierKey(false);

            assertNull(genericCaster(caster));
            assertEquals(java.util.List.of("message.jujutsucraft_aurelionite.generic_barrier_locked"), caster.messages);
        }
    }

    @Test
    void heldHotkeyChargesAndRaisesTheSimpleBarrier() {
        map.DomainExpansionRadius = 5.0D;
        try (BarrierCaster caster = new BarrierCaster("Simple", 1400.5D, 1400.5D, "simple_barrier")) {
            double energyBefore = caster.curseEnergy();
            barrierKey(true);
            LivingEntity barrier = genericCaster(caster);
            assertNotNull(barrier, "the press casts the generic barrier");
            assertEquals(1, barrier.getPersistentData().m_128451_(PHASE_KEY), "charging");
            assertTrue(caster.curseEnergy() < energyBefore, "startup cost charged");

            // Runs at most 40 ticks and stops early once the phase leaves 1. The key is re-pressed
            // on every tick so the charge counts as held, and the assertion below fails if 40
            // ticks were not enough.
            for (int i = 0; i < 40 && barrier.getPersistentData().m_128451_(PHASE_KEY) == 1; i++) {
                barrierKey(true);
                caster.tick(1);
            }
            barrierKey(false);

            assertTrue(barrier.getPersistentData().m_128451_(PHASE_KEY) > 1, "the held charge completes");
        }
    }
}

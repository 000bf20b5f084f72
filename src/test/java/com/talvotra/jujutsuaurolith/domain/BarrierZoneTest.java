/*
 * Tests the operator commands that forbid standing barriers (/barrierzone) or barrier teleports
 * (/barrierteleportzone) inside a box. Each test uses a BarrierCaster at its own distant spot and
 * removes its zone in finally, so a failing assertion leaves no zone behind. The run helper
 * captures command replies by swapping the host's output consumer for the length of one command.
 */
package com.talvotra.jujutsuaurolith.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** Operator zones where barriers may not stand (/barrierzone) or may not be teleported to (/barrierteleportzone). */
class BarrierZoneTest {

    private static List<String> run(BarrierCaster caster, String command) {
        // Every reply component is flattened with getString, so the list holds plain text lines.
        List<String> replies = new ArrayList<>();
        Consumer<Component> output = caster.host.output;
        caster.host.output = reply -> replies.add(reply.getString());
        try {
            caster.host.run(command);
        } finally {
            // The original consumer is put back even if the command throws, so later output is not
            // collected here.
            caster.host.output = output;
        }
        return replies;
    }

    @Test
    void barrierZoneRefusesABarrierInsideItUntilRemoved() {
        try (BarrierCaster caster = new BarrierCaster("Zoned", 1100.5D, 1100.5D)) {
            try {
                // run returns 1 for the add; the box spans x and z 1090..1110 and y −10..30, which
                // contains the caster at 1100.5.
                assertEquals(1, caster.host.run("barrierzone add keepout 1090 -10 1090 1110 30 1110"));
                assertTrue(run(caster, "barrierzone list").stream().anyMatch(line -> line.startsWith("- keepout")));
                String id = caster.newBarrier();

                // CREATE is refused inside the zone, so no managed caster entity is spawned and
                // the player gets the zone message.
                caster.action(BarrierControlAction.CREATE, id, "", 0.0D);

                assertNull(caster.managedCaster(id), "no barrier inside the zone");
                assertTrue(caster.messages.contains("Barrier blocked by restricted zone: keepout"), caster.messages.toString());
            } finally {
                caster.host.run("barrierzone remove keepout");
            }
            // The id is read again from the first stored definition, since the one declared inside
            // the try is out of scope; the definition itself survived the refusal.
            String id = caster.barriers().m_128728_(0).m_128461_("Id");
            caster.action(BarrierControlAction.CREATE, id, "", 0.0D);
            assertNotNull(caster.managedCaster(id), "after removal the barrier goes up");
        }
    }

    @Test
    void teleportZoneRefusesABarrierTeleportIntoIt() {
        try (BarrierCaster caster = new BarrierCaster("Warped", 1200.5D, 1200.5D)) {
            String id = caster.newBarrier();
            caster.action(BarrierControlAction.TOGGLE_SHELL_ONLY, id, "", 0.0D);
            try {
                // This zone spans x 1240..1260 and z 1190..1210, so the target 1250, 5, 1200 lies
                // inside it.
                assertEquals(1, caster.host.run("barrierteleportzone add nowarp 1240 -10 1190 1260 30 1210"));

                AurolithNetwork.sendBarrierControlTeleportTarget(id, 1250.0D, 5.0D, 1200.0D);

                // AnchorX still reads 0.0, so the refused teleport wrote nothing to the
                // definition.
                assertEquals(0.0D, caster.barrier(id).m_128459_("AnchorX"), "the anchor did not move");
                assertTrue(caster.messages.contains("Barrier teleport blocked by restricted zone: nowarp"), caster.messages.toString());
            } finally {
                caster.host.run("barrierteleportzone remove nowarp");
            }
        }
    }
}

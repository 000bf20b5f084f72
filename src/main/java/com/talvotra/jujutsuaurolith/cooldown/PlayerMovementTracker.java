/*
 * Samples each player's position at the end of every server tick and keeps the change from the
 * previous sample, which getDelta hands to other code. Both concurrent maps are keyed by player
 * UUID and hold only the latest value per player.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerMovementTracker {
    private static final Map<UUID, Vec3> lastPositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> lastDeltas = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
        // Client-side ticks are skipped, so only server positions feed the maps.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) {
            return;
        }

        UUID id = event.player.m_20148_();
        Vec3 current = event.player.m_20182_();
        // put returns the prior position, so a player's first sample stores a position but no
        // delta, and getDelta returns f_82478_ until a second tick has run.
        Vec3 previous = lastPositions.put(id, current);

        if (previous != null) {
            lastDeltas.put(id, current.m_82546_(previous));
        }
    }

    /**
     * Returns the player's per-tick position delta, or {@link Vec3#f_82478_} if
     * the entity is not a player or no movement has been recorded yet.
     */
    public static Vec3 getDelta(Entity entity) {
        if (entity instanceof Player player) {
            Vec3 delta = lastDeltas.get(player.m_20148_());
            return delta != null ? delta : Vec3.f_82478_;
        }
        return Vec3.f_82478_;
    }
}

/*
 * Keeps the last infestation value and threshold synced from the server for each entity id, so the
 * render handler can read them every frame. handleSync writes or removes entries, getView reads
 * them and returns null for ids with no entry, and logging out clears the whole map.
 */
package com.talvotra.jujutsuaurolith.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side cache for Kurourushi infestation sync data. */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KurourushiInfestationClientState {

    private static final Map<Integer, InfestationView> INFESTATION_VIEWS = new ConcurrentHashMap<>();

    private KurourushiInfestationClientState() {
    }

    public record InfestationView(int value, int threshold) {
    }

    public static void handleSync(int entityId, int value, int threshold, boolean active) {
        // An inactive sync or a threshold of zero or less removes the entry, so no bar is drawn
        // for that entity.
        if (!active || threshold <= 0) {
            INFESTATION_VIEWS.remove(entityId);
            return;
        }
        // Negative values are clamped to 0. Because threshold is already above 0 here, the max
        // with 1 leaves it unchanged.
        INFESTATION_VIEWS.put(entityId, new InfestationView(Math.max(value, 0), Math.max(threshold, 1)));
    }

    public static InfestationView getView(int entityId) {
        return INFESTATION_VIEWS.get(entityId);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        INFESTATION_VIEWS.clear();
    }
}

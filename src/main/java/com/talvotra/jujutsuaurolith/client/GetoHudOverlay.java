/*
 * Registers a client HUD layer above the hotbar that lists each summoned spirit by name and HP. It
 * draws only when the local player's PlayerCurseTechnique equals 18.0 and a storage snapshot
 * exists. Names and summoned flags come from the snapshot, and HP comes from the separately synced
 * per-slot cache in GetoClientState.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.network.GetoNetwork;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Geto HUD overlay — shows summoned spirit names and HP when Geto is active.
 * Rendered above the hotbar layer, near the top right of screen center.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GetoHudOverlay {
    private GetoHudOverlay() {
    }

    @SubscribeEvent
    public static void onRegisterOverlay(RegisterGuiOverlaysEvent event) {
        // The overlay is drawn on every frame through this lambda, and it reads GetoClientState
        // each time without keeping any state of its own.
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "geto_hud",
                (gui, graphics, partialTick, screenWidth, screenHeight) -> {
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc.f_91074_ == null)
                        return;

                    // Check if player is Geto
                    JujutsucraftModVariables.PlayerVariables variables = mc.f_91074_
                            .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .orElse(null);
                    if (variables == null || variables.PlayerCurseTechnique != 18.0)
                        return;

                    GetoNetwork.GetoStorageSnapshotPacket snapshot = GetoClientState.getSnapshot();
                    if (snapshot == null)
                        return;

                    // Draw name and HP text for active summoned spirits
                    int y = 10;
                    for (int i = 0; i < snapshot.slots().length; i++) {
                        if (!snapshot.summonedFlags()[i])
                            continue;
                        String name = snapshot.names()[i];
                        int slot = snapshot.slots()[i];
                        double hp = GetoClientState.getSummonedHp(slot);
                        double maxHp = GetoClientState.getSummonedMaxHp(slot);

                        // Grade value 0, the first Grade constant, is drawn gold; every other
                        // grade is drawn green.
                        int color = snapshot.grades()[i] == 0 ? 0xFFD700 : 0x55FF55; // gold for grade 0, green otherwise
                        graphics.m_280488_(mc.f_91062_,
                                "§l" + name,
                                screenWidth / 2 + 10, y, color);
                        // Negative HP is clamped to 0 for display. Before an HP sync arrives both
                        // numbers read 0, for example "0/0".
                        String hpStr = String.format("%.0f/%.0f", Math.max(0, hp), maxHp);
                        graphics.m_280488_(mc.f_91062_, hpStr,
                                screenWidth / 2 + 10, y + 10, 0xFFFFFF);
                        y += 22;
                        // Each entry takes 22 px. With screenHeight 240, entries are drawn at y
                        // 10, 32, … 208, then y becomes 230, which is past 210, so the list stops
                        // after 10 entries.
                        if (y > screenHeight - 30)
                            break;
                    }
                });
    }
}

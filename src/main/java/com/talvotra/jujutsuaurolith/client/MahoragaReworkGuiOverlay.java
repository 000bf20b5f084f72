/*
 * Draws a text HUD in the top-left corner while the local player's Mahoraga wheel is enabled. It
 * shows a mode label, the tag count, the CE drain rate and up to eight adaptation entries with
 * their progress. It runs only after the hotbar overlay. The display strings are built by
 * rebuildDisplayCache from one service snapshot and kept in static fields. The render method
 * rebuilds them only when the adaptation tag object, the game time or the active mode differs from
 * the last build.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.HudLayout;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * GUI overlay for the Mahoraga adaptation wheel.
 * Shows the wheel state, stored adaptation tags with their progress, and the CE drain rate.
 *
 * @see MahoragaReworkService
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MahoragaReworkGuiOverlay {

    private static final Component IDLE_LABEL = Component.m_237115_("screen.jujutsucraft_aurelionite.mahoraga_overlay.idle");
    private static final Component ACTIVE_LABEL = Component.m_237115_("screen.jujutsucraft_aurelionite.mahoraga_overlay.active");
    private static final int MAX_DISPLAY_ENTRIES = 8;

    // Cached display lines, rebuilt when the adaptation data, game time or mode changes
    private static CompoundTag cachedAdaptationTag = null;
    /**
     * No real game time equals Long.MIN_VALUE, so the first frame always rebuilds.
     */
    private static long cachedGameTime = Long.MIN_VALUE;
    private static boolean cachedActive = false;
    private static String cachedTagLine = "Tags: 0";
    private static String cachedDrainLine = "Drain: 0.0 CE/s";
    /**
     * Replaced as a whole on each rebuild with an unmodifiable copy; the render method only reads
     * it.
     */
    private static List<DisplayEntry> cachedEntries = List.of();
    private static int cachedRemainingEntries = 0;

    private MahoragaReworkGuiOverlay() {
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player, or with the GUI hidden, nothing is drawn.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }

        // Other overlays fire this event too, so filtering on the hotbar keeps the HUD from being
        // drawn several times per frame.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }
        
        Player player = minecraft.f_91074_;
        if (!MahoragaReworkService.isWheelEnabled(player)) {
            return;
        }
        
        boolean active = MahoragaReworkService.isActiveMode(player);
        CompoundTag currentTag = MahoragaReworkService.getAdaptationData(player);
        long gameTime = player.m_9236_().m_46467_();
        
        // Rebuild the cache if any of its inputs changed
        if (currentTag != cachedAdaptationTag || gameTime != cachedGameTime || active != cachedActive) {
            rebuildDisplayCache(player, currentTag, gameTime, active);
        }
        
        GuiGraphics graphics = event.getGuiGraphics();
        // The top-left position is resolved against the scaled window width and height.
        HudLayout.Position titlePosition = HudLayout.resolve(
                HudLayout.Anchor.TOP_LEFT,
                minecraft.m_91268_().m_85445_(),
                minecraft.m_91268_().m_85446_(),
                0,
                0,
                4
        );
        int textX = titlePosition.x();
        int textY = titlePosition.y();

        // Each line moves down 10 pixels. The label is green when active and grey when idle.
        graphics.m_280430_(minecraft.f_91062_, active ? ACTIVE_LABEL : IDLE_LABEL, textX, textY, active ? 0x55FF55 : 0xAAAAAA);
        textY += 10;

        graphics.m_280488_(minecraft.f_91062_, cachedTagLine, textX, textY, 0xAAAAAA);
        textY += 10;

        graphics.m_280488_(minecraft.f_91062_, cachedDrainLine, textX, textY, active ? 0xFFAA55 : 0x888888);
        textY += 10;

        // Draw inline adaptation entries
        if (!cachedEntries.isEmpty()) {
            textY += 4; // Extra spacing
            String headerText = active ? "Adaptations:" : "Stored tags:";
            graphics.m_280488_(minecraft.f_91062_, headerText, textX, textY, 0xFFFFFF);
            textY += 10;

            for (DisplayEntry entry : cachedEntries) {
                graphics.m_280488_(minecraft.f_91062_, entry.line(), textX, textY, entry.color());
                textY += 10;
            }
            
            // Shows how many entries did not fit; for example, 11 entries give eight lines plus "
            // +3 more".
            if (cachedRemainingEntries > 0) {
                graphics.m_280488_(minecraft.f_91062_, "  +" + cachedRemainingEntries + " more", textX, textY, 0x777777);
            }
        }
    }
    
    private static void rebuildDisplayCache(Player player, CompoundTag adaptationTag, long gameTime, boolean active) {
        // Generate ONE fresh snapshot
        MahoragaReworkService.AdaptationSnapshot snapshot = MahoragaReworkService.getAdaptationSnapshot(player);
        
        // Sorting a copy leaves the snapshot's own list in its original order.
        List<MahoragaReworkService.AdaptationEntry> sorted = new ArrayList<>(snapshot.entries());
        
        // Unfinished entries (key 0) come before finished ones (key 1), and within each group
        // higher progress comes first. For example, progress 100, 40 and 75 sorts to 75, 40, 100.
        sorted.sort(Comparator
                .comparingDouble((MahoragaReworkService.AdaptationEntry entry) -> entry.progress() >= 100.0 ? 1.0 : 0.0)
                .thenComparingDouble(entry -> -entry.progress()));

        List<DisplayEntry> entries = new ArrayList<>(Math.min(sorted.size(), MAX_DISPLAY_ENTRIES));

        int displayCount = Math.min(sorted.size(), MAX_DISPLAY_ENTRIES);
        for (int i = 0; i < displayCount; i++) {
            MahoragaReworkService.AdaptationEntry entry = sorted.get(i);
            double progress = entry.progress();
            
            // Literal replacements anywhere in the key, applied in this order; for example,
            // "damage:fire" becomes "E:fire".
            String displayKey = entry.key()
                    .replace("skill", "S")
                    .replace("domain", "D")
                    .replace("damage:", "E:");

            String suffix = progress >= 100.0 ? " ✓" : "";
            
            int entryColor = progress >= 100.0 ? 0x55FF55 : 0xFFFF55;
            
            // Locale.ROOT keeps the number format the same on every locale. The value 99.6 prints
            // as "100%" but stays yellow with no tick, because the colour and the tick test the
            // raw value.
            entries.add(new DisplayEntry("  " + displayKey + ": " + String.format(Locale.ROOT, "%.0f", progress) + "%" + suffix,
                    entryColor));
        }
        
        // Update all caches using the SAME snapshot
        cachedAdaptationTag = adaptationTag;
        cachedGameTime = gameTime;
        cachedActive = active;
        
        cachedTagLine = "Tags: " + snapshot.activeTagCount();
        
        // The drain comes from the service using the snapshot's active tag count and the mode, and
        // is shown with one decimal place.
        double drainRate = MahoragaReworkService.calculateDrainPerInterval(snapshot.activeTagCount(), active);
        cachedDrainLine = "Drain: " + String.format(Locale.ROOT, "%.1f", drainRate) + " CE/s";
        
        cachedEntries = List.copyOf(entries);
        cachedRemainingEntries = Math.max(0, sorted.size() - MAX_DISPLAY_ENTRIES);
    }

    /**
     * One preformatted HUD line together with its RGB colour.
     */
    private record DisplayEntry(String line, int color) {
    }
}

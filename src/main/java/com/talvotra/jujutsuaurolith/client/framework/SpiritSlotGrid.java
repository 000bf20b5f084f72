/*
 * Lays out square slots left to right in rows of cols, drawing named spirit entries (grade border,
 * entity preview, summoned mark, HP bar, optional checkbox, hover tooltip) and then grouped
 * entries (grade label and count). Each pass records every drawn slot's rectangle and data in
 * renderedSlots, which hitTest and hitData scan to resolve a mouse position. render clears that
 * list but renderGrouped only appends and starts after the slots already recorded, so render must
 * run first in each frame or the list keeps growing.
 */
package com.talvotra.jujutsuaurolith.client.framework;

import com.talvotra.jujutsuaurolith.client.GetoClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Reusable spirit slot grid — handles named-slot rendering, grouped-slot rendering,
 * hit testing, and dummy entity display.
 */
public class SpiritSlotGrid {

    private static final int TYPE_BAR_WIDTH   = 3;
    private static final int SLOT_BG          = 0xFF151A20;
    private static final int GROUPED_BG       = 0xFF181D26;
    private static final int ROW_HOVER        = 0x308090A0;
    private static final int TEXT_PRIMARY      = 0xFFD0D4DC;
    private static final int TEXT_SECONDARY    = 0xFF6A7280;
    private static final int BORDER_SPECIAL    = 0xFFFFD700;
    private static final int BORDER_GRADE_1   = 0xFF55FF55;
    private static final int BORDER_DEFAULT    = 0xFF888888;
    private static final int BORDER_GROUPED   = 0xFF666666;

    private final Font font;
    private final int startX, startY, cols, slotSize, gap;
    /**
     * Rebuilt in draw order on every frame; hit tests return the first rectangle that contains the
     * point.
     */
    private final List<SlotInfo> renderedSlots = new ArrayList<>();

    public record SlotInfo(int index, int x, int y, int w, int h, Object data) {}
    // index = slot of a named entry; -1 for grouped entries

    public SpiritSlotGrid(Font font, int startX, int startY, int cols, int slotSize, int gap) {
        this.font = font;
        this.startX = startX;
        this.startY = startY;
        this.cols = cols;
        this.slotSize = slotSize;
        this.gap = gap;
    }

    /** Render named-slot spirits. */
    public void render(net.minecraft.client.gui.GuiGraphics g,
                       List<GetoClientState.NamedSpiritEntry> entries,
                       int mx, int my, boolean showCheckboxes, Set<Integer> checkedSlots) {
        render(g, entries, mx, my, showCheckboxes, checkedSlots, startY);
    }

    public void render(net.minecraft.client.gui.GuiGraphics g,
                       List<GetoClientState.NamedSpiritEntry> entries,
                       int mx, int my, boolean showCheckboxes, Set<Integer> checkedSlots,
                       int renderY) {
        renderedSlots.clear();
        int x = startX;
        int y = renderY;
        for (int i = 0; i < entries.size(); i++) {
            renderNamedSlot(g, entries.get(i), x, y, mx, my, showCheckboxes, checkedSlots);
            // Stores the entry's own slot number rather than the loop position i, so hitTest
            // answers with the state's slot index.
            renderedSlots.add(new SlotInfo(entries.get(i).slot(), x, y, slotSize, slotSize, entries.get(i)));
            x += slotSize + gap;
            // Wraps after every cols-th entry: with cols 4, slotSize 48 and gap 4, entries 0 to 3
            // sit at startX, +52, +104 and +156, then x resets and y moves down 52.
            if ((i + 1) % cols == 0) { x = startX; y += slotSize + gap; }
        }
    }

    /** Render grouped spirits, continuing after any slots already rendered. */
    public void renderGrouped(net.minecraft.client.gui.GuiGraphics g,
                              List<GetoClientState.GroupedSpiritEntry> entries,
                              int mx, int my) {
        renderGrouped(g, entries, mx, my, startY);
    }

    public void renderGrouped(net.minecraft.client.gui.GuiGraphics g,
                              List<GetoClientState.GroupedSpiritEntry> entries,
                              int mx, int my, int renderY) {
        // Continues the grid where named slots stopped: 6 named slots with cols 4 put the first
        // grouped slot at column 2 of row 1, i.e. startX + 104 and renderY + 52 for 48/4 sizing.
        int x = startX + (renderedSlots.size() % cols) * (slotSize + gap);
        int y = renderY + (renderedSlots.size() / cols) * (slotSize + gap);
        for (GetoClientState.GroupedSpiritEntry gs : entries) {
            renderGroupedSlot(g, gs, x, y);
            renderedSlots.add(new SlotInfo(-1, x, y, slotSize, slotSize, gs));
            x += slotSize + gap;
            // Derives the next column from x: with 48/4 sizing and cols 4, after column 3 x is
            // startX + 208 and (208 + 48) / 52 = 4 wraps, while after column 2 (156 + 48) / 52 = 3
            // does not.
            if ((x + slotSize - startX) / (slotSize + gap) >= cols) {
                x = startX; y += slotSize + gap;
            }
        }
    }

    /** Test whether a click at (mx, my) hit any slot. Returns slot index or -1. */
    public int hitTest(double mx, double my) {
        for (SlotInfo si : renderedSlots) {
            // Both edges are inclusive, so with gap 0 a shared edge matches the earlier slot;
            // grouped slots return their stored -1, the same value as a miss, and only hitData
            // tells them apart.
            if (mx >= si.x() && mx <= si.x() + si.w() &&
                my >= si.y() && my <= si.y() + si.h()) {
                return si.index();
            }
        }
        return -1;
    }

    /** Get the rendered data object for a hit test result. */
    public Object hitData(double mx, double my) {
        for (SlotInfo si : renderedSlots) {
            if (mx >= si.x() && mx <= si.x() + si.w() &&
                my >= si.y() && my <= si.y() + si.h()) {
                return si.data();
            }
        }
        return null;
    }

    // ── Internal rendering ──

    private void renderNamedSlot(net.minecraft.client.gui.GuiGraphics g,
                                 GetoClientState.NamedSpiritEntry s,
                                 int x, int y, int mx, int my,
                                 boolean showCheckboxes, Set<Integer> checkedSlots) {
        // SPECIAL_GRADE gets its own border color, GRADE_1 and SEMI_1 share one, and every other
        // grade falls to the default.
        int borderColor = switch (s.grade()) {
            case SPECIAL_GRADE               -> BORDER_SPECIAL;
            case GRADE_1, SEMI_1             -> BORDER_GRADE_1;
            default                          -> BORDER_DEFAULT;
        };
        // The border is a rectangle one pixel larger on each side with the background drawn over
        // it, leaving a 1 px frame; the type bar then repeats the border color, inset 3 px top and
        // bottom.
        g.m_280509_(x - 1, y - 1, x + slotSize + 1, y + slotSize + 1, borderColor);
        g.m_280509_(x, y, x + slotSize, y + slotSize, SLOT_BG);
        g.m_280509_(x + 1, y + 3, x + 1 + TYPE_BAR_WIDTH, y + slotSize - 3, borderColor);
        if (mx >= x && mx <= x + slotSize && my >= y && my <= y + slotSize) {
            g.m_280509_(x, y, x + slotSize, y + slotSize, ROW_HOVER);
        }
        net.minecraft.world.entity.Entity dummy =
                GetoClientState.getDummyEntity(s.slot(), s.entityId());
        // Only a LivingEntity preview is drawn, at the slot's horizontal center 6 px above its
        // bottom, with slotSize − 8 capped at 40 as the third argument (48 gives 40, 40 gives 32).
        if (dummy instanceof net.minecraft.world.entity.LivingEntity living) {
            net.minecraft.client.gui.screens.inventory.InventoryScreen
                    .m_274545_(g, x + slotSize / 2, y + slotSize - 6,
                            Math.min(40, slotSize - 8), 0f, 0f, living);
        }
        if (s.summoned()) {
            g.m_280509_(x + slotSize - 14, y + 2, x + slotSize - 2, y + 14, 0xCC00AA00);
            g.m_280488_(font, "\u2713", x + slotSize - 12, y + 3, 0xFFFFFFFF);
        }
        // HP bar
        double hp = GetoClientState.getSummonedHp(s.slot());
        double maxHp = GetoClientState.getSummonedMaxHp(s.slot());
        // Drawn only when maxHp > 0, which also avoids dividing by zero; with slotSize 48, barW is
        // 40, and hp 15 of 20 gives ratio 0.75 (first color, above 0.6), 30 px filled and 10 px of
        // dark remainder.
        if (maxHp > 0) {
            int barW = slotSize - 8;
            int hpColor = hp / maxHp > 0.6 ? 0xFF00AA00 : hp / maxHp > 0.3 ? 0xFFFFAA00 : 0xFFFF4444;
            g.m_280509_(x + 4, y + slotSize - 6, x + 4 + (int)(barW * hp / maxHp), y + slotSize - 2, hpColor);
            g.m_280509_(x + 4 + (int)(barW * hp / maxHp), y + slotSize - 6, x + 4 + barW, y + slotSize - 2, 0x88444444);
        }
        if (showCheckboxes) {
            // A null set counts as nothing checked; the checkbox is a 12×12 box in the top-left
            // corner.
            boolean isChecked = checkedSlots != null && checkedSlots.contains(s.slot());
            g.m_280509_(x + 2, y + 2, x + 14, y + 14, isChecked ? 0xFF55FF55 : 0xFF444444);
            if (isChecked) {
                g.m_280488_(font, "\u2713", x + 4, y + 2, 0xFFFFFFFF);
            }
        }
        // Uses the same inclusive hover test as the overlay; HP shows with no decimals and grade
        // underscores become spaces, with § codes styling each part before the text is wrapped at
        // width 200.
        if (mx >= x && mx <= x + slotSize && my >= y && my <= y + slotSize) {
            String hpLabel = String.format("%.0f/%.0f", hp, maxHp);
            String gradeLabel = s.grade().name().replace("_", " ");
            String tooltip = s.name() + "\u00a77 (" + gradeLabel + ")\n\u00a77HP: \u00a7e" + hpLabel +
                    "\n\u00a77Click: \u00a7aSummon  \u00a77Shift: \u00a7dUzumaki";
            g.m_280245_(font, font.m_92923_(
                    Component.m_237113_(tooltip), 200), mx, my);
        }
    }

    private void renderGroupedSlot(net.minecraft.client.gui.GuiGraphics g,
                                   GetoClientState.GroupedSpiritEntry gs,
                                   int x, int y) {
        g.m_280509_(x - 1, y - 1, x + slotSize + 1, y + slotSize + 1, BORDER_GROUPED);
        g.m_280509_(x, y, x + slotSize, y + slotSize, GROUPED_BG);
        g.m_280509_(x + 1, y + 3, x + 1 + TYPE_BAR_WIDTH, y + slotSize - 3, BORDER_GROUPED);
        // cap turns the grade enum into a readable label; the count below it is prefixed with a
        // multiplication sign.
        String label = cap(gs.grade());
        g.m_280488_(font, label, x + 4, y + 12, TEXT_SECONDARY);
        g.m_280488_(font, "\u00d7" + gs.count(), x + 4, y + 28, 0xFFFFAA00);
    }

    /**
     * Lowercases the enum name, swaps underscores for spaces and uppercases the first character,
     * so SPECIAL_GRADE becomes "Special grade"; enum names are never empty, so charAt(0) always
     * exists.
     */
    public static String cap(Enum<?> e) {
        String n = e.name().toLowerCase().replace("_", " ");
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
}

/*
 * Three-tab client screen for Geto's cursed spirits. It rebuilds its buttons per tab and draws
 * each tab from GetoClientState and CopyClientState on every frame. Storage shows filtered named
 * spirits and grouped clusters in a 7-column grid. Summoned lists active spirits with HP bars and
 * per-spirit recall buttons. Extractions lists Geto-extracted techniques with their remaining
 * uses. Clicks and buttons send GetoUiActionPackets to the server. Batch Uzumaki targets live in a
 * set on the screen that is cleared when the screen closes.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.FilterBar;
import com.talvotra.jujutsuaurolith.client.framework.SpiritSlotGrid;
import com.talvotra.jujutsuaurolith.client.framework.TabbedScreen;
import com.talvotra.jujutsuaurolith.network.GetoNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * 3-tab Geto management screen (Storage, Summoned, Extractions) using the shared
 * {@link TabbedScreen} framework with {@link FilterBar} and {@link SpiritSlotGrid}.
 *
 * Auto-refreshes from {@link GetoClientState} via {@link GetoNetwork.GetoStorageSnapshotPacket}.
 */
public class GetoStorageScreen extends TabbedScreen {
    /**
     * Grid and row geometry in pixels: a slot cell is 56 wide with a 4 gap, so each grid row takes
     * 60 px, and list rows are 22 px tall.
     */
    private static final int COLS = 7;
    private static final int SLOT = 56;
    private static final int GAP = 4;
    private static final int ROW_H = 22;

    private FilterBar filterBar;
    private SpiritSlotGrid spiritGrid;

    // Track uzumaki targets for batch mode
    private final Set<Integer> uzumakiTargets = new HashSet<>();

    public GetoStorageScreen() {
        super(Component.m_237115_("screen.jujutsucraft_aurelionite.geto_storage"),
                List.of("Storage", "Summoned", "Extractions"));
        this.panelW = 500;
        this.panelH = 350;
    }

    @Override
    protected void buildTabWidgets() {
        // Widgets start one tab-row height plus 4 px below the panel top, and content lists start
        // 28 px lower still.
        int y = ty + ROW_H + 4;
        if (currentTab == 0) {
            filterBar = new FilterBar(f_96547_, lx + 10, y, 120);
            m_142416_(filterBar.getSearchBox());
            m_142416_(filterBar.getFilterButton());

            m_142416_(Button.m_253074_(
                    Component.m_237113_("§cRecall All"), b -> send("recall_all"))
                    .m_252987_(lx + panelW - 200, y, 90, 20).m_253136_());

            // The label shows the count at build time, so every change to the set must trigger a
            // rebuild (m_232761_) to update it.
            int targetCount = uzumakiTargets.size();
            m_142416_(Button.m_253074_(
                    Component.m_237113_(targetCount > 0
                            ? "§5Batch Uzumaki (" + targetCount + ")"
                            : "§8Batch Uzumaki (0)"),
                    b -> {
                        if (!uzumakiTargets.isEmpty()) {
                            // Sends every targeted slot in one packet, then empties the set and
                            // rebuilds so the label returns to 0.
                            sendSlots("uzumaki_special",
                                    uzumakiTargets.stream().mapToInt(i -> i).toArray());
                            uzumakiTargets.clear();
                            m_232761_();
                        }
                    })
                    .m_252987_(lx + panelW - 100, y, 90, 20).m_253136_());

            // The grid exists only after tab 0 has been built, and renderStorageTab uses it
            // without a null check.
            spiritGrid = new SpiritSlotGrid(f_96547_,
                    lx + 10, ty + ROW_H + 28 + 4, COLS, SLOT, GAP);

        } else if (currentTab == 1) {
            m_142416_(Button.m_253074_(
                    Component.m_237113_("§cRecall All"), b -> send("recall_all"))
                    .m_252987_(lx + panelW - 100, y, 90, 20).m_253136_());
            List<GetoClientState.NamedSpiritEntry> named = GetoClientState.getNamedSpirits();
            // Recall buttons step by ROW_H from the same start row that renderSummonedTab uses, so
            // each button sits beside its spirit. Non-summoned entries are skipped in both places.
            int ry = ty + ROW_H + 28 + 4;
            for (var s : named) {
                if (!s.summoned()) continue;
                // Copied to a local variable so each lambda captures its own slot.
                int sSlot = s.slot();
                m_142416_(Button.m_253074_(
                        Component.m_237113_("§cRecall"), b -> send("recall_named", sSlot))
                        .m_252987_(lx + panelW - 80, ry, 70, 18).m_253136_());
                ry += ROW_H;
            }
        }
    }

    @Override
    protected int getContentHeight() {
        return switch (currentTab) {
            case 0 -> {
                int named = GetoClientState.getNamedSpirits().size();
                int grouped = GetoClientState.getGroupedSpirits().size();
                // Ceiling division over the 7 columns: 10 named plus 3 grouped gives (13 + 6) / 7
                // = 2 rows, or 120 px.
                int rows = (named + grouped + COLS - 1) / COLS;
                yield rows * (SLOT + GAP);
            }
            case 1 -> (int) GetoClientState.getNamedSpirits().stream()
                    .filter(s -> s.summoned()).count() * ROW_H;
            case 2 -> CopyClientState.getGetoExtractionsOnly().size() * ROW_H;
            default -> 0;
        };
    }

    @Override
    protected void renderTabContent(GuiGraphics g, int y0, int mx, int my) {
        switch (currentTab) {
            case 0 -> renderStorageTab(g, y0, mx, my);
            case 1 -> renderSummonedTab(g, y0, mx, my);
            case 2 -> renderExtractionsTab(g, y0, mx, my);
        }
    }

    private void renderStorageTab(GuiGraphics g, int y0, int mx, int my) {
        // Push the current filter bar state into the client cache
        GetoClientState.setSearchFilter(filterBar != null ? filterBar.getQuery() : "");
        GetoClientState.setGradeFilter(filterBar != null ? filterBar.getGradeFilter() : "ALL");

        List<GetoClientState.NamedSpiritEntry> named = GetoClientState.getNamedSpirits();
        List<GetoClientState.GroupedSpiritEntry> grouped = GetoClientState.getGroupedSpirits();

        if (named.isEmpty() && grouped.isEmpty()) {
            g.m_280488_(f_96547_, "No curses stored.",
                    lx + 14, y0 + 10, 0xFF484E58);
            return;
        }

        spiritGrid.render(g, named, mx, my, true, uzumakiTargets, y0);
        spiritGrid.renderGrouped(g, grouped, mx, my, y0);
    }

    private void renderSummonedTab(GuiGraphics g, int y0, int mx, int my) {
        List<GetoClientState.NamedSpiritEntry> named = GetoClientState.getNamedSpirits();
        boolean any = false;
        int y = y0;
        for (var s : named) {
            if (!s.summoned()) continue;
            any = true;
            // Drawing stops once a row would cross 10 px above the panel's bottom edge.
            if (y + ROW_H > ty + panelH - 10) break;
            // Rows whose top is still above ty + 28 are scrolled out. They are skipped but still
            // advance y, so the rows below keep their positions.
            if (y < ty + ROW_H + 28 - ROW_H) { y += ROW_H; continue; }
            int barColor = switch (s.grade()) {
                case SPECIAL_GRADE -> 0xFFFFD700;
                case GRADE_1, SEMI_1 -> 0xFF55FF55;
                default -> 0xFF888888;
            };
            g.m_280509_(lx + 8, y + 3, lx + 8 + 3, y + ROW_H - 3, barColor);
            g.m_280488_(f_96547_, s.name(), lx + 14, y + 4, 0xFFD0D4DC);
            g.m_280488_(f_96547_, s.grade().name().replace("_", " "), lx + 160, y + 4, 0xFF6A7280);
            // HP bar
            double hp = GetoClientState.getSummonedHp(s.slot());
            double maxHp = GetoClientState.getSummonedMaxHp(s.slot());
            // A spirit without a synced max HP gets no bar, which also avoids dividing by zero.
            if (maxHp > 0) {
                int barX = lx + 250, barW = 100;
                // Ratio thresholds: above 0.6 is green, above 0.3 is orange, otherwise red. At
                // 25/100 the ratio is 0.25, so the bar is red and 25 of 100 px wide.
                int hpColor = hp / maxHp > 0.6 ? 0xFF00AA00 : hp / maxHp > 0.3 ? 0xFFFFAA00 : 0xFFFF4444;
                g.m_280509_(barX, y + 4, barX + barW, y + 14, 0xFF444444);
                g.m_280509_(barX, y + 4, barX + (int) (barW * hp / maxHp), y + 14, hpColor);
                g.m_280488_(f_96547_, String.format("%.0f/%.0f", hp, maxHp), barX + barW + 4, y + 4, 0xFF6A7280);
            }
            y += ROW_H;
        }
        if (!any) {
            g.m_280488_(f_96547_, "No spirits currently summoned.",
                    lx + 14, y0 + 10, 0xFF484E58);
        }
    }

    private void renderExtractionsTab(GuiGraphics g, int y0, int mx, int my) {
        List<YutaCopyService.CopyEntry> extractions = CopyClientState.getGetoExtractionsOnly();
        if (extractions.isEmpty()) {
            g.m_280488_(f_96547_, "No techniques extracted yet.",
                    lx + 14, y0 + 10, 0xFF484E58);
            g.m_280488_(f_96547_, "Use Uzumaki on a special-grade curse.",
                    lx + 14, y0 + 30, 0xFF6A7280);
            return;
        }
        int y = y0;
        for (var e : extractions) {
            if (y + ROW_H > ty + panelH - 10) break;
            // Uses the same scroll-skip and bottom cutoff as the Summoned tab.
            if (y < ty + ROW_H + 28 - ROW_H) { y += ROW_H; continue; }
            g.m_280509_(lx + 8, y + 3, lx + 8 + 3, y + ROW_H - 3, 0xFF7090B0);
            String name = YutaCopyService.getTechniqueDisplayName(e.techniqueId);
            g.m_280488_(f_96547_, name, lx + 14, y + 4, 0xFFD0D4DC);
            int uses = e.uses;
            // 1 becomes "1 use" and 3 becomes "3 uses". Zero or a negative count shows "∞" in a
            // different color.
            String useText = uses > 0 ? uses + " use" + (uses > 1 ? "s" : "") : "∞";
            int useColor = uses > 0 ? 0xFF7090B0 : 0xFF50B090;
            g.m_280488_(f_96547_, useText, lx + panelW - 80 - 3, y + 4, useColor);
            y += ROW_H;
        }
    }

    // ── Interaction ─────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Let tab bar and filter bar get events first
        if (super.m_6375_(mx, my, btn)) return true;

        if (currentTab == 0) {
            int slot = spiritGrid != null ? spiritGrid.hitTest(mx, my) : -1;
            if (slot >= 0) {
                // Plain left click summons the spirit. Shift plus left click toggles it as a batch
                // target. Other buttons over a slot are consumed with no action.
                if (btn == 0 && !m_96638_()) {
                    send("summon_named", slot);
                } else if (btn == 0 && m_96638_()) {
                    toggleTarget(slot);
                }
                return true;
            }
            // Check grouped cluster click
            Object data = spiritGrid != null ? spiritGrid.hitData(mx, my) : null;
            // Any grouped cluster sends the same riffraff action with slot 0, whichever cluster
            // was hit.
            if (data instanceof GetoClientState.GroupedSpiritEntry) {
                send("uzumaki_riffraff", 0);
                return true;
            }
        }
        return false;
    }

    private void toggleTarget(int slot) {
        if (!uzumakiTargets.remove(slot)) {
            uzumakiTargets.add(slot);
        }
        // The rebuild updates the Batch Uzumaki label count.
        m_232761_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The search box gets the key first, so typing is not taken as a screen shortcut. The
        // filter is updated right away after each handled key.
        if (filterBar != null && filterBar.getSearchBox().m_7933_(keyCode, scanCode, modifiers)) {
            GetoClientState.setSearchFilter(filterBar.getQuery());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (filterBar != null && filterBar.getSearchBox().m_5534_(codePoint, modifiers)) {
            GetoClientState.setSearchFilter(filterBar.getQuery());
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    // ── Network ─────────────────────────────────────────────────────────

    private void send(String action) { send(action, 0); }
    /**
     * The single-slot form. The one-argument overload above passes 0 for actions that name no
     * slot.
     */
    private void send(String action, int slot) {
        GetoNetwork.CHANNEL.sendToServer(new GetoNetwork.GetoUiActionPacket(action, slot));
    }
    private void sendSlots(String action, int[] slots) {
        GetoNetwork.CHANNEL.sendToServer(new GetoNetwork.GetoUiActionPacket(action, slots));
    }

    @Override
    public void m_7379_() {
        // Clears the targets so the next opening starts with no batch selection.
        uzumakiTargets.clear();
        super.m_7379_();
    }
}

/*
 * Base screen that draws a centered fixed-size panel with a row of text tabs, a clipped content
 * area that subclasses fill through renderTabContent, and a scrollbar at the right edge.
 * Subclasses report getContentHeight, and the maximum scroll is that height minus the visible list
 * height. The shared ScrollbarHelper keeps the offset used by render and mouse scrolling;
 * switching tabs resets it and reruns init, which recenters the panel and calls buildTabWidgets.
 */
package com.talvotra.jujutsuaurolith.client.framework;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Abstract base class for tabbed GUI screens.
 * Handles tab bar rendering, tab switching, scrollbar management,
 * and delegates tab-specific content to subclasses via abstract methods.
 */
public abstract class TabbedScreen extends Screen implements GuiColors {

    // ---- Shared layout ----
    protected static final int TAB_H = 22;
    protected static final int HEADER_H = 28;
    protected static final int SCROLLBAR_WIDTH = 3;
    protected static final int TYPE_BAR_WIDTH = 3;

    // ---- Shared state ----
    protected final List<String> tabs;
    /**
     * Index into tabs; starts at 0, so the first tab is selected.
     */
    protected int currentTab;
    protected final ScrollbarHelper scrollbar = new ScrollbarHelper(20);

    // ---- Position (computed in init) ----
    protected int lx, ty; // left edge, top edge
    protected int panelW = 480;
    protected int panelH = 320;

    /**
     * Set during init so that a nested call to init, for example from super or buildTabWidgets,
     * returns at once instead of running again.
     */
    private boolean initGuard;

    public TabbedScreen(Component title, List<String> tabs) {
        super(title);
        this.tabs = tabs;
    }

    @Override
    protected void m_7856_() {
        if (initGuard) return;
        initGuard = true;
        // Centers the panel: a 854×480 screen gives lx = (854 − 480) / 2 = 187 and ty = (480 −
        // 320) / 2 = 80.
        this.lx = (this.f_96543_ - panelW) / 2;
        this.ty = (this.f_96544_ - panelH) / 2;
        scrollbar.reset();
        super.m_7856_();
        buildTabWidgets();
        initGuard = false;
    }

    /** Override to add type filter buttons etc. */
    protected void buildTabWidgets() {}

    @Override
    public boolean m_7043_() { return false; }

    // ---- Subclasses override to provide content height ----
    protected int getContentHeight() { return 0; }

    // ---- List area ----
    protected int getListTop() {
        // Below the tab row and header plus 4 px: with ty 80 this is 134, and the bottom at 80 +
        // 320 − 10 = 390 leaves 256 visible pixels.
        return ty + TAB_H + HEADER_H + 4;
    }

    protected int getListBottom() {
        return ty + panelH - 10;
    }

    protected int getMaxScroll() {
        int visibleH = getListBottom() - getListTop();
        // With 256 visible pixels, content 400 px high allows 144 px of scroll, and content
        // shorter than 256 allows none.
        return Math.max(0, getContentHeight() - visibleH);
    }

    protected void drawTabBar(GuiGraphics g, int mx, int my) {
        // Tabs are 120 px wide on a 125 px step starting 10 px in; the click test in m_6375_
        // repeats this geometry, so both must change together.
        int tx = lx + 10;
        for (int i = 0; i < tabs.size(); i++) {
            boolean sel = i == currentTab;
            if (sel) {
                g.m_280509_(tx, ty + 2, tx + 120, ty + TAB_H - 2, 0xFF7090B0);
            }
            g.m_280488_(this.f_96547_, tabs.get(i), tx + 10, ty + 7,
                    sel ? 0xFFFFFFFF : 0xFF6A7280);
            tx += 125;
        }
    }

    /** Called when user clicks a tab. Default: switch tab, reset scroll, rebuild widgets. */
    protected void onTabClick(int index) {
        // Clicking the already selected tab does nothing, keeping its scroll position.
        if (index != currentTab) {
            currentTab = index;
            scrollbar.reset();
            m_232761_();
        }
    }

    /** Subclasses render their tab-specific content here. */
    protected abstract void renderTabContent(GuiGraphics g, int listTop, int mx, int my);

    // ---- Scrollbar ----
    protected void drawScrollbar(GuiGraphics g) {
        // Places the scrollbar 6 px in from the panel's right edge.
        int sx = lx + panelW - 6 - SCROLLBAR_WIDTH;
        int totalHeight = getContentHeight();
        ScrollbarHelper.render(g, sx, getListTop(), getListBottom(),
                totalHeight, getMaxScroll(), scrollbar.getOffset(), 0xFF7090B0);
    }

    // ---- Main render ----
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);

        // Background
        g.m_280509_(lx, ty, lx + panelW, ty + panelH, 0xF0121419);
        g.m_280509_(lx, ty, lx + panelW, ty + 1, 0xFF3A3F48);
        g.m_280509_(lx, ty, lx + 1, ty + panelH, 0xFF3A3F48);
        g.m_280509_(lx, ty + panelH - 1, lx + panelW, ty + panelH, 0xFF3A3F48);
        g.m_280509_(lx + panelW - 1, ty, lx + panelW, ty + panelH, 0xFF3A3F48);

        // Tab bar
        drawTabBar(g, mx, my);

        // Header region
        int headerY = ty + TAB_H + HEADER_H;
        // Separator line at the bottom of the header; the clipped content area starts here.
        g.m_280509_(lx + 8, headerY, lx + panelW - 8, headerY + 1, 0xFF202428);

        // Content
        g.m_280588_(lx + 2, headerY, lx + panelW - 2, ty + panelH - 10);
        renderTabContent(g, getListTop() - scrollbar.getOffset(), mx, my);
        g.m_280618_();

        // Scrollbar
        drawScrollbar(g);

        // Called last so the screen's widgets draw over the panel and content.
        super.m_88315_(g, mx, my, pt);
    }

    // ---- Input ----
    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Tab clicks
        int tx = lx + 10;
        for (int i = 0; i < tabs.size(); i++) {
            // A click on a tab is consumed here and never reaches the widgets.
            if (mx >= tx && mx <= tx + 120 && my >= ty + 2 && my <= ty + TAB_H - 2)  {
                onTabClick(i);
                return true;
            }
            tx += 125;
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Scrolling goes only to the helper, bounded by the current maximum, and is never passed
        // to super.
        return scrollbar.mouseScrolled(delta, getMaxScroll());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            // Returning true keeps super from also handling the key.
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}

/*
 * Draws a scrollable panel of the moves in a CyclerSnapshot and lets the user hide or show each
 * move, reorder it, bind or clear its hotkey, reset the list or toggle an overlay, sending every
 * change through AurolithNetwork. The screen never edits the snapshot itself; it redraws once
 * updateSnapshot supplies a new one. layoutPanel sizes and centres the panel from the screen and
 * the move text, and every Rect getter derives from those layout fields, so drawing, tooltips and
 * hit-testing always agree on positions. Hotkey capture is delegated to a CaptureState that sees
 * keys and clicks before the normal handlers, and a drag mode replaces the panel with a hint until
 * the next click or key 256.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.CaptureState;
import com.talvotra.jujutsuaurolith.client.framework.CustomButton;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownDisplayUtil;
import com.talvotra.jujutsuaurolith.cycler.CyclerAction;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.CyclerSnapshot;
import com.talvotra.jujutsuaurolith.geto.GetoLabelUtil;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Layout constants are in GUI pixels; the panel shrinks from PANEL_WIDTH and PANEL_HEIGHT towards
 * the minimums only when the screen minus SCREEN_MARGIN on each side is too small.
 */
public final class CyclerScreen extends Screen {
    private static final int PANEL_WIDTH = 468;
    private static final int PANEL_HEIGHT = 232;
    private static final int MIN_PANEL_WIDTH = 360;
    private static final int MIN_PANEL_HEIGHT = 172;
    private static final int SCREEN_MARGIN = 12;
    private static final int HEADER_HEIGHT = 28;
    private static final int ROW_HEIGHT = 25;
    private static final int BUTTON_WIDTH = 26;
    private static final int BUTTON_HEIGHT = 14;
    private static final int HOTKEY_BUTTON_WIDTH = 54;
    private static final int HEADER_BUTTON_WIDTH = 58;
    private static final int VISUAL_TOGGLE_BUTTON_WIDTH = 82;
    private static final int DRAG_BUTTON_WIDTH = 54;
    private static final int HELP_BUTTON_SIZE = 14;

    /**
     * Replaced whole by updateSnapshot; the move list it holds is read on every frame, click and
     * scroll.
     */
    private CyclerSnapshot snapshot;
    /**
     * left, top, panelWidth and panelHeight stay zero until layoutPanel first runs, and every Rect
     * getter builds on them.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Index of the first move shown; getVisibleMoves re-bounds it, so a stale value after the list
     * shrinks still gives a valid range.
     */
    private int scrollOffset;
    /**
     * The first callback sends the captured key code for a move id; the second sends -1, which is
     * the same value a right-click on a hotkey button sends to clear the binding.
     */
    private final CaptureState captureState = new CaptureState(
            (id, kc) -> AurolithNetwork.sendCyclerBindHotkey(id, kc),
            id -> AurolithNetwork.sendCyclerBindHotkey(id, -1),
            CaptureState.EscapeBehavior.CANCEL
    );

    /**
     * Set only by the drag button; while true, keys and clicks do nothing but call m_7379_, and
     * rendering shows only the dim overlay and hint.
     */
    private boolean dragMode;

    public boolean isInDragMode() {
        return dragMode;
    }

    /**
     * Layout is not computed here; it waits for the m_7856_ override, because the panel width
     * depends on measuring text with f_96547_.
     */
    public CyclerScreen(CyclerSnapshot snapshot) {
        super(Component.m_237115_("screen.jujutsucraft_aurelionite.cycler"));
        this.snapshot = snapshot;
    }

    /**
     * Re-layout comes first because the preferred width depends on the new move names, and the
     * scroll bound depends on the new move count. A capture in progress is cancelled when its move
     * id is no longer in the list, so a key pressed afterwards cannot be bound to a move that has
     * gone.
     */
    public void updateSnapshot(CyclerSnapshot snapshot) {
        this.snapshot = snapshot;
        layoutPanel();
        this.scrollOffset = Mth.m_14045_(this.scrollOffset, 0, this.getMaxScroll());
        if (this.captureState.isCapturing() && snapshot.moves().stream().noneMatch(move -> move.id().equals(this.captureState.getCapturingId()))) {
            this.captureState.cancelCapture();
        }
    }

    @Override
    protected void m_7856_() {
        // Layout and the scroll bound are recomputed each time this override runs, so the panel
        // follows the current f_96543_ and f_96544_.
        super.m_7856_();
        this.layoutPanel();
        this.scrollOffset = Mth.m_14045_(this.scrollOffset, 0, this.getMaxScroll());
    }

    private void layoutPanel() {
        // Both axes are fitted the same way, then the panel is centred; with f_96543_ = 854, the
        // width is 468 and left = (854 - 468) / 2 = 193.
        this.panelWidth = this.fitDimension(this.f_96543_, this.computePreferredPanelWidth(), MIN_PANEL_WIDTH, SCREEN_MARGIN);
        this.panelHeight = this.fitDimension(this.f_96544_, PANEL_HEIGHT, MIN_PANEL_HEIGHT, SCREEN_MARGIN);
        this.left = (this.f_96543_ - this.panelWidth) / 2;
        this.top = (this.f_96544_ - this.panelHeight) / 2;
    }

    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // In drag mode every key is consumed, and only key code 256 does anything, so no capture
        // or default handling can run.
        if (this.dragMode) {
            if (keyCode == 256) this.m_7379_();
            return true;
        }
        // A capture in progress gets the key before the 256 check, so that key can end the capture
        // (CaptureState is built with EscapeBehavior.CANCEL) instead of reaching m_7379_.
        if (this.captureState.keyPressed(keyCode)) return true;
        if (keyCode == 256) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With nothing to scroll the event is not consumed; otherwise one row moves per event
        // whatever the size of delta, and a positive delta lowers the offset. With 10 moves and 6
        // visible rows the offset ranges over 0 to 4.
        if (this.getMaxScroll() <= 0) {
            return false;
        }
        this.scrollOffset = Mth.m_14045_(this.scrollOffset - (int)Math.signum(delta), 0, this.getMaxScroll());
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Any click, of any button, leaves drag mode through m_7379_ rather than just clearing the
        // flag.
        if (this.dragMode) {
            this.m_7379_();
            return true;
        }
        // While a capture is active CaptureState sees the click first, so the buttons below do not
        // react until it lets the click through.
        if (this.captureState.mouseClicked(button)) return true;
        // Only buttons 0 and 1 are hit-tested here; header buttons other than the copy button need
        // button 0, while row buttons other than the hotkey button act on either.
        if (button != 0 && button != 1) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (button == 0 && this.getResetButtonRect().contains(mouseX, mouseY)) {
            AurolithNetwork.sendCyclerAction(CyclerAction.RESET, "");
            return true;
        }
        if (button == 0 && this.getDragButtonRect().contains(mouseX, mouseY)) {
            this.dragMode = true;
            return true;
        }
        if (button == 0 && this.getVisualToggleRect().contains(mouseX, mouseY)) {
            AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
            return true;
        }
        // The copy-hotkey button is only hit-tested while CopyClientState reports copies, matching
        // the condition under which it is drawn.
        if (CopyClientState.hasCopies() && this.getCopyHotkeyButtonRect().contains(mouseX, mouseY)) {
            this.f_96541_.m_91152_(new CopyHotkeyConfigScreen());
            return true;
        }

        List<CyclerMoveSnapshot> visibleMoves = this.getVisibleMoves();
        // Rows are matched by their visible index, not their index in the full list, so the same
        // index feeds every Rect getter. A row is skipped first when the click is outside it, and
        // the button checks follow in the order toggle, hotkey, up, down; a click inside a row
        // that misses all four buttons falls through to the default handler.
        for (int index = 0; index < visibleMoves.size(); ++index) {
            CyclerMoveSnapshot move = visibleMoves.get(index);
            Rect rowRect = this.getRowRect(index);
            if (!rowRect.contains(mouseX, mouseY)) {
                continue;
            }
            if (this.getToggleRect(index).contains(mouseX, mouseY)) {
                AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE, move.id());
                return true;
            }
            // Moves the editor cannot bind fall through to the up and down checks; right-click
            // clears the binding at once, while left-click starts a capture that the next key or
            // click completes.
            if (this.getHotkeyRect(index).contains(mouseX, mouseY) && isEditorHotkeyBindable(move)) {
                if (button == 1) {
                    AurolithNetwork.sendCyclerBindHotkey(move.id(), -1);
                } else {
                    this.captureState.startCapture(move.id());
                }
                return true;
            }
            if (this.getUpRect(index).contains(mouseX, mouseY)) {
                AurolithNetwork.sendCyclerAction(CyclerAction.MOVE_UP, move.id());
                return true;
            }
            if (this.getDownRect(index).contains(mouseX, mouseY)) {
                AurolithNetwork.sendCyclerAction(CyclerAction.MOVE_DOWN, move.id());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drag mode draws a translucent full-screen fill and a centred hint instead of the panel,
        // then returns before the panel, rows and tooltips are drawn.
        if (this.dragMode) {
            guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x40000000);
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.drag_hint"), this.f_96543_ / 2, this.f_96544_ / 2, 0xFFC9D4E0);
            super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }
        // Order matters: background, panel, header, rows and copy button first, then the default
        // rendering, then the tooltip last so it sits on top of everything.
        this.m_280273_(guiGraphics);
        this.drawPanel(guiGraphics);
        this.drawHeader(guiGraphics);
        this.drawMoveRows(guiGraphics, mouseX, mouseY);
        if (CopyClientState.hasCopies()) {
            Rect copyRect = this.getCopyHotkeyButtonRect();
            boolean hovered = copyRect.contains(mouseX, mouseY);
            drawButton(guiGraphics, copyRect, hovered ? 0xFF8FB8D8 : 0xFF9D835A,
                    0xFF2D3440, hovered ? 0xAA243240 : 0x88202630);
            guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(GetoLabelUtil.getTechniqueLabel()),
                    copyRect.centerX(), copyRect.y + 3, 0xFFF1E7D0);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    private void drawPanel(GuiGraphics guiGraphics) {
        // The gradient extends 12 px beyond the panel on every side, and two fills inset by one
        // pixel follow to give the panel a faint inner border before the frame.
        guiGraphics.m_280024_(this.left - 12, this.top - 12, this.left + this.panelWidth + 12, this.top + this.panelHeight + 12, 0x96070B12, 0xD00C1018);
        guiGraphics.m_280509_(this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight, 0xF0141820);
        guiGraphics.m_280509_(this.left + 1, this.top + 1, this.left + this.panelWidth - 1, this.top + this.panelHeight - 1, 0xEC171D27);
        drawFrame(guiGraphics, this.left, this.top, this.panelWidth, this.panelHeight, 0xFF8F7A58, 0xFF2D3440);
        // A one-pixel line at HEADER_HEIGHT separates the header buttons from the move list.
        guiGraphics.m_280509_(this.left + 12, this.top + HEADER_HEIGHT, this.left + this.panelWidth - 12, this.top + HEADER_HEIGHT + 1, 0x3455B682);
    }

    private void drawHeader(GuiGraphics guiGraphics) {
        Rect dragRect = this.getDragButtonRect();
        drawButton(guiGraphics, dragRect, 0xFF7EA5C8, 0xFF2D3440, 0x88202A35);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.drag_hud"),
                dragRect.centerX(), dragRect.y + 4, 0xFFE7F4FF);

        Rect visualRect = this.getVisualToggleRect();
        drawButton(guiGraphics, visualRect, this.snapshot.overlayVisible() ? 0xFF8FB8D8 : 0xFF7D868F,
                0xFF2D3440, this.snapshot.overlayVisible() ? 0xAA243240 : 0x88202630);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_(this.snapshot.overlayVisible() ? "screen.jujutsucraft_aurelionite.cycler.hud_on" : "screen.jujutsucraft_aurelionite.cycler.hud_off"),
                visualRect.centerX(), visualRect.y + 4, this.snapshot.overlayVisible() ? 0xFFE7F4FF : 0xFFE1E7EC);

        Rect resetRect = this.getResetButtonRect();
        drawButton(guiGraphics, resetRect, 0xFFC4A46C, 0xFF2D3440, 0xAA644F2B);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.reset"),
                resetRect.centerX(), resetRect.y + 4, 0xFFF1E7D0);

        Rect helpRect = this.getHelpButtonRect();
        drawButton(guiGraphics, helpRect, 0xFF7EA5C8, 0xFF2D3440, 0x88202A35);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("?"), helpRect.centerX(), helpRect.y + 3, 0xFFE7F4FF);

        // The label gets at least 56 px, measured up to the drag button.
        int maxTechniqueWidth = Math.max(56, dragRect.x - (this.left + 14) - 8);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(this.trimToWidth(this.snapshot.techniqueLabel(), maxTechniqueWidth)), this.left + 14, this.top + 10, 0xC9D4E0, false);
    }

    private void drawMoveRows(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        List<CyclerMoveSnapshot> visibleMoves = this.getVisibleMoves();
        for (int index = 0; index < visibleMoves.size(); ++index) {
            CyclerMoveSnapshot move = visibleMoves.get(index);
            Rect rowRect = this.getRowRect(index);
            CyclerMoveDisplayType displayType = CyclerMoveDisplayType.fromSnapshot(move);
            // Row colours follow a fixed priority: a disabled move wins over an unusable one, an
            // unusable one over hover, and only an enabled, usable, unhovered row takes its
            // display type's colours. A disabled row ignores hover.
            boolean hovered = rowRect.contains(mouseX, mouseY);
            int border;
            int fill;
            if (!move.enabled()) {
                border = 0xFF515B69;
                fill = 0x66161B22;
            } else if (!move.usable()) {
                border = 0xFF8F4A4A;
                fill = hovered ? 0x884A1A22 : 0x663A1317;
            } else if (hovered) {
                border = 0xFF68798F;
                fill = 0xA0202730;
            } else {
                border = borderForType(displayType);
                fill = fillForType(displayType);
            }

            guiGraphics.m_280509_(rowRect.x, rowRect.y, rowRect.x + rowRect.width, rowRect.y + rowRect.height, fill);
            drawFrame(guiGraphics, rowRect.x, rowRect.y, rowRect.width, rowRect.height, border, 0xFF2D3440);
            int textColor;
            if (!move.enabled()) {
                textColor = 0x7F8A99;
            } else if (!move.usable()) {
                textColor = 0xFFAA7A7A;
            } else {
                textColor = textColorForType(displayType);
            }
            // Name and meta text are bounded by the hotkey button's left edge; with panelWidth 468
            // the row is 440 wide, the hotkey button starts at row.x + 272, and the text gets 272
            // - 14 = 258 px, never less than 54.
            int actionStartX = this.getHotkeyRect(index).x;
            int textWidth = Math.max(54, actionStartX - rowRect.x - 14);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(this.trimToWidth(move.displayName(), textWidth)), rowRect.x + 8, rowRect.y + 4, textColor, false);
            int metaColor;
            if (!move.enabled()) {
                metaColor = 0x7F8A99;
            } else if (!move.usable()) {
                metaColor = 0xFFAA7A7A;
            } else {
                metaColor = metaColorForType(displayType);
            }
            String meta = buildMoveMetaText(move);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(this.trimToWidth(meta, textWidth)), rowRect.x + 8, rowRect.y + 15, metaColor, false);
            // The hotkey button is highlighted only for bindable moves that are either being
            // captured now or already have a code of 0 or more.
            this.drawSmallActionButton(guiGraphics, this.getHotkeyRect(index),
                    Component.m_237113_(this.getHotkeyLabel(move)), hovered,
                    isEditorHotkeyBindable(move) && (this.captureState.getCapturingId() != null && this.captureState.getCapturingId().equals(move.id()) || move.hotkeyCode() >= 0));
            this.drawSmallActionButton(guiGraphics, this.getToggleRect(index),
                    move.enabled() ? Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.hide") : Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.show"),
                    hovered, false);
            this.drawSmallActionButton(guiGraphics, this.getUpRect(index), Component.m_237113_("^"), hovered, false);
            this.drawSmallActionButton(guiGraphics, this.getDownRect(index), Component.m_237113_("v"), hovered, false);
        }
    }

    private void drawSmallActionButton(GuiGraphics guiGraphics, Rect rect, Component label, boolean hovered, boolean active) {
        // active takes precedence over hovered for both frame and fill; hover only changes the
        // unhighlighted look.
        int lightColor = active ? 0xFF8FB8D8 : (hovered ? 0xFFD8B670 : 0xFF9D835A);
        int fillColor = active ? 0xAA243240 : (hovered ? 0xAA2C3139 : 0x88202630);
        int textColor = active ? 0xFFE7F4FF : 0xFFF1E7D0;
        drawButton(guiGraphics, rect, lightColor, 0xFF2D3440, fillColor);
        guiGraphics.m_280653_(this.f_96547_, label, rect.centerX(), rect.y + 3, textColor);
    }

    private void drawButton(GuiGraphics guiGraphics, Rect rect, int lightColor, int darkColor, int fillColor) {
        guiGraphics.m_280509_(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, fillColor);
        drawFrame(guiGraphics, rect.x, rect.y, rect.width, rect.height, lightColor, darkColor);
    }

    /**
     * Tooltips are checked in priority order and only the first match is drawn: header buttons,
     * the copy button, help, then rows.
     */
    private void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.getResetButtonRect().contains(mouseX, mouseY)) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.reset_tooltip"), mouseX, mouseY);
            return;
        }
        if (this.getVisualToggleRect().contains(mouseX, mouseY)) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_(this.snapshot.overlayVisible() ? "screen.jujutsucraft_aurelionite.cycler.hud_tooltip_hide" : "screen.jujutsucraft_aurelionite.cycler.hud_tooltip_show"), mouseX, mouseY);
            return;
        }
        if (CopyClientState.hasCopies() && this.getCopyHotkeyButtonRect().contains(mouseX, mouseY)) {
            guiGraphics.m_280557_(this.f_96547_,
                Component.m_237113_("Assign hotkeys to your copy techniques"), mouseX, mouseY);
            return;
        }
        if (this.getHelpButtonRect().contains(mouseX, mouseY)) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.hint"), mouseX, mouseY);
            return;
        }
        List<CyclerMoveSnapshot> visibleMoves = this.getVisibleMoves();
        for (int index = 0; index < visibleMoves.size(); ++index) {
            CyclerMoveSnapshot move = visibleMoves.get(index);
            // The hotkey button lies inside its row, so it is checked before the row test;
            // otherwise the row summary would cover it. Hovering a row shows its name, enabled
            // state, cost, cooldown and, when a code of 0 or more is set, the bound key.
            if (this.getHotkeyRect(index).contains(mouseX, mouseY)) {
                if (!isEditorHotkeyBindable(move)) {
                    guiGraphics.m_280557_(this.f_96547_, Component.m_237113_("Handled by domain hotkey"), mouseX, mouseY);
                    return;
                }
                String keyText = move.hotkeyCode() >= 0 ? CustomButton.formatHotkeyLabel(move.hotkeyCode()) : Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.hotkey_unbound").getString();
                guiGraphics.m_280677_(this.f_96547_, List.of(Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.hotkey_tooltip_primary"), Component.m_237113_(keyText), Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.hotkey_tooltip_secondary")), Optional.empty(), mouseX, mouseY);
                return;
            }
            if (!this.getRowRect(index).contains(mouseX, mouseY)) continue;
            List<Component> lines = new ArrayList<Component>();
            lines.add(Component.m_237113_(move.displayName()));
            lines.add(Component.m_237115_(move.enabled() ? "screen.jujutsucraft_aurelionite.cycler.enabled" : "screen.jujutsucraft_aurelionite.cycler.disabled"));
            lines.add(Component.m_237113_("Cost " + move.displayCost()));
            lines.add(Component.m_237113_("Cooldown " + formatCooldownTicks(move.cooldownTicks())));
            if (move.hotkeyCode() >= 0) {
                lines.add(Component.m_237110_("screen.jujutsucraft_aurelionite.cycler.hotkey_bound", new Object[]{CustomButton.formatHotkeyLabel(move.hotkeyCode())}));
            }
            guiGraphics.m_280677_(this.f_96547_, lines, Optional.empty(), mouseX, mouseY);
            return;
        }
    }

    private List<CyclerMoveSnapshot> getVisibleMoves() {
        // Returns a subList view of the snapshot's list covering at most getVisibleRowCount moves
        // from the scroll position; the start is bounded by size minus visible rows, so the last
        // page is always full when there are enough moves.
        if (this.snapshot.moves().isEmpty()) {
            return List.of();
        }
        int visibleRows = this.getVisibleRowCount();
        int start = Mth.m_14045_(this.scrollOffset, 0, Math.max(this.snapshot.moves().size() - visibleRows, 0));
        int end = Math.min(start + visibleRows, this.snapshot.moves().size());
        return this.snapshot.moves().subList(start, end);
    }

    /**
     * Counts whole rows that do not fit; 10 moves with 6 visible rows gives 4, and a list that
     * fits gives 0.
     */
    private int getMaxScroll() {
        return Math.max(this.snapshot.moves().size() - this.getVisibleRowCount(), 0);
    }

    /**
     * The three header buttons are anchored to the panel's right edge; with panelWidth 468 they
     * span left + 248 to 302 (drag), 306 to 388 (visual) and 396 to 454 (reset), leaving small
     * gaps between them.
     */
    private Rect getResetButtonRect() {
        return new Rect(this.left + this.panelWidth - 72, this.top + 7, HEADER_BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private Rect getVisualToggleRect() {
        return new Rect(this.left + this.panelWidth - 162, this.top + 7, VISUAL_TOGGLE_BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private Rect getDragButtonRect() {
        return new Rect(this.left + this.panelWidth - 220, this.top + 7, DRAG_BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private Rect getHelpButtonRect() {
        return new Rect(this.left + this.panelWidth - 24, this.top + this.panelHeight - 24, HELP_BUTTON_SIZE, HELP_BUTTON_SIZE);
    }

    /**
     * Rows are pitched ROW_HEIGHT (25 px) apart but drawn 18 px tall, which leaves a 7 px gap;
     * visible index 2 starts at getListTop() + 50.
     */
    private Rect getRowRect(int visibleIndex) {
        int rowY = this.getListTop() + visibleIndex * ROW_HEIGHT;
        return new Rect(this.left + 14, rowY, this.panelWidth - 28, 18);
    }

    /**
     * Row buttons are placed from the row's right edge; in a 440 px row they sit at 272 to 326
     * (hotkey), 330 to 372 (toggle), 378 to 404 (up) and 408 to 434 (down).
     */
    private Rect getToggleRect(int visibleIndex) {
        Rect row = this.getRowRect(visibleIndex);
        return new Rect(row.x + row.width - 110, row.y + 2, 42, BUTTON_HEIGHT);
    }

    private Rect getHotkeyRect(int visibleIndex) {
        Rect row = this.getRowRect(visibleIndex);
        return new Rect(row.x + row.width - 168, row.y + 2, HOTKEY_BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private Rect getUpRect(int visibleIndex) {
        Rect row = this.getRowRect(visibleIndex);
        return new Rect(row.x + row.width - 62, row.y + 2, BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private Rect getDownRect(int visibleIndex) {
        Rect row = this.getRowRect(visibleIndex);
        return new Rect(row.x + row.width - 32, row.y + 2, BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * Top and left edges take lightColor and bottom and right take darkColor, each one pixel wide,
     * so the frame reads as raised.
     */
    private void drawFrame(GuiGraphics guiGraphics, int x, int y, int width, int height, int lightColor, int darkColor) {
        guiGraphics.m_280509_(x, y, x + width, y + 1, lightColor);
        guiGraphics.m_280509_(x, y, x + 1, y + height, lightColor);
        guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, darkColor);
        guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, darkColor);
    }

    /**
     * Label priority: "N/A" for moves this editor cannot bind, "..." while this move is being
     * captured, the bind text when the code is negative, otherwise the shortened key name.
     */
    private String getHotkeyLabel(CyclerMoveSnapshot move) {
        if (!isEditorHotkeyBindable(move)) {
            return "N/A";
        }
        if (this.captureState.getCapturingId() != null && this.captureState.getCapturingId().equals(move.id())) {
            return "...";
        }
        if (move.hotkeyCode() < 0) {
            return Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.bind").getString();
        }
        return CustomButton.shortenHotkeyLabel(CustomButton.formatHotkeyLabel(move.hotkeyCode()));
    }

    private int getListTop() {
        return this.top + HEADER_HEIGHT + 12;
    }

    private int getListBottom() {
        return this.top + this.panelHeight - 32;
    }

    private Rect getCopyHotkeyButtonRect() {
        return new Rect(this.left + 12, this.top + this.panelHeight - 24, 82, BUTTON_HEIGHT);
    }

    /**
     * The list runs from top + 40 to top + panelHeight - 32; at the full height of 232 that is 160
     * px, or 6 rows, and at least one row is always reported even on a very short panel.
     */
    private int getVisibleRowCount() {
        return Math.max(1, (this.getListBottom() - this.getListTop()) / ROW_HEIGHT);
    }

    /**
     * available never drops below 180; when it is under the minimum it is returned as is,
     * otherwise preferred is capped by it. With margin 12: a size of 300 gives 276 (below 360, so
     * 276), 854 gives min(468, 830) = 468, and 150 gives 180.
     */
    private int fitDimension(int screenSize, int preferred, int minimum, int margin) {
        int available = Math.max(180, screenSize - margin * 2);
        if (available < minimum) {
            return available;
        }
        return Math.min(preferred, available);
    }

    /**
     * The widest name or meta text plus 210 px for the row padding and buttons raises the width
     * above PANEL_WIDTH; a text width of 300 asks for 510, which fitDimension may still cut down.
     * snapshot is checked for null because layout can run before a snapshot is set.
     */
    private int computePreferredPanelWidth() {
        int preferred = PANEL_WIDTH;
        if (this.snapshot != null && !this.snapshot.moves().isEmpty()) {
            for (CyclerMoveSnapshot move : this.snapshot.moves()) {
                int textWidth = Math.max(this.f_96547_.m_92895_(move.displayName()), this.f_96547_.m_92895_(buildMoveMetaText(move)));
                preferred = Math.max(preferred, textWidth + 210);
            }
            return preferred;
        }
        return preferred;
    }

    /**
     * Shared by row drawing and width measurement, so the measured text and the drawn text always
     * match.
     */
    private static String buildMoveMetaText(CyclerMoveSnapshot move) {
        return "Cost " + move.displayCost() + "  CD " + formatCooldownTicks(move.cooldownTicks());
    }

    private static String formatCooldownTicks(int ticks) {
        String text = TechniqueCooldownDisplayUtil.formatTicksAsSeconds(ticks);
        // A blank result from formatTicksAsSeconds is shown as "0", so the row never ends in an
        // empty cooldown field.
        return text.isBlank() ? "0" : text;
    }

    // Native moves 20 and 21 are bound through the domain hotkey, not this editor.
    private static boolean isEditorHotkeyBindable(CyclerMoveSnapshot move) {
        // A null move, a custom move, or any id without the "native:" prefix counts as bindable.
        if (move == null || move.custom() || !move.id().startsWith("native:")) {
            return true;
        }
        return !"native:20".equals(move.id()) && !"native:21".equals(move.id());
    }

    /**
     * The four colour switches map each display type to a palette entry; a constant outside the
     * five cases throws instead of returning a colour.
     */
    private static int borderForType(CyclerMoveDisplayType type) {
        int color;
        switch (type) {
            case PUNCH: {
                color = 0xFF78808F;
                break;
            }
            case PHYSICAL: {
                color = 0xFFB08050;
                break;
            }
            case TECHNIQUE: {
                color = 0xFF5078A8;
                break;
            }
            case DOMAIN: {
                color = 0xFF3A4A7A;
                break;
            }
            case NEUTRAL: {
                color = 0xFF68798F;
                break;
            }
            default: {
                throw new IncompatibleClassChangeError();
            }
        }
        return color;
    }

    private static int fillForType(CyclerMoveDisplayType type) {
        int color;
        switch (type) {
            case PUNCH: {
                color = 0x8A202630;
                break;
            }
            case PHYSICAL: {
                color = 0x8A2E2418;
                break;
            }
            case TECHNIQUE: {
                color = 0x8A182430;
                break;
            }
            case DOMAIN: {
                color = 0x8A16202A;
                break;
            }
            case NEUTRAL: {
                color = 0x8A1B2430;
                break;
            }
            default: {
                throw new IncompatibleClassChangeError();
            }
        }
        return color;
    }

    private static int textColorForType(CyclerMoveDisplayType type) {
        int color;
        switch (type) {
            case PUNCH: {
                color = 0xFFC4CBD4;
                break;
            }
            case PHYSICAL: {
                color = 0xFFE6A35C;
                break;
            }
            case TECHNIQUE: {
                color = 0xFF8FD3FF;
                break;
            }
            case DOMAIN: {
                color = 0xFF6080D8;
                break;
            }
            case NEUTRAL: {
                color = 0xFFF0E6D3;
                break;
            }
            default: {
                throw new IncompatibleClassChangeError();
            }
        }
        return color;
    }

    private static int metaColorForType(CyclerMoveDisplayType type) {
        int color;
        switch (type) {
            case PUNCH: {
                color = 0xFF88909E;
                break;
            }
            case PHYSICAL: {
                color = 0xFFD8C278;
                break;
            }
            case TECHNIQUE: {
                color = 0xFFA0B0C8;
                break;
            }
            case DOMAIN: {
                color = 0xFF7888B0;
                break;
            }
            case NEUTRAL: {
                color = 0xFF97A7B9;
                break;
            }
            default: {
                throw new IncompatibleClassChangeError();
            }
        }
        return color;
    }

    /**
     * Null, empty text or a width of 0 or less gives the empty string. Longer text is cut to the
     * prefix m_92834_ returns for the width minus the width of "...", then "..." is appended,
     * unless that prefix is empty, in which case nothing is drawn.
     */
    private String trimToWidth(String text, int pixelWidth) {
        if (text == null || text.isEmpty() || pixelWidth <= 0) {
            return "";
        }
        if (this.f_96547_.m_92895_(text) <= pixelWidth) {
            return text;
        }
        String trimmed = this.f_96547_.m_92834_(text, Math.max(0, pixelWidth - this.f_96547_.m_92895_("...")));
        return trimmed.isEmpty() ? "" : trimmed + "...";
    }

    /**
     * Hit areas include both edges, so a Rect of width 26 accepts 27 pixel positions across;
     * centerX rounds down for odd widths.
     */
    private record Rect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= (double)this.x && mouseX <= (double)(this.x + this.width) && mouseY >= (double)this.y && mouseY <= (double)(this.y + this.height);
        }

        private int centerX() {
            return this.x + this.width / 2;
        }
    }
}

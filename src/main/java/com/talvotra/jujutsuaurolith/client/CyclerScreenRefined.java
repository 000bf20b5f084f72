/*
 * Shows the moves of a cycler snapshot in a scrollable panel, where the player can hide or show
 * moves, bind hotkeys, reorder rows, reset, switch the HUD overlay and enter a HUD-positioning
 * mode. The screen never edits the snapshot: each action goes out through AurolithNetwork, and the
 * new state only appears when updateSnapshot is called. Drawing and hit-testing use the same Rect
 * helpers, all built from left, top, panelWidth, panelHeight and the scroll offset, so layoutPanel
 * must run before the first frame or click. Clicks are checked in a fixed order: hotkey capture,
 * drag mode, header, footer, scrollbar, then rows. A row drag is tracked locally by Y and sent on
 * release as repeated MOVE_UP or MOVE_DOWN actions.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.CaptureState;
import com.talvotra.jujutsuaurolith.client.framework.CustomButton;
import com.talvotra.jujutsuaurolith.client.framework.GuiColors;
import com.talvotra.jujutsuaurolith.client.framework.ScrollbarHelper;
import com.talvotra.jujutsuaurolith.client.framework.SoundHelper;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownDisplayUtil;
import com.talvotra.jujutsuaurolith.cycler.CyclerAction;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.CyclerSnapshot;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class CyclerScreenRefined extends Screen implements GuiColors {
    private static final int SCREEN_MARGIN = 12;
    private static final int HEADER_HEIGHT = 24;
    private static final int ROW_HEIGHT = 22;
    private static final int BUTTON_HEIGHT = 14;
    private static final int TOGGLE_WIDTH = 38;
    private static final int HOTKEY_BUTTON_WIDTH = 30;
    private static final int TYPE_BAR_WIDTH = 2;
    private static final int DRAG_HANDLE_WIDTH = 14;
    private static final int FOOTER_HEIGHT = 34;
    private static final int SCROLLBAR_WIDTH = 3;
    /**
     * Right-side space kept free in each row so the drag handle, hotkey and toggle buttons end
     * left of the scrollbar track, which starts 9 pixels from the panel's right edge.
     */
    private static final int RIGHT_PADDING = 17;

    /**
     * Colours for the thin bar at the left of a usable row, picked by typeColorFor from the move
     * id prefix and the physical flag.
     */
    private static final int TYPE_PHYSICAL = -5212096;
    private static final int TYPE_TECHNIQUE = -11507552;
    private static final int TYPE_DOMAIN = -12564336;
    private static final int TYPE_COPY = -12548024;
    private static final int TYPE_EXTENSION = -11507552;

    /**
     * Replaced as a whole by updateSnapshot; every row index used below is checked against this
     * snapshot's move list.
     */
    private CyclerSnapshot snapshot;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private final ScrollbarHelper scrollbar = new ScrollbarHelper();
    /**
     * The first callback sends the chosen key code for the captured move id, and the second sends
     * -1 for the id, the same value a right-click on a hotkey button sends.
     */
    private final CaptureState captureState = new CaptureState(
            (id, kc) -> AurolithNetwork.sendCyclerBindHotkey(id, kc),
            id -> AurolithNetwork.sendCyclerBindHotkey(id, -1));

    /**
     * HUD-positioning mode, entered from the footer button; it is separate from isDraggingMove,
     * which tracks reordering a single row.
     */
    private boolean dragMode;
    /**
     * Index into the visible sub-list from getVisibleMoves, not into the full move list; -1 means
     * no row drag is pending.
     */
    private int dragMoveIndex = -1;
    private int dragStartY;
    private int currentDragY;
    private boolean isDraggingMove;
    /**
     * Whether the overlay was visible when drag mode started, so exitDragMode knows whether to
     * send TOGGLE_VISUAL again.
     */
    private boolean dragPreviousVisual;

    public CyclerScreenRefined(CyclerSnapshot snapshot) {
        super(Component.m_237113_(""));
        this.snapshot = snapshot;
    }

    public boolean isInDragMode() {
        return dragMode;
    }

    /**
     * A new snapshot can have fewer moves, so layout is rebuilt and the scroll offset is clamped
     * to the new maximum before the next frame.
     */
    public void updateSnapshot(CyclerSnapshot snapshot) {
        this.snapshot = snapshot;
        this.layoutPanel();
        this.scrollbar.clamp(this.getMaxScroll());
        // If the move being captured is no longer in the list, capture is cancelled so a key press
        // cannot bind an id that is gone.
        if (this.captureState.isCapturing() && snapshot.moves().stream()
                .noneMatch(m -> m.id().equals(this.captureState.getCapturingId()))) {
            this.captureState.cancelCapture();
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.layoutPanel();
        this.scrollbar.clamp(this.getMaxScroll());
    }

    /**
     * Aims for 55% of the screen width and 60% of its height, lets ScreenUtil.fitDimension bound
     * that (300 and 200 are passed with the margin), then centres the panel.
     */
    private void layoutPanel() {
        int prefW = (int) (this.f_96543_ * 0.55);
        int prefH = (int) (this.f_96544_ * 0.6);
        this.panelWidth = ScreenUtil.fitDimension(this.f_96543_, prefW, 300, SCREEN_MARGIN);
        this.panelHeight = ScreenUtil.fitDimension(this.f_96544_, prefH, 200, SCREEN_MARGIN);
        // Integer halving centres the panel; e.g. width 480 with panelWidth 300 gives left 90.
        this.left = (this.f_96543_ - this.panelWidth) / 2;
        this.top = (this.f_96544_ - this.panelHeight) / 2;
    }

    public boolean m_7043_() {
        return false;
    }

    /**
     * In drag mode only a dimmed full-screen layer and an instruction line are drawn, so the
     * player can see the HUD while moving it. Otherwise it draws the panel, header, rows,
     * scrollbar, footer, the inherited widgets and finally tooltips, so tooltips end up above
     * everything else.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (this.dragMode) {
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x60000000);
            g.m_280653_(this.f_96547_,
                    Component.m_237113_("Drag the HUD, then click outside or press Esc to finish"),
                    this.f_96543_ / 2, this.f_96544_ / 2, -3091236);
            super.m_88315_(g, mx, my, pt);
            return;
        }

        this.m_280273_(g);
        this.drawPanel(g);
        this.drawHeader(g, mx, my);

        // Rows are drawn between these two calls, with a region starting 12 pixels above listTop
        // so it also covers the column headers drawn at listTop - 10.
        g.m_280588_(this.left + 4, this.getListTop() - 12, this.left + this.panelWidth - 8, this.getListBottom());
        this.drawMoveRows(g, mx, my);
        g.m_280618_();

        // The scrollbar sits inside the panel's right edge, half the margin plus its own width in
        // from it.
        int sx = this.left + this.panelWidth - SCREEN_MARGIN / 2 - SCROLLBAR_WIDTH;
        // Total content height is one ROW_HEIGHT per move, scrolled or not, so the thumb size
        // matches the full list.
        int totalH = this.snapshot.moves().size() * ROW_HEIGHT;
        ScrollbarHelper.render(g, sx, this.getListTop(), this.getListBottom(), totalH,
                this.getMaxScroll(), this.scrollbar.getOffset(), -9400144);

        this.drawFooter(g, mx, my);
        super.m_88315_(g, mx, my, pt);
        this.renderTooltips(g, mx, my);
    }

    private void drawPanel(GuiGraphics g) {
        g.m_280509_(this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight, -267250663);
        g.m_280509_(this.left, this.top, this.left + this.panelWidth, this.top + 1, -12959928);
        g.m_280509_(this.left, this.top, this.left + 1, this.top + this.panelHeight, -12959928);
        g.m_280509_(this.left, this.top + this.panelHeight - 1, this.left + this.panelWidth, this.top + this.panelHeight, -12959928);
        g.m_280509_(this.left + this.panelWidth - 1, this.top, this.left + this.panelWidth, this.top + this.panelHeight, -12959928);
    }

    private void drawHeader(GuiGraphics g, int mx, int my) {
        String label = this.snapshot.techniqueLabel();
        // Leaves about 160 pixels on the right for the Focus and Reset buttons; a negative width
        // is clamped to 0 before trimming.
        int maxW = this.panelWidth - 160;
        String trimmed = this.f_96547_.m_92834_(label, Math.max(0, maxW));
        g.m_280488_(this.f_96547_, trimmed, this.left + SCREEN_MARGIN, this.top + 8, -3091236);

        g.m_280509_(this.left + 8, this.top + HEADER_HEIGHT, this.left + this.panelWidth - 8,
                this.top + HEADER_HEIGHT + 1, 0xFF202428);

        this.drawHeaderButton(g, this.getResetRect(), "Reset", mx, my);
        // The label reads Focus while the overlay is visible and HUD while it is hidden; the click
        // handler sends TOGGLE_VISUAL either way.
        this.drawHeaderButton(g, this.getFocusRect(),
                this.snapshot.overlayVisible() ? "Focus" : "HUD", mx, my);
    }

    private void drawHeaderButton(GuiGraphics g, Rect r, String label, int mx, int my) {
        boolean hover = r.contains(mx, my);
        if (hover) g.m_280509_(r.x, r.y, r.x + r.width, r.y + r.height, 0x30FFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_(label), r.centerX(), r.y + 3,
                hover ? -9400144 : -9801088);
    }

    /**
     * Draws only the visible slice from getVisibleMoves, so row index i here is a visible index,
     * matching the indexes the click handler and the Rect helpers use.
     */
    private void drawMoveRows(GuiGraphics g, int mx, int my) {
        List<CyclerMoveSnapshot> moves = this.getVisibleMoves();
        int listTop = this.getListTop();

        if (this.snapshot.moves().isEmpty()) {
            g.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.empty"),
                    this.left + this.panelWidth / 2, listTop + 8, -12038568);
            return;
        }

        // Offset within the first row: with scroll offset 50, start row 2 is chosen elsewhere and
        // every row is shifted up 50 % 22 = 6 pixels.
        int rowOffset = this.scrollbar.getOffset() % ROW_HEIGHT;

        // Column headers
        boolean nativeSection = true;
        // Column positions come from row 0's toggle rect; every row uses the same x for its
        // buttons, so the headers line up with every row.
        if (!this.snapshot.moves().isEmpty()) {
            int[] cols = this.computeColumns(0);
            g.m_280430_(this.f_96547_, Component.m_237113_("Name"), this.left + 14, listTop - 10, -12038568);
            g.m_280430_(this.f_96547_, Component.m_237113_("Cost"), cols[1] - this.f_96547_.m_92895_("Cost"), listTop - 10, -12038568);
            g.m_280430_(this.f_96547_, Component.m_237113_("CD"), cols[2] - this.f_96547_.m_92895_("CD"), listTop - 10, -12038568);
        }

        List<CyclerMoveSnapshot> renderOrder = moves;
        int draggedVisualIndex = -1;
        // While a row is dragged, a reordered copy of the slice is drawn: the dragged move is
        // taken out and put back at the slot under the cursor.
        if (this.isDraggingMove && this.dragMoveIndex >= 0 && this.dragMoveIndex < moves.size()) {
            renderOrder = new ArrayList<>(moves);
            CyclerMoveSnapshot dragged = renderOrder.remove(this.dragMoveIndex);
            // Slot is (cursor Y - listTop) / 22, clamped to 0..size; e.g. cursor 50 pixels below
            // listTop gives slot 2.
            int targetIndex = Mth.m_14045_((this.currentDragY - listTop) / ROW_HEIGHT, 0, renderOrder.size());
            renderOrder.add(Math.min(targetIndex, renderOrder.size()), dragged);
            draggedVisualIndex = targetIndex;
        }

        for (int i = 0; i < renderOrder.size(); i++) {
            CyclerMoveSnapshot move = renderOrder.get(i);
            int y = listTop + i * ROW_HEIGHT - rowOffset;
            // Rows entirely above the header line or starting below the list bottom are skipped.
            if (y + ROW_HEIGHT < this.top + HEADER_HEIGHT + 2 || y > this.getListBottom()) continue;

            boolean isDragged = i == draggedVisualIndex;
            boolean copyMove = move.id().startsWith("copy:");
            boolean extensionMove = move.id().startsWith("extension:");
            // The first copy: or extension: row in draw order gets a separator line above it; the
            // flag stops it being drawn again for later rows.
            if ((copyMove || extensionMove) && nativeSection) {
                nativeSection = false;
                g.m_280509_(this.left + SCREEN_MARGIN, y - 2, this.left + this.panelWidth - SCREEN_MARGIN, y - 1, 0xFF202428);
            }

            boolean enabled = move.enabled();
            boolean usable = move.usable();
            // Hover covers the row from left+4 up to the drag handle's right edge and is off in
            // drag mode and for the row being dragged.
            boolean hovered = !this.dragMode && !isDragged
                    && mx >= this.left + 4 && mx <= this.left + this.panelWidth - DRAG_HANDLE_WIDTH - RIGHT_PADDING
                    && my >= y && my < y + ROW_HEIGHT;

            // Disabled rows and enabled but unusable rows use fixed text colours and no type bar;
            // only rows that are both enabled and usable get the bar and the hover tint.
            if (!enabled) {
                this.drawMoveRow(g, mx, my, i, move, y, -12038568, 0);
            } else if (!usable) {
                this.drawMoveRow(g, mx, my, i, move, y, -5604742, 0);
            } else {
                int typeColor = typeColorFor(move);
                int hoverTint = hovered ? 813732000 : 0;
                this.drawMoveRow(g, mx, my, i, move, y, -3091236, typeColor);
                if (hoverTint != 0) g.m_280509_(this.left + 4, y, this.left + this.panelWidth - DRAG_HANDLE_WIDTH - RIGHT_PADDING, y + ROW_HEIGHT, hoverTint);
            }

            // Disabled rows get their own hover layer, since the tint above only applies to usable
            // rows.
            if (!enabled && hovered) {
                g.m_280509_(this.left + 4, y, this.left + this.panelWidth - DRAG_HANDLE_WIDTH - RIGHT_PADDING, y + ROW_HEIGHT, 285212671);
            }
            if (isDragged) {
                g.m_280509_(this.left + 4, y, this.left + this.panelWidth - DRAG_HANDLE_WIDTH - RIGHT_PADDING, y + ROW_HEIGHT, 0x30FFFFFF);
            }
        }
    }

    /**
     * Cost and cooldown are right-aligned to their column edges by subtracting the text width; the
     * name gets what is left, but never less than 40 pixels, even if that overlaps the cost
     * column.
     */
    private void drawMoveRow(GuiGraphics g, int mx, int my, int idx, CyclerMoveSnapshot move, int y, int textColor, int typeColor) {
        if (typeColor != 0) g.m_280509_(this.left + 8, y + 3, this.left + 8 + TYPE_BAR_WIDTH, y + ROW_HEIGHT - 3, typeColor);

        int[] cols = this.computeColumns(idx);
        String costStr = String.valueOf(move.displayCost());
        String cdStr = formatCooldownTicks(move.cooldownTicks());

        g.m_280430_(this.f_96547_, Component.m_237113_(costStr), cols[1] - this.f_96547_.m_92895_(costStr), y + 3, textColor);
        g.m_280430_(this.f_96547_, Component.m_237113_(cdStr), cols[2] - this.f_96547_.m_92895_(cdStr), y + 3, textColor);

        // Name width runs from the name start at left+14 to the name column's right edge.
        int nameMax = cols[0] - (this.left + 14);
        g.m_280430_(this.f_96547_, Component.m_237113_(this.trimToWidth(move.displayName(), Math.max(40, nameMax))),
                this.left + 14, y + 3, textColor);

        this.drawHotkeyButton(g, this.getHotkeyRect(idx), move, idx, mx, my);
        this.drawToggleButton(g, this.getToggleRect(idx), idx, mx, my, move);
        this.drawDragHandle(g, this.getDragHandleRect(idx), mx, my);
    }

    /**
     * Works right to left from 8 pixels before the toggle button: cooldown, a 6-pixel gap, cost,
     * then an 8-pixel gap before the name. With toggle x 300 and widths at their minimums, cd ends
     * at 292, cost at 262 and the name at 226.
     */
    private int[] computeColumns(int idx) {
        int contentRight = this.getToggleRect(idx).x - 8;
        int cdRight = contentRight;
        // Column widths are measured from sample strings with a floor, so wider font glyphs widen
        // the columns and never shrink them below 24 and 28 pixels.
        int cdWidth = Math.max(24, this.f_96547_.m_92895_("88:88"));
        int cdLeft = cdRight - cdWidth;
        int costWidth = Math.max(28, this.f_96547_.m_92895_("8888"));
        int costRight = cdLeft - 6;
        int costLeft = costRight - costWidth;
        int nameRight = costLeft - 8;
        return new int[] { nameRight, costRight, cdRight };
    }

    /**
     * Non-bindable moves get no button here, and the click handler also checks isHotkeyBindable,
     * so clicks there do nothing.
     */
    private void drawHotkeyButton(GuiGraphics g, Rect r, CyclerMoveSnapshot move, int idx, int mx, int my) {
        boolean bindable = isHotkeyBindable(move);
        if (!bindable) return;

        boolean capture = this.captureState.getCapturingId() != null
                && this.captureState.getCapturingId().equals(move.id());
        boolean hover = r.contains(mx, my);

        // Shows "..." while this move is being captured, a shortened key label once a code of 0 or
        // more is bound, and Bind when the code is negative.
        String label = capture ? "..." : move.hotkeyCode() >= 0
                ? CustomButton.shortenHotkeyLabel(CustomButton.formatHotkeyLabel(move.hotkeyCode()))
                : "Bind";

        if (hover || capture) {
            g.m_280509_(r.x, r.y, r.x + r.width, r.y + r.height, 0x30FFFFFF);
        }
        g.m_280653_(this.f_96547_, Component.m_237113_(label), r.centerX(), r.y + 2,
                capture ? -9400144 : -9801088);
    }

    /**
     * The label shows the action a click will send: Hide for enabled moves and Show for disabled
     * ones.
     */
    private void drawToggleButton(GuiGraphics g, Rect r, int idx, int mx, int my, CyclerMoveSnapshot move) {
        boolean hover = r.contains(mx, my);
        if (hover) g.m_280509_(r.x, r.y, r.x + r.width, r.y + r.height, 0x30FFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_(move.enabled() ? "Hide" : "Show"),
                r.centerX(), r.y + 2, -9801088);
    }

    private void drawDragHandle(GuiGraphics g, Rect r, int mx, int my) {
        boolean hover = r.contains(mx, my);
        if (hover) g.m_280509_(r.x, r.y, r.x + r.width, r.y + r.height, 0x30FFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_("\u2630"), r.centerX(), r.y + 2,
                hover ? -3091236 : -12038568);
    }

    /**
     * The copy config button appears only when hasYutaCopy finds one of its technique values;
     * isGetoCopy only changes its label.
     */
    private void drawFooter(GuiGraphics g, int mx, int my) {
        g.m_280509_(this.left + 8, this.getListBottom(), this.left + this.panelWidth - 8, this.getListBottom() + 1, 0xFF202428);

        if (this.hasYutaCopy()) {
            Rect copyRect = this.getCopyHotkeyRect();
            boolean hover = copyRect.contains(mx, my);
            if (hover) g.m_280509_(copyRect.x, copyRect.y, copyRect.x + copyRect.width, copyRect.y + copyRect.height, 0x30FFFFFF);
            g.m_280653_(this.f_96547_,
                    Component.m_237113_(this.isGetoCopy() ? "Extraction Config" : "Copy Config"),
                    copyRect.centerX(), copyRect.y + 2, hover ? -9400144 : -9801088);
        }

        Rect dragRect = this.getDragFooterRect();
        boolean dragHover = dragRect.contains(mx, my);
        if (dragHover) g.m_280509_(dragRect.x, dragRect.y, dragRect.x + dragRect.width, dragRect.y + dragRect.height, 0x30FFFFFF);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.drag_hud"),
                dragRect.centerX(), dragRect.y + 2, dragHover ? -9400144 : -9801088);
    }

    /**
     * Order matters: an active hotkey capture gets the click first, then drag mode swallows any
     * click to exit, and only after that are buttons and rows tested, so a click never both ends
     * capture and triggers a button.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (this.captureState.mouseClicked(button)) {
            SoundHelper.playClick(this.f_96541_);
            return true;
        }

        if (this.dragMode) {
            this.exitDragMode();
            return true;
        }

        if (this.getResetRect().contains((int) mx, (int) my)) {
            AurolithNetwork.sendCyclerAction(CyclerAction.RESET, "");
            SoundHelper.playClick(this.f_96541_);
            return true;
        }

        if (this.getFocusRect().contains((int) mx, (int) my)) {
            AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
            SoundHelper.playClick(this.f_96541_);
            return true;
        }

        if (this.hasYutaCopy() && this.getCopyHotkeyRect().contains((int) mx, (int) my)) {
            this.f_96541_.m_91152_(new CopyHotkeyConfigScreen());
            SoundHelper.playClick(this.f_96541_);
            return true;
        }

        // Entering drag mode records whether the overlay was visible and, if so, sends
        // TOGGLE_VISUAL once; exitDragMode sends it again later, so the overlay ends up as it was.
        if (this.getDragFooterRect().contains((int) mx, (int) my)) {
            if (!this.dragMode) {
                this.dragPreviousVisual = this.snapshot.overlayVisible();
                if (this.dragPreviousVisual) {
                    AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
                }
            } else if (this.dragPreviousVisual) {
                AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
            }
            this.dragMode = !this.dragMode;
            SoundHelper.playClick(this.f_96541_);
            return true;
        }

        // Only the left button starts a scrollbar drag; the track rect is 9 pixels wide, wider
        // than the 3-pixel bar drawn.
        if (button == 0 && this.getScrollbarTrackRect().contains((int) mx, (int) my)) {
            Rect track = this.getScrollbarTrackRect();
            return this.scrollbar.mouseClicked(mx, my, button, track.x, track.y, track.width, track.height, this.getMaxScroll());
        }

        // Rows are found by their unclipped Y from getBaseRowRect, in visible order, and the first
        // row whose band holds the cursor handles the click.
        List<CyclerMoveSnapshot> moves = this.getVisibleMoves();
        for (int i = 0; i < moves.size(); i++) {
            int y = this.getBaseRowRect(i).y;
            if (my < y || my >= y + ROW_HEIGHT) continue;
            CyclerMoveSnapshot move = moves.get(i);

            // Pressing the drag handle only records the start; no action is sent until the button
            // is released.
            if (this.getDragHandleRect(i).contains((int) mx, (int) my)) {
                this.isDraggingMove = true;
                this.dragMoveIndex = i;
                this.dragStartY = (int) my;
                this.currentDragY = (int) my;
                return true;
            }

            // Right-click clears the binding at once by sending -1; any other button starts
            // capture and the next key or click is handled by captureState.
            if (this.getHotkeyRect(i).contains((int) mx, (int) my) && isHotkeyBindable(move)) {
                if (button == 1) {
                    AurolithNetwork.sendCyclerBindHotkey(move.id(), -1);
                } else {
                    this.captureState.startCapture(move.id());
                }
                SoundHelper.playClick(this.f_96541_);
                return true;
            }

            if (this.getToggleRect(i).contains((int) mx, (int) my)) {
                AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE, move.id());
                SoundHelper.playClick(this.f_96541_);
                return true;
            }
        }

        return super.m_6375_(mx, my, button);
    }

    /**
     * Scrollbar dragging takes priority; otherwise an active row drag only updates the cursor Y
     * used for the preview and for the release.
     */
    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (this.scrollbar.mouseDragged(my, this.getListTop(), this.getListBottom() - this.getListTop(),
                this.snapshot.moves().size() * ROW_HEIGHT, this.getMaxScroll())) {
            return true;
        }
        if (this.isDraggingMove) {
            this.currentDragY = (int) my;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    /**
     * The move count is the drag distance in rows, rounded to the nearest: 35 pixels down gives
     * 35/22 ≈ 1.59, so two MOVE_DOWN actions; 10 pixels up rounds to 0 and sends nothing.
     */
    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (this.scrollbar.mouseReleased()) return true;

        if (this.isDraggingMove && this.dragMoveIndex >= 0) {
            int moved = Math.round((this.currentDragY - this.dragStartY) / (float) ROW_HEIGHT);
            this.isDraggingMove = false;
            // One network action per row moved, since each MOVE action shifts by a single place;
            // the id is read from the current visible slice before the next snapshot arrives.
            if (moved != 0) {
                List<CyclerMoveSnapshot> moves = this.getVisibleMoves();
                if (this.dragMoveIndex < moves.size()) {
                    String moveId = moves.get(this.dragMoveIndex).id();
                    CyclerAction action = moved > 0 ? CyclerAction.MOVE_DOWN : CyclerAction.MOVE_UP;
                    int count = Math.abs(moved);
                    for (int k = 0; k < count; k++) {
                        AurolithNetwork.sendCyclerAction(action, moveId);
                    }
                }
            }
            // Reset even when nothing was sent, so the next render no longer draws a reordered
            // preview.
            this.dragMoveIndex = -1;
            return true;
        }

        return super.m_6348_(mx, my, button);
    }

    /**
     * In drag mode key code 256 exits, and every other key is consumed so it cannot reach capture
     * or the base screen.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.dragMode && keyCode == 256) {
            this.exitDragMode();
            return true;
        }
        if (this.dragMode) return true;
        // During capture the key press goes to captureState, which passes the chosen code to the
        // bind callback.
        if (this.captureState.keyPressed(keyCode)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The wheel scrolls the list wherever the cursor is, except while a row is being dragged.
        if (this.isDraggingMove) return true;
        return this.scrollbar.mouseScrolled(delta, this.getMaxScroll());
    }

    /**
     * At most one tooltip is shown per frame, checked in the order Reset, Focus, copy config.
     */
    private void renderTooltips(GuiGraphics g, int mx, int my) {
        if (this.getResetRect().contains(mx, my)) {
            g.m_280557_(this.f_96547_,
                    Component.m_237115_("screen.jujutsucraft_aurelionite.cycler.reset_tooltip"), mx, my);
            return;
        }
        if (this.getFocusRect().contains(mx, my)) {
            g.m_280557_(this.f_96547_,
                    Component.m_237115_(this.snapshot.overlayVisible()
                            ? "screen.jujutsucraft_aurelionite.cycler.hud_tooltip_hide"
                            : "screen.jujutsucraft_aurelionite.cycler.hud_tooltip_show"), mx, my);
            return;
        }
        if (this.hasYutaCopy() && this.getCopyHotkeyRect().contains(mx, my)) {
            g.m_280557_(this.f_96547_, Component.m_237113_("Assign hotkeys to your copy techniques"), mx, my);
            return;
        }
    }

    /**
     * Reads the player capability on every call, so the result follows the player's current
     * technique values; with no player or no capability it returns false.
     */
    private boolean hasYutaCopy() {
        if (this.f_96541_.f_91074_ == null) return false;
        JujutsucraftModVariables.PlayerVariables vars = this.f_96541_.f_91074_
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) return false;
        return vars.PlayerCurseTechnique == 5.0 || vars.PlayerCurseTechnique2 == 5.0
                || vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0;
    }

    private boolean isGetoCopy() {
        if (this.f_96541_.f_91074_ == null) return false;
        JujutsucraftModVariables.PlayerVariables vars = this.f_96541_.f_91074_
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) return false;
        return vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0;
    }

    /**
     * Sends TOGGLE_VISUAL only if entering drag mode had hidden a visible overlay, so this call
     * brings it back.
     */
    private void exitDragMode() {
        if (this.dragPreviousVisual) {
            AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
        }
        this.dragMode = false;
    }

    // ── Layout helpers ──
    private int getListTop() { return this.top + HEADER_HEIGHT + 8; }
    /**
     * List height is panelHeight - 34 - 32; e.g. panelHeight 200 gives a 134-pixel list.
     */
    private int getListBottom() { return this.top + this.panelHeight - FOOTER_HEIGHT; }
    /**
     * With 10 moves and a 134-pixel list, max scroll is 220 - 134 = 86; a list that fits gives 0.
     */
    private int getMaxScroll() { return Math.max(0, this.snapshot.moves().size() * ROW_HEIGHT - (this.getListBottom() - this.getListTop())); }

    /**
     * Returns a view of the snapshot's list, not a copy, from the first partly shown row through
     * one extra row to cover the partial last one.
     */
    private List<CyclerMoveSnapshot> getVisibleMoves() {
        int start = this.scrollbar.getOffset() / ROW_HEIGHT;
        // With offset 50 and a 134-pixel list, start is 2 and end is min(size, 2 + 6 + 1) = 9.
        int end = Math.min(this.snapshot.moves().size(), start + (this.getListBottom() - this.getListTop()) / ROW_HEIGHT + 1);
        return this.snapshot.moves().subList(start, end);
    }

    /**
     * Row rectangles span the panel minus 4 pixels on each side and use the same Y formula as
     * drawMoveRows, so clicks line up with what is drawn.
     */
    private Rect getBaseRowRect(int visibleIndex) {
        return new Rect(this.left + 4,
                this.getListTop() + visibleIndex * ROW_HEIGHT - this.scrollbar.getOffset() % ROW_HEIGHT,
                this.panelWidth - 8, ROW_HEIGHT);
    }

    /**
     * From the row's right edge at left+panelWidth-4, the hotkey button starts at
     * left+panelWidth-67.
     */
    private Rect getHotkeyRect(int vi) {
        Rect r = this.getBaseRowRect(vi);
        return new Rect(r.x + r.width - DRAG_HANDLE_WIDTH - 2 - HOTKEY_BUTTON_WIDTH - RIGHT_PADDING, r.y + 4, HOTKEY_BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * The toggle sits 2 pixels left of the hotkey button, starting at left+panelWidth-107;
     * computeColumns lays the text columns to its left.
     */
    private Rect getToggleRect(int vi) {
        Rect r = this.getBaseRowRect(vi);
        return new Rect(r.x + r.width - DRAG_HANDLE_WIDTH - 2 - HOTKEY_BUTTON_WIDTH - 2 - TOGGLE_WIDTH - RIGHT_PADDING, r.y + 4, TOGGLE_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * The drag handle starts at left+panelWidth-35 and spans the full row height, unlike the
     * 14-pixel buttons offset 4 down.
     */
    private Rect getDragHandleRect(int vi) {
        Rect r = this.getBaseRowRect(vi);
        return new Rect(r.x + r.width - DRAG_HANDLE_WIDTH - RIGHT_PADDING, r.y, DRAG_HANDLE_WIDTH, ROW_HEIGHT);
    }

    /**
     * Reset spans panelWidth-60 to -16 and Focus spans -106 to -62, leaving a 2-pixel gap between
     * them.
     */
    private Rect getResetRect() {
        return new Rect(this.left + this.panelWidth - 60, this.top + 4, 44, BUTTON_HEIGHT);
    }

    private Rect getFocusRect() {
        return new Rect(this.left + this.panelWidth - 106, this.top + 4, 44, BUTTON_HEIGHT);
    }

    /**
     * Both footer buttons sit 10 pixels below the list's bottom line, inside the 34-pixel footer.
     */
    private Rect getCopyHotkeyRect() {
        return new Rect(this.left + SCREEN_MARGIN, this.getListBottom() + 10, 82, BUTTON_HEIGHT);
    }

    private Rect getDragFooterRect() {
        return new Rect(this.left + this.panelWidth - 82, this.getListBottom() + 10, 70, BUTTON_HEIGHT);
    }

    private Rect getScrollbarTrackRect() {
        return new Rect(this.left + this.panelWidth - SCROLLBAR_WIDTH - 6, this.getListTop(), SCROLLBAR_WIDTH + 6, this.getListBottom() - this.getListTop());
    }

    /**
     * Only non-custom native:20 and native:21 are excluded; custom moves, other prefixes and a
     * null move count as bindable.
     */
    private static boolean isHotkeyBindable(CyclerMoveSnapshot move) {
        if (move == null || move.custom() || !move.id().startsWith("native:")) return true;
        return !"native:20".equals(move.id()) && !"native:21".equals(move.id());
    }

    /**
     * An empty or blank formatted result is shown as "0" so the cooldown column never appears
     * empty.
     */
    private static String formatCooldownTicks(int ticks) {
        String t = TechniqueCooldownDisplayUtil.formatTicksAsSeconds(ticks);
        return t.isBlank() ? "0" : t;
    }

    /**
     * Prefixes are checked before the native ids, so copy: and extension: win; otherwise physical
     * moves and other techniques are told apart by the physical flag.
     */
    private static int typeColorFor(CyclerMoveSnapshot move) {
        if (move.id().startsWith("copy:")) return TYPE_COPY;
        if (move.id().startsWith("extension:")) return TYPE_EXTENSION;
        String id = move.id();
        if ("native:20".equals(id) || "native:21".equals(id)) return TYPE_DOMAIN;
        return move.physical() ? TYPE_PHYSICAL : TYPE_TECHNIQUE;
    }

    /**
     * Text that already fits is returned as is; otherwise it is cut to leave room for "..." and an
     * empty cut returns an empty string.
     */
    private String trimToWidth(String text, int px) {
        if (text == null || text.isEmpty() || px <= 0) return "";
        if (this.f_96547_.m_92895_(text) <= px) return text;
        String t = this.f_96547_.m_92834_(text, Math.max(0, px - this.f_96547_.m_92895_("...")));
        return t.isEmpty() ? "" : t + "...";
    }

    private record Rect(int x, int y, int width, int height) {
        boolean contains(double mx, double my) {
            // Both edges count as inside, so a point on a border shared by two rectangles matches
            // whichever one the caller checks first.
            return mx >= this.x && mx <= this.x + this.width && my >= this.y && my <= this.y + this.height;
        }

        int centerX() { return this.x + this.width / 2; }
    }
}

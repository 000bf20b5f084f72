/*
 * Client screen that lists the balance overrides that have a matching patch, lets the user filter,
 * sort and scroll that list, and edits, adds or deletes entries through a modal form whose result
 * goes to the server as a change packet. Data comes from BalanceEditorState, and each render
 * compares its generation counter to decide whether to rebuild the filtered, sorted list. Three
 * modes share the screen's fields: the table, the edit modal (showingModal) and the confirm popup
 * (showingConfirm), and drawing, clicks and keys are routed by these flags with the popup first.
 * The modal keeps its text in editValues and marks touched rows in dirtyFields, and on confirm it
 * sends only dirty non-identifier fields plus the resolved identifier. Layout offsets are computed
 * separately for drawing and for hit testing, so the two must be changed together.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.client.framework.GuiColors;
import com.talvotra.jujutsuaurolith.client.framework.SoundHelper;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.network.BalanceEditorChangePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side Balance Editor GUI.
 *
 * <p>Fully-custom GuiGraphics rendering.
 * Displays only patched (overridden) moves.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", value = Dist.CLIENT)
public final class BalanceEditorScreen extends Screen implements GuiColors {

    /**
     * Decides how a modal row is drawn and clicked: TEXT rows get an edit box, TOGGLE_BOOL rows
     * get two clickable options and no edit box.
     */
    private enum FieldType { TEXT, TOGGLE_BOOL }

    /**
     * Describes one row of the edit modal. Its position in FIELDS is also its index into
     * editValues, dirtyFields and modalEditBoxes, so reordering FIELDS shifts every index that
     * other methods use by number.
     */
    private record FieldDef(
            String label, String fieldKey, FieldType type, Predicate<String> filter,
            int maxLength, String optionOneLabel, String optionTwoLabel,
            String optionOneValue, String optionTwoValue) {
        /**
         * Text row: filter may be null for free text, and the toggle labels and values stay null,
         * so only TOGGLE_BOOL rows may use the option accessors.
         */
        static FieldDef text(String label, String fieldKey, Predicate<String> filter,
                             int maxLength) {
            return new FieldDef(label, fieldKey, FieldType.TEXT, filter, maxLength,
                    null, null, null, null);
        }

        /**
         * Toggle row with maxLength 0 and no filter. The stored values are the strings "true" and
         * "false", and any other string in editValues, such as "", is drawn with neither option
         * selected. The labels carry spaces, so each click target is wider than the word.
         */
        static FieldDef toggleBool(String label, String fieldKey) {
            return new FieldDef(label, fieldKey, FieldType.TOGGLE_BOOL, null, 0,
                    " Yes ", " No ", "true", "false");
        }
    }

    /**
     * Height of one table row in pixels; drawing, row hit tests, the scroll limit and paging all
     * divide by it.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Preferred minimum panel size handed to ScreenUtil.fitDimension; layoutPanel still caps the
     * result at the screen size.
     */
    private static final int MIN_PANEL_WIDTH = 420;
    private static final int MIN_PANEL_HEIGHT = 300;
    /**
     * Fill drawn behind each filter input and behind inactive modal text rows.
     */
    private static final int INPUT_BG = 0x44242830;

    // ---- Panel bounds (computed in layoutPanel) ----
    private int panelLeft, panelTop, panelWidth, panelHeight;
    /**
     * All derived in layoutPanel from the panel rectangle; footerTop equals contentBottom, so the
     * footer starts where the table area ends.
     */
    private int headerBottom, filterBottom, contentLeft, contentTop, contentRight, contentBottom, footerTop;

    // ---- Filter state ----
    private List<MoveBalanceOverride> filteredOverrides = List.of();
    /**
     * Cached filter values, re-read from the edit boxes by rebuildFilteredList and used to refill
     * the boxes when init recreates them.
     */
    private String filterName = "";
    /**
     * A bound of -1 means unbounded, which is also what parseInt falls back to when its box is
     * empty or not a number.
     */
    private int filterTechMin = -1;
    private int filterTechMax = -1;
    private int filterSelectMin = -1;
    private int filterSelectMax = -1;
    /**
     * Filter boxes are recreated on every init; these references point at the current ones.
     */
    private EditBox filterNameBox;
    private EditBox filterTechMinBox;
    private EditBox filterTechMaxBox;
    private EditBox filterSelectMinBox;
    private EditBox filterSelectMaxBox;
    /**
     * The same five boxes as an array, in the order that clicks, drags, keys and characters try
     * them; the modal shows and hides them as a group.
     */
    private EditBox[] filterEditBoxes;

    // ---- Dirty field tracking ----
    private boolean[] dirtyFields;
    /**
     * Chooses what the confirm popup does on Confirm or Enter: true deletes, false saves. Set by
     * the Delete or Save button and cleared on cancel and close.
     */
    private boolean pendingDelete;

    // ---- Sorting & scroll ----
    private int sortColumn = -1; // -1 = no sort
    /**
     * Clicking the header that is already sorted flips this; clicking another header resets it to
     * ascending.
     */
    private boolean sortAscending = true;
    /**
     * Index of the first filtered row drawn; every scroll path and rebuildFilteredList keep it
     * within 0..maxScrollOffset.
     */
    private int scrollOffset;
    private int maxScrollOffset;

    // ---- State generation tracking ----
    private int lastStateGeneration = -1;

    // ---- Modal / popup state ----
    private boolean showingModal;
    /**
     * When true the popup is drawn alone and the modal's edit boxes are hidden; showingModal stays
     * true underneath, so cancelling returns to the same form.
     */
    private boolean showingConfirm;
    /**
     * The row being edited; for an existing patch its identifiers are used on save and delete, and
     * its name fills the confirm message. For Add New it is a placeholder record.
     */
    private MoveBalanceOverride editingOverride;
    /**
     * True when a patch matched the row at open time; then identifier boxes are locked, validation
     * is skipped and the identity comes from editingOverride.
     */
    private boolean editingExisting;
    /**
     * Current text of each modal row, indexed like FIELDS, where an empty string means reset. Null
     * while no form is open. dirtyFields runs in parallel and marks the rows the user changed.
     */
    private String[] editValues;
    /**
     * Accepts only digits or empty, so integer boxes cannot hold a sign; an empty box parses to
     * the caller's fallback.
     */
    private static final Predicate<String> DIGIT_FILTER =
            s -> s.isEmpty() || s.chars().allMatch(Character::isDigit);
    /**
     * Allows partly typed decimals such as "-", "." or "1.", so each keystroke on the way to
     * "-1.5" passes the filter.
     */
    private static final Predicate<String> DECIMAL_FILTER =
            s -> s.isEmpty() || s.matches("-?\\d*\\.?\\d*");
    /**
     * The order fixes indices used elsewhere: 6 is the only toggle, and 7 to 10 are the identifier
     * fields that requireTechIdSelect, resolveModalIdentifier and drawModal address by number.
     */
    private static final FieldDef[] FIELDS = {
            FieldDef.text("Name", "name", null, 60),
            FieldDef.text("Cost", "cost", DECIMAL_FILTER, 30),
            FieldDef.text("Cooldown Ticks", "cooldownTicks", DIGIT_FILTER, 30),
            FieldDef.text("Damage Mult", "damageMultiplier", DECIMAL_FILTER, 30),
            FieldDef.text("Charge Time", "chargeTimeMultiplier", DECIMAL_FILTER, 30),
            FieldDef.text("Full Charge Damage", "maxCharge", DECIMAL_FILTER, 10),
            FieldDef.toggleBool("Ignore", "ignore"),
            FieldDef.text("Technique ID", "techniqueId", DIGIT_FILTER, 10),
            FieldDef.text("Select", "select", DIGIT_FILTER, 10),
            FieldDef.text("Runtime Skill ID", "runtimeSkillId", DIGIT_FILTER, 10),
            FieldDef.text("Move ID", "moveId", null, 80),
    };
    /**
     * Index into FIELDS of the row that receives keys and characters and is drawn highlighted;
     * Tab, field clicks and validation errors move it.
     */
    private int modalFieldIndex;
    /**
     * One slot per FIELDS entry; toggle rows stay null, so every loop over it checks for null.
     */
    private EditBox[] modalEditBoxes;
    /**
     * Shown under the modal title; set by requireTechIdSelect and cleared once a later edit leaves
     * Technique ID and Select both filled.
     */
    private String modalError;

    // ---- Column widths & headers ----
    private static final String[] COL_HEADERS = {"ID", "Name", "Cost", "CD", "Dmg", "Chrg", "Ig"};
    /**
     * Widths in pixels per column; the Name slot is a placeholder, and columnWidth gives it
     * whatever the others leave.
     */
    private static final int[] COL_WIDTHS = {50, 0 /* name: flex */, 46, 36, 50, 50, 24};

    public BalanceEditorScreen() {
        super(Component.m_237113_("Balance Editor"));
    }

    // ---- Lifecycle ----

    @Override
    protected void m_7856_() {
        // Runs again on resize, so all geometry and both widget sets are rebuilt from scratch; the
        // filter boxes refill from the cached filter fields.
        super.m_7856_();
        // Layout must come first, because the box positions below read headerBottom and
        // contentRight.
        layoutPanel();
        createFilterEditBoxes();
        createModalEditBoxes();
        // If the form was open before the re-init, the new boxes are refilled from editValues and
        // hidden again when the confirm popup was up.
        if (showingModal && editValues != null) {
            showModalEditBoxes();
            if (showingConfirm) setModalEditBoxesVisible(false);
        }
    }

    /**
     * Positions here must match drawFilterBar, which paints the labels and input fills at the same
     * offsets. Example: a label width of 24 at panelLeft 100 gives techX 136, tech boxes at 136
     * and 172, and the select block starting at 206.
     */
    private void createFilterEditBoxes() {
        int y = headerBottom + 4;
        String techLabel = "Tech:";
        int techX = panelLeft + 8 + this.f_96547_.m_92895_(techLabel) + 4;
        filterTechMinBox = createFilterBox(new Rect(techX, y, 28, 12), filterTechMin);
        filterTechMaxBox = createFilterBox(new Rect(techX + 36, y, 28, 12), filterTechMax);

        int selX = techX + 70;
        String selLabel = "Sel:";
        int selLabelW = this.f_96547_.m_92895_(selLabel);
        filterSelectMinBox = createFilterBox(new Rect(selX + selLabelW + 4, y, 28, 12), filterSelectMin);
        filterSelectMaxBox = createFilterBox(new Rect(selX + selLabelW + 40, y, 28, 12), filterSelectMax);

        int nameX = selX + selLabelW + 74;
        String nameLabel = "Name:";
        int nameInputX = nameX + this.f_96547_.m_92895_(nameLabel) + 4;
        // The name box is at most 140 pixels wide and ends at least 10 pixels before contentRight.
        int nameInputW = Math.min(140, contentRight - nameInputX - 10);
        filterNameBox = createFilterBox(new Rect(nameInputX, y, nameInputW, 12), -1, 60, null);
        filterNameBox.m_94144_(filterName);

        filterEditBoxes = new EditBox[]{filterNameBox, filterTechMinBox, filterTechMaxBox,
                filterSelectMinBox, filterSelectMaxBox};
    }

    /**
     * Numeric filter: up to 6 digits, empty when the stored bound is -1.
     */
    private EditBox createFilterBox(Rect r, int initialValue) {
        return createFilterBox(r, initialValue, 6, DIGIT_FILTER);
    }

    /**
     * Builds one filter box with the screen's fixed colours, its length limit and optional filter,
     * registers it with the screen, and sets the initial text; a negative initialValue gives an
     * empty box.
     */
    private EditBox createFilterBox(Rect r, int initialValue, int maxLength,
                                    Predicate<String> filter) {
        EditBox box = new EditBox(this.f_96547_, r.x(), r.y(), r.w(), r.h(), Component.m_237113_(""));
        box.m_94202_(-3091236);
        box.m_94205_(-12038568);
        box.m_94182_(false);
        box.m_94199_(maxLength);
        if (filter != null) box.m_94153_(filter);
        box.m_94144_(initialValue >= 0 ? String.valueOf(initialValue) : "");
        this.m_142416_(box);
        return box;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
    }

    /**
     * Example: a panel with panelTop 100 and panelHeight 360 gives headerBottom 124, filterBottom
     * 152 and contentBottom 432, which leaves (432 - 170) / 22 = 11 table rows.
     */
    private void layoutPanel() {
        int margin = 20;
        // The fitted size is capped at the screen size, so on a screen smaller than the minimum
        // the panel fills it and panelLeft and panelTop become 0.
        panelWidth = Math.min(this.f_96543_, ScreenUtil.fitDimension(
                this.f_96543_, (int) (this.f_96543_ * 0.55), MIN_PANEL_WIDTH, margin));
        panelHeight = Math.min(this.f_96544_, ScreenUtil.fitDimension(
                this.f_96544_, (int) (this.f_96544_ * 0.60), MIN_PANEL_HEIGHT, margin));
        panelLeft = (this.f_96543_ - panelWidth) / 2;
        panelTop = (this.f_96544_ - panelHeight) / 2;

        headerBottom = panelTop + 24;
        filterBottom = headerBottom + 28;
        contentLeft = panelLeft + 4;
        contentTop = filterBottom + 4;
        contentRight = panelLeft + panelWidth - 4;
        contentBottom = panelTop + panelHeight - 28;
        footerTop = contentBottom;

        // Rebuilt here because visibleRows, and with it the scroll limit, depends on the new
        // layout.
        rebuildFilteredList();
    }

    /**
     * Reads the filter boxes, keeps only overrides whose skillId belongs to a patch with an
     * identifier, applies the filters, sorts, then clamps scrolling. Runs on layout, on a state
     * generation change, on filter edits and on header clicks.
     */
    private void rebuildFilteredList() {
        // The boxes are null on the first layout in init, before they exist; then the cached
        // values stay as they are.
        if (filterNameBox != null) filterName = filterNameBox.m_94155_();
        // An empty or non-numeric box yields -1, which matchesFilter treats as no bound.
        if (filterTechMinBox != null) filterTechMin = parseInt(filterTechMinBox.m_94155_(), -1);
        if (filterTechMaxBox != null) filterTechMax = parseInt(filterTechMaxBox.m_94155_(), -1);
        if (filterSelectMinBox != null) filterSelectMin = parseInt(filterSelectMinBox.m_94155_(), -1);
        if (filterSelectMaxBox != null) filterSelectMax = parseInt(filterSelectMaxBox.m_94155_(), -1);

        // Skill IDs that have a patch; overrides with any other skillId are never listed, whatever
        // the filters say.
        HashSet<Integer> patchedIds = new HashSet<>();
        for (MoveBalanceOverride.Patch p : BalanceEditorState.getPatches()) {
            if (p != null && p.hasIdentifier()) {
                patchedIds.add(p.skillId());
            }
        }

        List<MoveBalanceOverride> filtered = new ArrayList<>();
        for (MoveBalanceOverride ov : BalanceEditorState.getOverrides()) {
            if (!patchedIds.contains(ov.skillId())) continue;
            if (!matchesFilter(ov)) continue;
            filtered.add(ov);
        }

        // Without a chosen column the list keeps the order getOverrides returns. List.sort is
        // stable, so equal keys also keep that order.
        if (sortColumn >= 0) {
            Comparator<MoveBalanceOverride> cmp = getComparator(sortColumn);
            // Reversing the whole comparator also reverses nullsLast, so sorting names descending
            // puts null names first.
            if (!sortAscending) cmp = cmp.reversed();
            filtered.sort(cmp);
        }

        this.filteredOverrides = filtered;
        // The scroll limit leaves a full page of drawn rows at the end. 10 rows on a page and 25
        // matches give maxScrollOffset 15. The current offset is pulled back if the list shrank.
        int visibleRows = visibleRows();
        this.maxScrollOffset = Math.max(0, filtered.size() - visibleRows);
        this.scrollOffset = Math.min(this.scrollOffset, this.maxScrollOffset);
    }

    /**
     * Rows the table draws: they start below the column headers at filterBottom + 18 and end at
     * contentBottom. Scrolling, paging and row clicks all count with this.
     */
    private int visibleRows() {
        return (contentBottom - (filterBottom + 18)) / ROW_HEIGHT;
    }

    /**
     * Name matching is a case-insensitive substring test in the root locale, and numeric bounds
     * are inclusive. Example: tech 3 to 5 keeps techniqueId 3, 4 and 5, and a max with no min
     * keeps everything up to it.
     */
    private boolean matchesFilter(MoveBalanceOverride ov) {
        if (!filterName.isEmpty()
                && !ov.name().toLowerCase(Locale.ROOT).contains(filterName.toLowerCase(Locale.ROOT))) return false;
        int rawTechId = ov.techniqueId();
        int rawSelect = ov.select();
        if (filterTechMin >= 0 && rawTechId < filterTechMin) return false;
        if (filterTechMax >= 0 && rawTechId > filterTechMax) return false;
        if (filterSelectMin >= 0 && rawSelect < filterSelectMin) return false;
        if (filterSelectMax >= 0 && rawSelect > filterSelectMax) return false;
        return true;
    }

    /**
     * Column indices follow COL_HEADERS, and an unknown index falls back to ID order. Cost and the
     * two multipliers compare as doubles, so 1.5 sorts before 2.
     */
    private Comparator<MoveBalanceOverride> getComparator(int column) {
        return switch (column) {
            case 0 -> Comparator.comparingInt(MoveBalanceOverride::skillId);
            case 1 -> Comparator.comparing(MoveBalanceOverride::name, Comparator.nullsLast(String::compareTo));
            case 2 -> Comparator.comparingDouble(MoveBalanceOverride::cost);
            case 3 -> Comparator.comparingInt(MoveBalanceOverride::cooldownTicks);
            case 4 -> Comparator.comparingDouble(MoveBalanceOverride::damageMultiplier);
            case 5 -> Comparator.comparingDouble(MoveBalanceOverride::chargeTimeMultiplier);
            // The Ig column sorts by the matching patch's state, not by a field of the override.
            case 6 -> Comparator.comparingInt(BalanceEditorScreen::patchIgnoreRank);
            default -> Comparator.comparingInt(MoveBalanceOverride::skillId);
        };
    }

    /**
     * Ranks the ignore flag of the row's patch: -1 when there is no patch or it leaves ignore
     * unset, 0 for false, 1 for true, so ascending order is unset, No, Yes. Each call scans the
     * patches through findPatch, so sorting this column costs a patch scan per comparison.
     */
    private static int patchIgnoreRank(MoveBalanceOverride ov) {
        MoveBalanceOverride.Patch patch = findPatch(ov);
        if (patch == null || patch.ignore() == null) return -1;
        return patch.ignore() ? 1 : 0;
    }

    // ---- Rendering ----

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Comparing the generation each frame lets changed state rebuild the list on the next
        // frame, while unchanged frames skip the rebuild.
        int gen = BalanceEditorState.getGeneration();
        if (gen != lastStateGeneration) {
            rebuildFilteredList();
            lastStateGeneration = gen;
        }

        // Full-screen dim behind every mode.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -872415232);

        // One layer is drawn per frame: the table when nothing is open, the modal when only it is
        // open, and the popup when confirming.
        if (!showingModal && !showingConfirm) {
            drawPanel(graphics);
            drawHeader(graphics);
            drawFilterBar(graphics, mouseX, mouseY);
            drawTable(graphics, mouseX, mouseY);
            drawFooter(graphics, mouseX, mouseY);
        }

        if (showingModal && !showingConfirm) {
            drawModal(graphics, mouseX, mouseY);
        }

        if (showingConfirm) {
            drawConfirmPopup(graphics, mouseX, mouseY);
        }

        // Called last so the registered edit boxes are drawn over the panel, the modal fill and
        // the input backgrounds.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Fills the panel and draws a 1-pixel border on each edge; drawModal and drawConfirmPopup
     * repeat the same pattern for their own rectangles.
     */
    private void drawPanel(GuiGraphics graphics) {
        graphics.m_280509_(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, -267250663);
        graphics.m_280509_(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 1, -12959928);
        graphics.m_280509_(panelLeft, panelTop + panelHeight - 1, panelLeft + panelWidth, panelTop + panelHeight, -12959928);
        graphics.m_280509_(panelLeft, panelTop, panelLeft + 1, panelTop + panelHeight, -12959928);
        graphics.m_280509_(panelLeft + panelWidth - 1, panelTop, panelLeft + panelWidth, panelTop + panelHeight, -12959928);
    }

    /**
     * The X is right-aligned 8 pixels in; the click handler recomputes the same x, so both must
     * change together.
     */
    private void drawHeader(GuiGraphics graphics) {
        graphics.m_280488_(this.f_96547_, "Balance Editor", panelLeft + 8, panelTop + 8, -3091236);
        String closeLabel = "X";
        graphics.m_280488_(this.f_96547_, closeLabel,
                panelLeft + panelWidth - 8 - this.f_96547_.m_92895_(closeLabel), panelTop + 8, -9801088);
    }

    /**
     * Draws labels and input fills only; the text inside comes from the filter boxes, which sit at
     * the offsets set in createFilterEditBoxes.
     */
    private void drawFilterBar(GuiGraphics graphics, int mouseX, int mouseY) {
        int y = headerBottom + 4;
        // Tech min-max label
        String techLabel = "Tech:";
        graphics.m_280488_(this.f_96547_, techLabel, panelLeft + 8, y, -9801088);
        int techX = panelLeft + 8 + this.f_96547_.m_92895_(techLabel) + 4;
        graphics.m_280509_(techX, y, techX + 28, y + 12, INPUT_BG);
        graphics.m_280488_(this.f_96547_, "-", techX + 30, y + 1, -9801088);
        graphics.m_280509_(techX + 36, y, techX + 64, y + 12, INPUT_BG);

        // Select min-max label
        int selX = techX + 70;
        String selLabel = "Sel:";
        graphics.m_280488_(this.f_96547_, selLabel, selX, y, -9801088);
        int selLabelW = this.f_96547_.m_92895_(selLabel);
        graphics.m_280509_(selX + selLabelW + 4, y, selX + selLabelW + 32, y + 12, INPUT_BG);
        graphics.m_280488_(this.f_96547_, "-", selX + selLabelW + 34, y + 1, -9801088);
        graphics.m_280509_(selX + selLabelW + 40, y, selX + selLabelW + 68, y + 12, INPUT_BG);

        // Name filter
        int nameX = selX + selLabelW + 74;
        String nameLabel = "Name:";
        graphics.m_280488_(this.f_96547_, nameLabel, nameX, y, -9801088);
        int nameInputX = nameX + this.f_96547_.m_92895_(nameLabel) + 4;
        int nameInputW = Math.min(140, contentRight - nameInputX - 10);
        graphics.m_280509_(nameInputX, y, nameInputX + nameInputW, y + 12, INPUT_BG);

        // The total counts every entry of the patch array, while the shown count is overrides
        // after filtering, so the two can differ even with empty filters.
        String countStr = filteredOverrides.size() + " shown / "
                + BalanceEditorState.getPatches().length + " total";
        graphics.m_280488_(this.f_96547_, countStr, contentRight - this.f_96547_.m_92895_(countStr), y, -12038568);
    }

    /**
     * Footer buttons are text with a hover fill; the click handler tests the same rectangles at
     * footerTop + 4, the y reached after the increment below.
     */
    private void drawFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        int y = footerTop;
        graphics.m_280509_(panelLeft + 4, y, panelLeft + panelWidth - 4, y + 1, 0xFF202428);
        y += 4;

        String addLabel = "[+ Add New]";
        Rect addRect = new Rect(panelLeft + 8, y, this.f_96547_.m_92895_(addLabel), 12);
        if (addRect.contains(mouseX, mouseY)) {
            graphics.m_280509_(addRect.x, addRect.y, addRect.x + addRect.w, addRect.y + addRect.h, 822083583);
        }
        graphics.m_280488_(this.f_96547_, addLabel, panelLeft + 8, y, -9400144);

        String refreshLabel = "[Refresh]";
        // Refresh sits 16 pixels after the end of the Add label.
        int refreshX = panelLeft + 8 + this.f_96547_.m_92895_(addLabel) + 16;
        Rect refreshRect = new Rect(refreshX, y, this.f_96547_.m_92895_(refreshLabel), 12);
        if (refreshRect.contains(mouseX, mouseY)) {
            graphics.m_280509_(refreshRect.x, refreshRect.y, refreshRect.x + refreshRect.w,
                    refreshRect.y + refreshRect.h, 822083583);
        }
        graphics.m_280488_(this.f_96547_, refreshLabel, refreshX, y, -9801088);
    }

    /**
     * The header line is at filterBottom + 2 and rows start 16 below it; the click handler uses
     * the same offsets for sorting and row clicks.
     */
    private void drawTable(GuiGraphics graphics, int mouseX, int mouseY) {
        int[] colX = computeColumnXs();

        int headerY = filterBottom + 2;
        for (int i = 0; i < COL_HEADERS.length; i++) {
            int headerColor = (sortColumn == i) ? -9400144 : -12038568;
            graphics.m_280488_(this.f_96547_, COL_HEADERS[i], colX[i] + 2, headerY, headerColor);
        }
        graphics.m_280509_(contentLeft, headerY + 12, contentRight, headerY + 13, 0xFF202428);

        int rowY = headerY + 16;
        int visibleRows = visibleRows();

        // Draws at most visibleRows rows starting at scrollOffset. Example: 25 rows, 10 visible
        // and offset 15 draw indices 15 to 24.
        for (int i = scrollOffset; i < Math.min(filteredOverrides.size(), scrollOffset + visibleRows); i++) {
            MoveBalanceOverride ov = filteredOverrides.get(i);
            int ry = rowY + (i - scrollOffset) * ROW_HEIGHT;
            if (ry + ROW_HEIGHT < filterBottom || ry >= contentBottom) continue;

            // The hover highlight spans the panel width and is suppressed while the modal or popup
            // is open.
            if (!showingModal && !showingConfirm && mouseX >= panelLeft && mouseX <= panelLeft + panelWidth
                    && mouseY >= ry && mouseY < ry + ROW_HEIGHT) {
                graphics.m_280509_(panelLeft + 4, ry, panelLeft + panelWidth - 4, ry + ROW_HEIGHT, 813732000);
            }

            int fontColor = -3091236;
            MoveBalanceOverride.Patch rowPatch = findPatch(ov);
            // Rows without a numeric skill ID show their moveId instead.
            String idLabel = ov.skillId() != 0 ? String.valueOf(ov.skillId()) : ov.moveId();
            graphics.m_280488_(this.f_96547_, trimToWidth(idLabel, columnWidth(0) - 4), colX[0] + 2, ry + 5, fontColor);
            graphics.m_280488_(this.f_96547_, trimToWidth(ov.name(), columnWidth(1) - 4), colX[1] + 2, ry + 5, fontColor);
            // Zero or negative cost and cooldown print blank, and multipliers print blank at
            // exactly 1.0, so only changed values show; a damage multiplier other than 1.0 also
            // gets the highlight colour.
            graphics.m_280488_(this.f_96547_, ov.cost() > 0 ? formatCost(ov.cost()) : "", colX[2] + 2, ry + 5, fontColor);
            graphics.m_280488_(this.f_96547_, ov.cooldownTicks() > 0 ? String.valueOf(ov.cooldownTicks()) : "", colX[3] + 2, ry + 5, fontColor);
            graphics.m_280488_(this.f_96547_, ov.damageMultiplier() != 1.0 ? formatMultiplier(ov.damageMultiplier()) : "", colX[4] + 2, ry + 5, ov.damageMultiplier() != 1.0 ? -9400144 : fontColor);
            graphics.m_280488_(this.f_96547_, ov.chargeTimeMultiplier() != 1.0 ? formatMultiplier(ov.chargeTimeMultiplier()) : "", colX[5] + 2, ry + 5, fontColor);
            // Y or N comes from the matching patch, not the override, and is blank when the patch
            // leaves ignore unset.
            String ignoreDisplay = (rowPatch != null && rowPatch.ignore() != null)
                    ? (rowPatch.ignore() ? "Y" : "N") : "";
            graphics.m_280488_(this.f_96547_, ignoreDisplay, colX[6] + 2, ry + 5, -12038568);
        }
    }

    /**
     * Running sum of widths from contentLeft. Example: a content width of 400 gives Name 144, so
     * columns start at offsets 0, 50, 194, 240, 276, 326 and 376.
     */
    private int[] computeColumnXs() {
        int[] colX = new int[COL_HEADERS.length];
        int x = contentLeft;
        for (int i = 0; i < COL_HEADERS.length; i++) {
            colX[i] = x;
            x += columnWidth(i);
        }
        return colX;
    }

    /**
     * Fixed columns sum to 256 pixels and Name gets the rest, never below 0, so a content width
     * under 256 pushes later columns past contentRight.
     */
    private int columnWidth(int column) {
        if (column != 1) return COL_WIDTHS[column];
        int fixedWidth = 0;
        for (int i = 0; i < COL_WIDTHS.length; i++) {
            if (i != 1) fixedWidth += COL_WIDTHS[i];
        }
        return Math.max(0, contentRight - contentLeft - fixedWidth);
    }

    /**
     * Returns the string unchanged if it fits; otherwise cuts it to the width left after the
     * ellipsis and appends "...". A null string becomes empty.
     */
    private String trimToWidth(String s, int maxWidth) {
        if (s == null) return "";
        if (this.f_96547_.m_92895_(s) <= maxWidth) return s;
        return this.f_96547_.m_92834_(s, Math.max(0, maxWidth - this.f_96547_.m_92895_("..."))) + "...";
    }

    /**
     * Whole numbers print without decimals, others with one: 3.0 gives "3" and 12.5 gives "12.5".
     * The root locale keeps the dot as separator.
     */
    private static String formatCost(double cost) {
        if (cost == (long) cost) return String.valueOf((long) cost);
        return String.format(Locale.ROOT, "%.1f", cost);
    }

    /**
     * Always two decimals with a dot: 1.5 gives "1.50".
     */
    private static String formatMultiplier(double val) {
        return String.format(Locale.ROOT, "%.2f", val);
    }

    // ---- Input Handling ----

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go straight to the superclass.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        // Rounded to whole pixels for the integer Rect hit tests.
        int mx = (int) Math.round(mouseX);
        int my = (int) Math.round(mouseY);

        // Hit tests run in priority order and the first hit consumes the click: popup, modal,
        // close, filter boxes, headers, rows, footer.
        if (showingConfirm) {
            return handleConfirmClick(mx, my);
        }

        if (showingModal) {
            return handleModalClick(mx, my);
        }

        // Close X button
        String closeLabel = "X";
        int closeX = panelLeft + panelWidth - 8 - this.f_96547_.m_92895_(closeLabel);
        if (new Rect(closeX, panelTop + 4, this.f_96547_.m_92895_(closeLabel), 12).contains(mx, my)) {
            SoundHelper.playClick(f_96541_);
            m_7379_();
            return true;
        }

        // A filter box that accepts the click takes screen focus, and the list is rebuilt from the
        // boxes right away.
        for (EditBox box : filterEditBoxes) {
            if (box != null && box.m_6375_(mx, my, 0)) {
                this.m_7522_(box);
                rebuildFilteredList();
                return true;
            }
        }

        // Column headers (sort toggle)
        int[] colX = computeColumnXs();
        int headerY = filterBottom + 2;
        for (int i = 0; i < COL_HEADERS.length; i++) {
            // Each header hit area is its column's width and 14 pixels high from headerY.
            if (new Rect(colX[i], headerY, columnWidth(i), 14).contains(mx, my)) {
                if (sortColumn == i) {
                    sortAscending = !sortAscending;
                } else {
                    sortColumn = i;
                    sortAscending = true;
                }
                rebuildFilteredList();
                SoundHelper.playClick(f_96541_);
                return true;
            }
        }

        // Row click (open edit modal)
        int rowY = headerY + 16;
        // The row area covers exactly visibleRows rows below the header line. Example: headerY 154
        // gives rowY 170, and a click at y 215 is row (215 - 170) / 22 = 2 plus scrollOffset.
        if (mx >= contentLeft && mx <= contentRight && my >= rowY && my < rowY + visibleRows() * ROW_HEIGHT) {
            int rowIndex = (my - rowY) / ROW_HEIGHT + scrollOffset;
            // A click in empty rows below the last entry falls through to the footer checks.
            if (rowIndex >= 0 && rowIndex < filteredOverrides.size()) {
                openEditModal(filteredOverrides.get(rowIndex));
                SoundHelper.playClick(f_96541_);
                return true;
            }
        }

        // Footer buttons
        String addLabel = "[+ Add New]";
        if (new Rect(panelLeft + 8, footerTop + 4, this.f_96547_.m_92895_(addLabel), 12).contains(mx, my)) {
            startAddNew();
            SoundHelper.playClick(f_96541_);
            return true;
        }
        String refreshLabel = "[Refresh]";
        int refreshX = panelLeft + 8 + this.f_96547_.m_92895_(addLabel) + 16;
        if (new Rect(refreshX, footerTop + 4, this.f_96547_.m_92895_(refreshLabel), 12).contains(mx, my)) {
            requestRefresh();
            SoundHelper.playClick(f_96541_);
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Drag events go to the active modal text box, or else to the focused filter box; other cases
     * use the superclass.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dragX, double dragY) {
        if (showingModal && modalEditBoxes != null
                && modalFieldIndex >= 0 && modalFieldIndex < modalEditBoxes.length
                && modalEditBoxes[modalFieldIndex] != null) {
            return modalEditBoxes[modalFieldIndex].m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        if (!showingModal && !showingConfirm && filterEditBoxes != null) {
            for (EditBox box : filterEditBoxes) {
                if (box != null && box.m_93696_()) {
                    return box.m_7979_(mouseX, mouseY, button, dragX, dragY);
                }
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Same routing as dragging, for the button release.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (showingModal && modalEditBoxes != null
                && modalFieldIndex >= 0 && modalFieldIndex < modalEditBoxes.length
                && modalEditBoxes[modalFieldIndex] != null) {
            return modalEditBoxes[modalFieldIndex].m_6348_(mouseX, mouseY, button);
        }
        if (!showingModal && !showingConfirm && filterEditBoxes != null) {
            for (EditBox box : filterEditBoxes) {
                if (box != null && box.m_93696_()) {
                    return box.m_6348_(mouseX, mouseY, button);
                }
            }
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Each wheel step moves one row, with a positive amount scrolling toward the top, clamped to
     * 0..maxScrollOffset. Ignored while the modal or popup is open.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (showingModal || showingConfirm) return false;
        int visibleRows = visibleRows();
        int delta = (amount > 0) ? -1 : 1;
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset + delta));
        return true;
    }

    /**
     * Keys are routed by mode: the popup takes Enter and Escape and swallows the rest; the form
     * handles Escape, Enter, the active text box and Tab, then swallows the rest; a focused filter
     * box comes next; otherwise Escape closes and navigation keys scroll.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (showingConfirm) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter runs the same action as the Confirm button.
                if (pendingDelete) deleteOverride();
                else confirmSave();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Escape returns to the form with its edits kept, since editValues is untouched.
                setModalEditBoxesVisible(true);
                showingConfirm = false;
                pendingDelete = false;
                return true;
            }
            return true;
        }

        if (showingModal) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Escape in the form discards the edit without sending anything.
                hideModalEditBoxes();
                showingModal = false;
                editingOverride = null;
                editValues = null;
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                // A validation failure leaves the form open with modalError set and the offending
                // field focused.
                if (editValues != null && requireTechIdSelect()) return true;
                setModalEditBoxesVisible(false);
                showingConfirm = true;
                return true;
            }

            if (modalEditBoxes != null && modalFieldIndex >= 0
                    && modalFieldIndex < modalEditBoxes.length) {
                EditBox box = modalEditBoxes[modalFieldIndex];
                if (box != null) {
                    // The active box is focused before the key is passed on. Any key the box
                    // reports as handled copies its text into editValues and marks the field
                    // dirty, whether or not the text changed.
                    box.m_93692_(true);
                    this.m_7522_(box);
                    if (box.m_7933_(keyCode, scanCode, modifiers)) {
                        editValues[modalFieldIndex] = box.m_94155_();
                        dirtyFields[modalFieldIndex] = true;
                        clearModalErrorIfValid();
                        return true;
                    }
                }
            }

            // Tab moves to the next row with an edit box and Shift+Tab to the previous, wrapping
            // around and skipping the toggle row. Example: from index 5 Tab lands on 7; from 0
            // Shift+Tab gives (0 - 1 + 11) % 11 = 10.
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                for (EditBox box : modalEditBoxes) {
                    if (box != null) {
                        box.m_93692_(false);
                    }
                }
                int step = ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) ? -1 : 1;
                int next = modalFieldIndex;
                // At most FIELDS.length steps, so the search ends even if no row had a box.
                for (int attempt = 0; attempt < FIELDS.length; attempt++) {
                    next = (next + step + FIELDS.length) % FIELDS.length;
                    if (modalEditBoxes[next] != null) {
                        break;
                    }
                }
                modalFieldIndex = next;
                if (modalEditBoxes[next] != null) {
                    modalEditBoxes[next].m_93692_(true);
                    this.m_7522_(modalEditBoxes[next]);
                }
                return true;
            }

            return true;
        }

        // Outside the form, the first focused filter box in filterEditBoxes order receives keys.
        EditBox focusedFilter = null;
        for (EditBox box : filterEditBoxes) {
            if (box != null && box.m_93696_()) {
                focusedFilter = box;
                break;
            }
        }
        if (focusedFilter != null) {
            // Escape in a filter box clears it and drops focus instead of closing the screen; an
            // emptied numeric box reads back as -1, which removes that bound.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                focusedFilter.m_93692_(false);
                focusedFilter.m_94144_("");
                if (focusedFilter == filterNameBox) {
                    filterName = "";
                }
                rebuildFilteredList();
                return true;
            }
            if (focusedFilter.m_7933_(keyCode, scanCode, modifiers)) {
                rebuildFilteredList();
                return true;
            }
            // Unhandled keys are still consumed while a filter box has focus, so the table
            // navigation keys below do not fire while typing.
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        // Arrow keys, PageUp/PageDown and Home/End for scrolling
        if (keyCode == GLFW.GLFW_KEY_UP) {
            scrollOffset = Math.max(0, scrollOffset - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            scrollOffset = Math.min(maxScrollOffset, scrollOffset + 1);
            return true;
        }
        // The page size is at least one row, so paging still moves when the table has no room for
        // a row.
        int visibleRows = Math.max(1, visibleRows());
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            scrollOffset = Math.max(0, scrollOffset - visibleRows);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            scrollOffset = Math.min(maxScrollOffset, scrollOffset + visibleRows);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) { scrollOffset = 0; return true; }
        if (keyCode == GLFW.GLFW_KEY_END) { scrollOffset = maxScrollOffset; return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same routing as keys: the active form box, marking its field
     * dirty when accepted, or else the focused filter box followed by a list rebuild.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (showingModal) {
            if (modalEditBoxes != null && modalFieldIndex >= 0
                    && modalFieldIndex < modalEditBoxes.length) {
                EditBox box = modalEditBoxes[modalFieldIndex];
                if (box != null) {
                    box.m_93692_(true);
                    this.m_7522_(box);
                    if (box.m_5534_(codePoint, modifiers)) {
                        editValues[modalFieldIndex] = box.m_94155_();
                        dirtyFields[modalFieldIndex] = true;
                        clearModalErrorIfValid();
                        return true;
                    }
                }
            }
            // Characters the box rejects are still swallowed while the form is open.
            return true;
        }

        for (EditBox box : filterEditBoxes) {
            if (box != null && box.m_93696_()) {
                box.m_93692_(true);
                this.m_7522_(box);
                if (box.m_5534_(codePoint, modifiers)) {
                    rebuildFilteredList();
                    return true;
                }
                // Only the first focused filter box is tried; if it rejects the character the
                // superclass gets it.
                break;
            }
        }

        return super.m_5534_(codePoint, modifiers);
    }

    // ---- Edit Modal ----

    private void openEditModal(MoveBalanceOverride ov) {
        // With a matching patch the form shows only what the patch sets and blank for the rest;
        // without one it shows the override's own values. Technique ID and Select always come from
        // the override.
        editingOverride = ov;
        MoveBalanceOverride.Patch patch = findPatch(ov);
        editingExisting = patch != null;
        if (patch == null) {
            // No-patch branch: ignore is "true" or "false", never blank, so the toggle starts with
            // one option selected, and a runtime ID of 0 or less shows as an empty box.
            editValues = new String[]{
                    ov.name() != null ? ov.name() : "",
                    formatCost(ov.cost()),
                    String.valueOf(ov.cooldownTicks()),
                    formatMultiplier(ov.damageMultiplier()),
                    formatMultiplier(ov.chargeTimeMultiplier()),
                    formatMultiplier(ov.maxCharge()),
                    ov.ignore() ? "true" : "false",
                    String.valueOf(ov.techniqueId()),
                    String.valueOf(ov.select()),
                    ov.runtimeSkillId() > 0 ? String.valueOf(ov.runtimeSkillId()) : "",
                    ov.moveId(),
            };
        } else {
            // Patch branch: fields the patch leaves null stay empty, which drawModal marks as
            // reset and which confirmSave sends only if the user then touches them.
            editValues = new String[]{
                    patch.name() != null ? patch.name() : "",
                    patch.cost() != null ? formatCost(patch.cost()) : "",
                    patch.cooldownTicks() != null ? String.valueOf(patch.cooldownTicks()) : "",
                    patch.damageMultiplier() != null ? formatMultiplier(patch.damageMultiplier()) : "",
                    patch.chargeTimeMultiplier() != null ? formatMultiplier(patch.chargeTimeMultiplier()) : "",
                    patch.maxCharge() != null ? formatMultiplier(patch.maxCharge()) : "",
                    patch.ignore() != null ? (patch.ignore() ? "true" : "false") : "",
                    String.valueOf(ov.techniqueId()),
                    String.valueOf(ov.select()),
                    patch.runtimeSkillId() > 0 ? String.valueOf(patch.runtimeSkillId()) : "",
                    patch.moveId() != null ? patch.moveId() : "",
            };
        }
        modalFieldIndex = 0;
        // Fresh dirty flags, so only fields changed from here on are sent on save.
        dirtyFields = new boolean[FIELDS.length];
        modalError = null;
        // The boxes are filled from editValues before showingModal is set, so the first frame
        // already shows them.
        showModalEditBoxes();
        showingModal = true;
        showingConfirm = false;
    }

    /**
     * Patches are scanned in array order, and each patch is tested against all three rules before
     * moving on. The runtime rule needs a positive ID, the moveId rule a non-blank moveId on the
     * override, and the technique/select rule a patch with a technique (runtime and moveId patches
     * are stored with technique 0/select 0).
     */
    private static MoveBalanceOverride.Patch findPatch(MoveBalanceOverride ov) {
        for (MoveBalanceOverride.Patch p : BalanceEditorState.getPatches()) {
            if (p == null || !p.hasIdentifier()) continue;
            if (ov.runtimeSkillId() > 0 && p.runtimeSkillId() == ov.runtimeSkillId()) return p;
            if (!ov.moveId().isBlank() && ov.moveId().equals(p.moveId())) return p;
            if (p.techniqueId() > 0 && p.techniqueId() == ov.techniqueId() && p.select() == ov.select()) return p;
        }
        return null;
    }

    /**
     * Creates one hidden edit box per TEXT row at the positions drawModal uses for its input fill:
     * inputs start 10 pixels after the widest label and stop 20 short of the modal's right edge,
     * rows 20 apart from modal.y + 30.
     */
    private void createModalEditBoxes() {
        Rect modal = modalBounds();
        int fieldY = modal.y() + 30;
        int maxLabelWidth = 0;
        for (FieldDef f : FIELDS) {
            maxLabelWidth = Math.max(maxLabelWidth, this.f_96547_.m_92895_(f.label() + ":"));
        }
        int modalInputX = modal.x() + 8 + maxLabelWidth + 10;
        int modalInputW = modal.w() - (modalInputX - modal.x()) - 20;

        modalEditBoxes = new EditBox[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i].type() == FieldType.TEXT) {
                int fy = fieldY + i * 20;
                modalEditBoxes[i] = new EditBox(this.f_96547_, modalInputX, fy,
                        modalInputW, 16, Component.m_237113_(""));
                modalEditBoxes[i].m_94202_(-3091236);
                modalEditBoxes[i].m_94205_(-12038568);
                modalEditBoxes[i].m_94182_(false);
                modalEditBoxes[i].m_94199_(FIELDS[i].maxLength());
                if (FIELDS[i].filter() != null) modalEditBoxes[i].m_94153_(FIELDS[i].filter());
                // Created hidden; showModalEditBoxes shows them when a form opens.
                modalEditBoxes[i].m_94194_(false);
                this.m_142416_(modalEditBoxes[i]);
            }
        }
    }

    /**
     * Hides the filter boxes, copies editValues into the text boxes, moves their cursor and
     * highlight to the start, and focuses the first row. editValues must be set before this is
     * called.
     */
    private void showModalEditBoxes() {
        if (modalEditBoxes == null) return;
        for (EditBox box : filterEditBoxes) {
            if (box != null) {
                box.m_94194_(false);
            }
        }
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i].type() == FieldType.TEXT && modalEditBoxes[i] != null) {
                modalEditBoxes[i].m_94144_(editValues[i]);
                modalEditBoxes[i].m_94196_(0);
                modalEditBoxes[i].m_94208_(0);
                modalEditBoxes[i].m_94194_(true);
                boolean isIdentifier = isIdentifierField(FIELDS[i].fieldKey());
                // When editing an existing patch the four identifier boxes get false here, so its
                // identity cannot be retyped; for a new entry every box gets true.
                modalEditBoxes[i].m_94186_(!editingExisting || !isIdentifier);
            }
        }
        if (modalEditBoxes[0] != null) {
            modalEditBoxes[0].m_93692_(true);
            this.m_7522_(modalEditBoxes[0]);
        }
    }

    /**
     * The four keys that say which move a patch targets; confirmSave never sends them as changed
     * fields, only through resolveModalIdentifier.
     */
    private static boolean isIdentifierField(String fieldKey) {
        return fieldKey.equals("techniqueId") || fieldKey.equals("select")
                || fieldKey.equals("runtimeSkillId") || fieldKey.equals("moveId");
    }

    /**
     * Reverse of showModalEditBoxes: the filter boxes become visible again and the form's boxes
     * are hidden and unfocused.
     */
    private void hideModalEditBoxes() {
        if (modalEditBoxes == null) return;
        for (EditBox box : filterEditBoxes) {
            if (box != null) {
                box.m_94194_(true);
            }
        }
        for (int i = 0; i < FIELDS.length; i++) {
            if (modalEditBoxes[i] != null) {
                modalEditBoxes[i].m_94194_(false);
                modalEditBoxes[i].m_93692_(false);
            }
        }
    }

    /**
     * Used when the popup opens or closes over the form; the filter boxes stay hidden, and when
     * showing again focus goes to the first row's box.
     */
    private void setModalEditBoxesVisible(boolean visible) {
        if (modalEditBoxes == null) return;
        for (EditBox box : modalEditBoxes) {
            if (box != null) {
                box.m_94194_(visible);
                if (!visible) box.m_93692_(false);
            }
        }
        if (visible && modalEditBoxes[0] != null) {
            modalEditBoxes[0].m_93692_(true);
            this.m_7522_(modalEditBoxes[0]);
        }
    }

    /**
     * Returns true when saving must be blocked. Existing patches skip every check. A new entry
     * must use exactly one identifier kind: a positive runtime ID, a moveId, or Technique ID 1-99
     * with Select 0-99. Example: runtime "12" plus Technique "3" counts two kinds and fails, while
     * Technique "3" with Select "0" passes.
     */
    private boolean requireTechIdSelect() {
        if (editingExisting) {
            modalError = null;
            return false;
        }
        boolean hasRuntime = editValues[9] != null && !editValues[9].trim().isEmpty();
        boolean hasMoveId = editValues[10] != null && !editValues[10].trim().isEmpty();
        boolean hasTech = editValues[7] != null && !editValues[7].trim().isEmpty();
        boolean hasSel = editValues[8] != null && !editValues[8].trim().isEmpty();

        // Technique and Select count together as one kind, so filling only one of them still
        // counts and then fails the both-required check.
        int identifierTypes = (hasRuntime ? 1 : 0) + (hasMoveId ? 1 : 0) + ((hasTech || hasSel) ? 1 : 0);
        if (identifierTypes > 1) {
            modalError = "Fill exactly one identifier type.";
            // Focus goes to the first filled identifier in runtime, moveId, technique order.
            focusModalField(hasRuntime ? 9 : (hasMoveId ? 10 : 7));
            return true;
        }
        if (hasRuntime) {
            // A value too large for an int also falls back to 0 here and is reported as not
            // positive.
            if (parseInt(editValues[9], 0) <= 0) {
                modalError = "Runtime Skill ID must be positive.";
                focusModalField(9);
                return true;
            }
            modalError = null;
            return false;
        }
        if (hasMoveId) {
            modalError = null;
            return false;
        }

        boolean needTech = !hasTech;
        boolean needSel = !hasSel;
        if (needTech || needSel) {
            modalError = "Technique ID and Select are required.";
            focusModalField(needTech ? 7 : 8);
            return true;
        }
        // Both are non-blank here; a value too large for an int falls back to -1 and fails the
        // range checks.
        int techId = parseInt(editValues[7], -1);
        int sel = parseInt(editValues[8], -1);
        if (techId < 1 || techId > 99) {
            modalError = "Technique ID must be 1-99.";
            focusModalField(7);
            return true;
        }
        if (sel < 0 || sel > 99) {
            modalError = "Select must be 0-99.";
            focusModalField(8);
            return true;
        }
        modalError = null;
        return false;
    }

    /**
     * Clears the error only once Technique ID and Select are both non-blank; any other error stays
     * until the next save attempt re-validates.
     */
    private void clearModalErrorIfValid() {
        if (modalError != null
                && editValues[7] != null && !editValues[7].trim().isEmpty()
                && editValues[8] != null && !editValues[8].trim().isEmpty()) {
            modalError = null;
        }
    }

    /**
     * Sets the active row even when that row has no box, then focuses its box with the cursor at
     * the start and the highlight running to the end of the text.
     */
    private void focusModalField(int index) {
        modalFieldIndex = index;
        if (modalEditBoxes == null || modalEditBoxes[index] == null) return;
        for (EditBox box : modalEditBoxes) {
            if (box != null) box.m_93692_(false);
        }
        EditBox box = modalEditBoxes[index];
        box.m_93692_(true);
        box.m_94196_(0);
        box.m_94208_(box.m_94155_().length());
        this.m_7522_(box);
    }

    // ---- Modal Rendering ----

    private Rect modalBounds() {
        // Centered rectangle, preferring 350 by 310 with 280 as the minimum each way, passed
        // through ScreenUtil.fitDimension and capped at the screen size. Every modal draw and hit
        // test calls this, so a resize moves them together.
        int margin = 20;
        int modalW = Math.min(this.f_96543_, ScreenUtil.fitDimension(this.f_96543_, 350, 280, margin));
        int modalH = Math.min(this.f_96544_, ScreenUtil.fitDimension(this.f_96544_, 310, 280, margin));
        return new Rect((this.f_96543_ - modalW) / 2, (this.f_96544_ - modalH) / 2, modalW, modalH);
    }

    /**
     * Draws the frame, title, error line, one row per field with its label, reset marker and
     * input, then Delete, Cancel and Save. The text boxes themselves are drawn later by the
     * superclass render.
     */
    private void drawModal(GuiGraphics graphics, int mouseX, int mouseY) {
        Rect modal = modalBounds();
        int modalX = modal.x();
        int modalY = modal.y();
        int modalW = modal.w();
        int modalH = modal.h();

        graphics.m_280509_(modalX, modalY, modalX + modalW, modalY + modalH, -267250663);
        graphics.m_280509_(modalX, modalY, modalX + modalW, modalY + 1, -12959928);
        graphics.m_280509_(modalX, modalY + modalH - 1, modalX + modalW, modalY + modalH, -12959928);
        graphics.m_280509_(modalX, modalY, modalX + 1, modalY + modalH, -12959928);
        graphics.m_280509_(modalX + modalW - 1, modalY, modalX + modalW, modalY + modalH, -12959928);

        // The title shows the skill ID, or the moveId when that is 0, as the table does.
        String title = "Edit Override: " + (editingOverride.skillId() != 0
                ? String.valueOf(editingOverride.skillId()) : editingOverride.moveId());
        graphics.m_280488_(this.f_96547_, title, modalX + 8, modalY + 8, -9400144);
        if (modalError != null) {
            graphics.m_280488_(this.f_96547_, modalError, modalX + 8, modalY + 18, -5214096);
        }

        int fieldY = modalY + 30;
        int labelX = modalX + 8;

        // Find the widest label to align inputs
        int maxLabelWidth = 0;
        for (FieldDef f : FIELDS) {
            maxLabelWidth = Math.max(maxLabelWidth, this.f_96547_.m_92895_(f.label() + ":"));
        }
        int inputX = labelX + maxLabelWidth + 10;
        int inputW = modalW - (inputX - modalX) - 20;

        for (int i = 0; i < FIELDS.length; i++) {
            // Technique ID and Select rows turn red while empty, even when another identifier kind
            // is in use.
            boolean emptyRequired = (i == 7 || i == 8) && (editValues[i] == null || editValues[i].isEmpty());
            int fg = emptyRequired ? -5214096 : (i == modalFieldIndex ? -9400144 : -9801088);
            graphics.m_280488_(this.f_96547_, FIELDS[i].label() + ":", labelX, fieldY, fg);

            // The (R) marker is bright when the field is empty, meaning reset or unset, and dim
            // otherwise.
            boolean isReset = editValues[i] != null && editValues[i].isEmpty();
            int resetX = inputX + inputW + 4;
            graphics.m_280488_(this.f_96547_, "(R)", resetX, fieldY, isReset ? -9400144 : -12038568);

            if (FIELDS[i].type() == FieldType.TOGGLE_BOOL) {
                String value = editValues[i];
                // Toggle state comes only from editValues; a value matching neither option draws
                // both options unselected.
                boolean isFirst = FIELDS[i].optionOneValue().equals(value);
                boolean isSecond = FIELDS[i].optionTwoValue().equals(value);
                if (!isFirst && !isSecond) {
                    drawToggleNone(graphics, FIELDS[i].optionOneLabel(),
                            FIELDS[i].optionTwoLabel(), inputX, fieldY);
                } else {
                    drawToggle(graphics, FIELDS[i].optionOneLabel(),
                            FIELDS[i].optionTwoLabel(), isFirst, inputX, fieldY, mouseX, mouseY);
                }
            } else {
                boolean isActive = (i == modalFieldIndex);
                // The active text row gets a brighter fill, so focus shows behind its box.
                graphics.m_280509_(inputX, fieldY, inputX + inputW, fieldY + 12,
                        isActive ? -2010896336 : INPUT_BG);
            }
            // Rows are 20 apart, the same spacing createModalEditBoxes and handleModalClick use.
            fieldY += 20;
        }

        // Delete button
        String deleteLabel = "[Delete]";
        // Delete sits at the right of the title line and is drawn for new entries too.
        int deleteX = modalX + modalW - 8 - this.f_96547_.m_92895_(deleteLabel);
        Rect deleteRect = new Rect(deleteX, modalY + 8, this.f_96547_.m_92895_(deleteLabel), 12);
        if (deleteRect.contains(mouseX, mouseY)) {
            graphics.m_280509_(deleteRect.x, deleteRect.y, deleteRect.x + deleteRect.w,
                    deleteRect.y + deleteRect.h, 822083583);
        }
        graphics.m_280488_(this.f_96547_, deleteLabel, deleteX, modalY + 8, -5214096);

        // Save / Cancel buttons
        int btnY = modalY + modalH - 28;
        String cancelLabel = "[Cancel]";
        String saveLabel = "[Save]";
        // Cancel and Save are placed around the modal's horizontal centre, 28 pixels above the
        // bottom; handleModalClick repeats these offsets.
        Rect cancelRect = new Rect(modalX + modalW / 2 - 90, btnY, this.f_96547_.m_92895_(cancelLabel), 12);
        if (cancelRect.contains(mouseX, mouseY)) {
            graphics.m_280509_(cancelRect.x, cancelRect.y, cancelRect.x + cancelRect.w,
                    cancelRect.y + cancelRect.h, 822083583);
        }
        graphics.m_280488_(this.f_96547_, cancelLabel, modalX + modalW / 2 - 90, btnY, -9801088);

        Rect saveRect = new Rect(modalX + modalW / 2 + 10, btnY, this.f_96547_.m_92895_(saveLabel), 12);
        if (saveRect.contains(mouseX, mouseY)) {
            graphics.m_280509_(saveRect.x, saveRect.y, saveRect.x + saveRect.w,
                    saveRect.y + saveRect.h, 822083583);
        }
        graphics.m_280488_(this.f_96547_, saveLabel, modalX + modalW / 2 + 10, btnY, -9392016);
    }

    /**
     * Unset toggle: fills only behind the first option and draws both labels dim.
     */
    private void drawToggleNone(GuiGraphics graphics, String opt1, String opt2, int x, int y) {
        graphics.m_280509_(x, y, x + this.f_96547_.m_92895_(opt1), y + 12, INPUT_BG);
        graphics.m_280488_(this.f_96547_, opt1, x, y, -12038568);
        graphics.m_280488_(this.f_96547_, opt2, x + this.f_96547_.m_92895_(opt1) + 4, y, -12038568);
    }

    /**
     * Set toggle: the chosen option gets a filled background and dark text while the other stays
     * light. The option rectangles match those handleModalClick tests.
     */
    private void drawToggle(GuiGraphics graphics, String opt1, String opt2,
                            boolean firstSelected, int x, int y, int mouseX, int mouseY) {
        Rect r1 = new Rect(x, y, this.f_96547_.m_92895_(opt1), 12);
        Rect r2 = new Rect(x + this.f_96547_.m_92895_(opt1) + 4, y, this.f_96547_.m_92895_(opt2), 12);
        if (firstSelected) {
            graphics.m_280509_(r1.x, r1.y, r1.x + r1.w, r1.y + r1.h, -9400144);
            graphics.m_280488_(this.f_96547_, opt1, x, y, -16777216);
            graphics.m_280488_(this.f_96547_, opt2, x + this.f_96547_.m_92895_(opt1) + 4, y, -3091236);
        } else {
            graphics.m_280509_(r2.x, r2.y, r2.x + r2.w, r2.y + r2.h, -9400144);
            graphics.m_280488_(this.f_96547_, opt1, x, y, -3091236);
            graphics.m_280488_(this.f_96547_, opt2, x + this.f_96547_.m_92895_(opt1) + 4, y, -16777216);
        }
    }

    /**
     * A fixed 250 by 100 box centered on screen, over an extra dim layer; handleConfirmClick
     * repeats the same geometry for its buttons.
     */
    private void drawConfirmPopup(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -587202560);
        int popW = 250;
        int popH = 100;
        int popX = (this.f_96543_ - popW) / 2;
        int popY = (this.f_96544_ - popH) / 2;

        graphics.m_280509_(popX, popY, popX + popW, popY + popH, -267250663);
        graphics.m_280509_(popX, popY, popX + popW, popY + 1, -12959928);
        graphics.m_280509_(popX, popY + popH - 1, popX + popW, popY + popH, -12959928);
        graphics.m_280509_(popX, popY, popX + 1, popY + popH, -12959928);
        graphics.m_280509_(popX + popW - 1, popY, popX + popW, popY + popH, -12959928);

        // The wording follows pendingDelete, which the button that opened the popup has set.
        String msg = pendingDelete
                ? "Delete override for \"" + editingOverride.name() + "\"?"
                : "Save changes to \"" + editingOverride.name() + "\"?";
        graphics.m_280488_(this.f_96547_, msg, popX + (popW - this.f_96547_.m_92895_(msg)) / 2, popY + 28, -3091236);

        int btnY = popY + 60;
        int canX = popX + popW / 2 - 80;
        int conX = popX + popW / 2 + 10;

        Rect cancelRect = new Rect(canX, btnY, this.f_96547_.m_92895_("[Cancel]"), 12);
        if (cancelRect.contains(mouseX, mouseY)) {
            graphics.m_280509_(cancelRect.x, cancelRect.y, cancelRect.x + cancelRect.w,
                    cancelRect.y + cancelRect.h, 822083583);
        }
        graphics.m_280488_(this.f_96547_, "[Cancel]", canX, btnY, -9801088);

        Rect confirmRect = new Rect(conX, btnY, this.f_96547_.m_92895_("[Confirm]"), 12);
        if (confirmRect.contains(mouseX, mouseY)) {
            graphics.m_280509_(confirmRect.x, confirmRect.y, confirmRect.x + confirmRect.w,
                    confirmRect.y + confirmRect.h, 822083583);
        }
        graphics.m_280488_(this.f_96547_, "[Confirm]", conX, btnY, -9392016);
    }

    // ---- Modal Input Handling ----

    private boolean handleModalClick(int mx, int my) {
        // Hit tests in order: outside, Cancel, Delete, Save, reset markers, text boxes, toggles; a
        // click inside that hits none of them is still consumed.
        Rect modal = modalBounds();
        int modalX = modal.x();
        int modalY = modal.y();
        int modalW = modal.w();
        int modalH = modal.h();

        // The caller returns this false directly, so nothing behind the form reacts to an outside
        // click either.
        if (mx < modalX || mx > modalX + modalW || my < modalY || my > modalY + modalH) {
            return false; // click outside modal
        }

        // Cancel
        String cancelLabel = "[Cancel]";
        // Cancel discards editValues, as Escape does.
        if (new Rect(modalX + modalW / 2 - 90, modalY + modalH - 28, this.f_96547_.m_92895_(cancelLabel), 12).contains(mx, my)) {
            hideModalEditBoxes();
            showingModal = false;
            editingOverride = null;
            editValues = null;
            SoundHelper.playClick(f_96541_);
            return true;
        }

        // Delete
        String deleteLabel = "[Delete]";
        int deleteX = modalX + modalW - 8 - this.f_96547_.m_92895_(deleteLabel);
        if (new Rect(deleteX, modalY + 8, this.f_96547_.m_92895_(deleteLabel), 12).contains(mx, my)) {
            // Delete asks for confirmation first; the form's boxes are hidden so they neither draw
            // nor take input over the popup.
            setModalEditBoxesVisible(false);
            pendingDelete = true;
            showingConfirm = true;
            SoundHelper.playClick(f_96541_);
            return true;
        }

        // Save
        String saveLabel = "[Save]";
        if (new Rect(modalX + modalW / 2 + 10, modalY + modalH - 28,
                this.f_96547_.m_92895_(saveLabel), 12).contains(mx, my)) {
            // Same validation as Enter; on failure the form stays open.
            if (editValues != null && requireTechIdSelect()) return true;
            setModalEditBoxesVisible(false);
            pendingDelete = false;
            showingConfirm = true;
            SoundHelper.playClick(f_96541_);
            return true;
        }

        // Field click — reset or focus
        int fieldY = modalY + 30;
        int labelX = modalX + 8;
        // rlw is the widest label width, computed as in drawModal so the hit positions line up
        // with what is drawn.
        int rlw = 0;
        for (FieldDef f : FIELDS) {
            rlw = Math.max(rlw, this.f_96547_.m_92895_(f.label() + ":"));
        }
        int inputX = labelX + rlw + 10;
        int inputW = modalW - (inputX - modalX) - 20;
        int resetX = inputX + inputW + 4;

        for (int i = 0; i < FIELDS.length; i++) {
            int fy = fieldY + i * 20;
            // Reset button for this field
            if (new Rect(resetX, fy, this.f_96547_.m_92895_("(R)"), 12).contains(mx, my)) {
                editValues[i] = "";
                dirtyFields[i] = true;
                if (modalEditBoxes != null && modalEditBoxes[i] != null) {
                    modalEditBoxes[i].m_94144_("");
                }
                clearModalErrorIfValid();
                SoundHelper.playClick(f_96541_);
                return true;
            }
        }

        for (int i = 0; i < FIELDS.length; i++) {
            // Each text box is offered the click in turn; the first that accepts it becomes the
            // active row and the others lose focus.
            if (modalEditBoxes[i] != null && modalEditBoxes[i].m_6375_(mx, my, 0)) {
                modalFieldIndex = i;
                for (int j = 0; j < FIELDS.length; j++) {
                    if (modalEditBoxes[j] != null && j != i) {
                        modalEditBoxes[j].m_93692_(false);
                    }
                }
                this.m_7522_(modalEditBoxes[i]);
                return true;
            }
        }

        // Toggle click
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i].type() == FieldType.TOGGLE_BOOL) {
                int fy = fieldY + i * 20;
                // The toggle row's band is 14 pixels high from its row y. Clicking the option
                // already selected leaves the value and dirty flag alone, but the click sound
                // still plays and the click is consumed.
                if (my >= fy && my < fy + 14) {
                    String optionOne = FIELDS[i].optionOneValue();
                    String optionTwo = FIELDS[i].optionTwoValue();
                    int oneW = this.f_96547_.m_92895_(FIELDS[i].optionOneLabel());
                    Rect rectOne = new Rect(inputX, fy, oneW, 12);
                    Rect rectTwo = new Rect(inputX + oneW + 4, fy,
                            this.f_96547_.m_92895_(FIELDS[i].optionTwoLabel()), 12);
                    if (rectOne.contains(mx, my) && !optionOne.equals(editValues[i])) {
                        editValues[i] = optionOne;
                        dirtyFields[i] = true;
                    } else if (rectTwo.contains(mx, my) && !optionTwo.equals(editValues[i])) {
                        editValues[i] = optionTwo;
                        dirtyFields[i] = true;
                    }
                    SoundHelper.playClick(f_96541_);
                    return true;
                }
            }
        }

        return true; // click inside modal but didn't hit anything
    }

    /**
     * Only Cancel and Confirm react; any other click is consumed so the form and table underneath
     * ignore it. Cancel returns to the form with its edits kept.
     */
    private boolean handleConfirmClick(int mx, int my) {
        int popW = 250;
        int popH = 100;
        int popX = (this.f_96543_ - popW) / 2;
        int popY = (this.f_96544_ - popH) / 2;
        int btnY = popY + 60;
        int canX = popX + popW / 2 - 80;
        int conX = popX + popW / 2 + 10;

        if (new Rect(canX, btnY, this.f_96547_.m_92895_("[Cancel]"), 12).contains(mx, my)) {
            setModalEditBoxesVisible(true);
            showingConfirm = false;
            pendingDelete = false;
            SoundHelper.playClick(f_96541_);
            return true;
        }
        if (new Rect(conX, btnY, this.f_96547_.m_92895_("[Confirm]"), 12).contains(mx, my)) {
            if (pendingDelete) deleteOverride();
            else confirmSave();
            SoundHelper.playClick(f_96541_);
            return true;
        }
        return true;
    }

    // ---- Server Communication ----

    private void confirmSave() {
        // Does nothing without an open form. Otherwise it collects the dirty fields, adds the
        // identifier, sends one packet and closes the form.
        if (editingOverride == null || editValues == null) return;

        // Copies each text box's current text into editValues, so the packet carries what the
        // boxes show at confirm time.
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i].type() == FieldType.TEXT
                    && modalEditBoxes != null && modalEditBoxes[i] != null) {
                editValues[i] = modalEditBoxes[i].m_94155_();
            }
        }
        // Identifier fields are never sent as changed values even if edited; they travel
        // separately below.
        for (int i = 0; i < FIELDS.length; i++) {
            String fk = FIELDS[i].fieldKey();
            if (isIdentifierField(fk)) {
                dirtyFields[i] = false;
            } else if (FIELDS[i].type() == FieldType.TEXT
                    && (editValues[i] == null || editValues[i].isEmpty())
                    && !dirtyFields[i]) {
                // Empty text fields keep previous value — not dirty
                dirtyFields[i] = false;
            }
        }

        // A dirty field with empty text is sent as "". Example: editing Cost to 5 and resetting
        // Cooldown Ticks sends cost=5 and cooldownTicks="".
        Map<String, String> changedFields = new HashMap<>();
        for (int i = 0; i < FIELDS.length; i++) {
            if (dirtyFields[i]) {
                String value = editValues[i];
                changedFields.put(FIELDS[i].fieldKey(), value != null ? value : "");
            }
        }

        // Nothing changed: the form closes without a packet, which also covers a new entry with no
        // edits.
        if (changedFields.isEmpty()) {
            closeModal();
            return;
        }

        // Technique and select always go as the packet's own arguments, while runtime ID and
        // moveId are added to the map only when set. Example: a new entry with runtime "12" sends
        // technique 0, select 0 and runtimeSkillId=12 in the map.
        ModalIdentifier id = resolveModalIdentifier();
        int techId = id.techniqueId();
        int sel = id.select();
        int runtimeSkillId = id.runtimeSkillId();
        String moveId = id.moveId();
        if (runtimeSkillId > 0) {
            changedFields.put("runtimeSkillId", String.valueOf(runtimeSkillId));
        }
        if (!moveId.isBlank()) {
            changedFields.put("moveId", moveId);
        }

        AurolithNetwork.sendToServer(
                new BalanceEditorChangePacket(techId, sel, changedFields));

        closeModal();
    }

    /**
     * Resets every modal flag and drops the form data, which makes the table the active view
     * again.
     */
    private void closeModal() {
        hideModalEditBoxes();
        showingModal = false;
        showingConfirm = false;
        pendingDelete = false;
        editingOverride = null;
        editValues = null;
        dirtyFields = null;
    }

    /**
     * The identity a save targets; for a new entry either the technique/select pair is filled or
     * the runtime ID and moveId slots are, with the other side left at 0 or "".
     */
    private record ModalIdentifier(int techniqueId, int select, int runtimeSkillId, String moveId) {}

    /**
     * An existing patch keeps the override's own identity and ignores the form. A new entry uses
     * runtime ID or moveId when either is given, else Technique ID and Select, each falling back
     * to 0 when unparsable. Example: empty runtime and moveId with Technique "4" and Select "2"
     * give (4, 2, 0, "").
     */
    private ModalIdentifier resolveModalIdentifier() {
        if (editingExisting) {
            return new ModalIdentifier(editingOverride.techniqueId(), editingOverride.select(),
                    editingOverride.runtimeSkillId(), editingOverride.moveId());
        }
        int runtimeSkillId = parseInt(editValues[9], 0);
        String moveId = editValues[10] == null ? "" : editValues[10].trim();
        if (runtimeSkillId <= 0 && moveId.isEmpty()) {
            int techId = parseInt(editValues[7], 0);
            int sel = parseInt(editValues[8], 0);
            return new ModalIdentifier(techId, sel, 0, "");
        }
        return new ModalIdentifier(0, 0, runtimeSkillId, moveId);
    }

    /**
     * Sends an action=delete packet for the row's technique and select, adding runtime ID and
     * moveId when present, then closes the form without waiting for a reply.
     */
    private void deleteOverride() {
        if (editingOverride == null) return;
        int techId = editingOverride.techniqueId();
        int sel = editingOverride.select();
        Map<String, String> deleteFields = new HashMap<>();
        deleteFields.put("action", "delete");
        if (editingOverride.runtimeSkillId() > 0) {
            deleteFields.put("runtimeSkillId", String.valueOf(editingOverride.runtimeSkillId()));
        }
        if (!editingOverride.moveId().isBlank()) {
            deleteFields.put("moveId", editingOverride.moveId());
        }

        AurolithNetwork.sendToServer(
                new BalanceEditorChangePacket(techId, sel, deleteFields));

        hideModalEditBoxes();
        showingModal = false;
        showingConfirm = false;
        pendingDelete = false;
        editingOverride = null;
        editValues = null;
        dirtyFields = null;
    }

    /**
     * Opens the form for a new entry with a placeholder override and all values empty, so both
     * toggle options start unselected and the identifier boxes are editable and validated on save.
     */
    private void startAddNew() {
        editingOverride = new MoveBalanceOverride(0, 0, 0, "", 0, 0, 1.0, 1.0, 0, false, "");
        editingExisting = false;
        // One empty string per FIELDS entry; the length must match FIELDS.
        editValues = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        modalFieldIndex = 0;
        dirtyFields = new boolean[FIELDS.length];
        modalError = null;
        showModalEditBoxes();
        showingModal = true;
        showingConfirm = false;
    }

    /**
     * Sends an action=refresh packet with technique and select -1; nothing changes locally until
     * BalanceEditorState's generation moves.
     */
    private void requestRefresh() {
        AurolithNetwork.sendToServer(
                new BalanceEditorChangePacket(-1, -1, Map.of("action", "refresh")));
    }

    // ---- Helpers ----

    private static int parseInt(String s, int fallback) {
        // Trims before parsing; null, empty, non-numeric or out-of-range input returns the
        // fallback. Example: " 7 " gives 7 and "" gives the fallback.
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return fallback; }
    }

    /**
     * Screen rectangle used for hit tests and hover fills.
     */
    private record Rect(int x, int y, int w, int h) {
        /**
         * Half-open: the left and top edges are inside, the right and bottom edges are not.
         * Example: x 10 with w 20 contains 10 through 29.
         */
        public boolean contains(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }
}

/*
 * Renders and drives a full-window skill tree view over a SkillTreeSnapshot: a left sidebar with
 * currency totals, one row per stat and identity lines, and a content area that shows either a hub
 * of stat vertices or the nodes of one tree. Each frame recomputes hover state and every rectangle
 * from the panel size, so drawing and click hit-testing share the same geometry helpers. Clicks
 * never edit the snapshot themselves; they send spend, bulk-spend or unlock requests through
 * AurolithNetwork, and the snapshot only changes when updateSnapshot replaces it. A modal
 * bulk-spend prompt, backed by a single EditBox, takes over all mouse and key input while it is
 * open.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.SkillTreeHoverPanel.HoverCard;
import com.talvotra.jujutsuaurolith.client.SkillTreeHoverPanel.HoverTarget;
import com.talvotra.jujutsuaurolith.client.framework.SoundHelper;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeRules;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSnapshot;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public final class SkillTreeScreen extends Screen {
    private static final int SIDEBAR_X = 10;
    private static final int SIDEBAR_Y = 40;
    private static final int SIDEBAR_WIDTH = 200;
    private static final int SIDEBAR_BOTTOM_MARGIN = 10;
    private static final int SIDEBAR_PADDING_X = 10;
    private static final int SIDEBAR_PADDING_Y = 8;
    private static final int SECTION_GAP = 12;
    private static final int STAT_ROW_HEIGHT = 26;
    /**
     * Stats drawn as sidebar rows, top to bottom. Row rectangles are placed by a stat's index
     * here, while stepper boxes use its index in SkillTreeShared.SPENDABLE_STATS, so the stats the
     * two lists share must come in the same order for each "+" box to sit inside its own row.
     */
    private static final List<SkillTreeStat> SIDEBAR_ROW_STATS = List.of(
        SkillTreeStat.BARRIER, SkillTreeStat.PHYSICAL, SkillTreeStat.CURSE_ENERGY,
        SkillTreeStat.REVERSE_CURSE_TECHNIQUE, SkillTreeStat.INNATE_TECHNIQUE
    );
    private static final int CONTENT_GAP = 12;
    private static final int CONTENT_MARGIN_BOTTOM = 12;
    private static final int CLOSE_BUTTON_WIDTH = 54;
    private static final int CLOSE_BUTTON_HEIGHT = 18;
    private static final int TREE_TOP_BAR_HEIGHT = 26;
    private static final int BULK_SPEND_PROMPT_WIDTH = 188;
    private static final int BULK_SPEND_PROMPT_HEIGHT = 88;
    private static final int BULK_SPEND_INPUT_WIDTH = 72;
    private static final int BULK_SPEND_INPUT_HEIGHT = 16;
    private static final int BULK_SPEND_BUTTON_WIDTH = 62;
    private static final int BULK_SPEND_BUTTON_HEIGHT = 16;

    /**
     * Shared by drawing, node hit-testing and hover anchoring; only its zoom is changed here,
     * through fitTreeView, and it starts at 1.0 until the first fit.
     */
    private final SkillTreeLayout layout = new SkillTreeLayout(0.0D, 0.0D, 1.0D);
    /**
     * Read on every frame and every click, so a snapshot swapped in by updateSnapshot shows on the
     * next render with no other refresh step.
     */
    private SkillTreeSnapshot snapshot;
    /**
     * True shows the hub of stat vertices, false shows the single tree named by selectedTree;
     * mouse handling and hover resolution branch on it.
     */
    private boolean onHub = true;
    private SkillTreeStat selectedTree = SkillTreeStat.BARRIER;
    /**
     * Origin and size of the drawn panel. Setup sets the origin to 0,0 and copies the size from
     * the inherited f_96543_ and f_96544_ fields, and every get...Rect helper derives from these
     * four values.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Tree-view node hover being animated and its 0..1 progress; progress restarts at 0 whenever
     * the hovered key changes.
     */
    private HoverTarget animatedHover = HoverTarget.none();
    private float hoverAnimationProgress;
    /**
     * Hub hover state: each animation value climbs by 0.22 per frame while its target stays
     * hovered and drops straight to 0 when hover ends.
     */
    private boolean centerHovered;
    private float centerHoverAnimation;
    private float vertexHoverAnimation;
    /**
     * Content-area fade-in; 1 means fully visible, and switching between hub and tree sets it to
     * 0.
     */
    private float viewFade = 1f;
    /**
     * While true, the prompt owns all clicks and keys for bulkSpendPromptStat; the stat is null
     * whenever the prompt is closed.
     */
    private boolean bulkSpendPromptOpen;
    private SkillTreeStat bulkSpendPromptStat;
    private EditBox bulkSpendAmountBox;

    public SkillTreeScreen(SkillTreeSnapshot snapshot) {
        super(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree"));
        this.snapshot = snapshot;
    }

    public void updateSnapshot(SkillTreeSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Sizes the panel, builds and registers the hidden bulk-spend EditBox, restores an open prompt
     * on the new box, and fits the tree zoom to the current viewport.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.left = 0;
        this.top = 0;
        this.panelWidth = this.f_96543_;
        this.panelHeight = this.f_96544_;

        SkillTreeShared.Rect bulkSpendInputRect = this.getBulkSpendInputRect();
        // The box starts at the prompt's input rectangle; openBulkSpendPrompt places it there
        // again each time it opens.
        this.bulkSpendAmountBox = new EditBox(this.f_96547_, bulkSpendInputRect.x(), bulkSpendInputRect.y(), bulkSpendInputRect.width(), bulkSpendInputRect.height(), Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.bulk_spend_amount"));
        this.bulkSpendAmountBox.m_94199_(4);
        // The predicate accepts only empty text or text made entirely of digits, so
        // confirmBulkSpendPrompt sees either "" (read as 0) or a digit string.
        this.bulkSpendAmountBox.m_94153_(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        // Hidden and inactive until the bulk spend prompt opens
        this.bulkSpendAmountBox.m_94194_(false);
        this.bulkSpendAmountBox.f_93623_ = false;
        this.m_142416_(this.bulkSpendAmountBox);
        // If setup runs again while the prompt is open, the freshly built box is hidden, so the
        // prompt is closed and reopened for the same stat. Reopening re-checks
        // canOpenBulkSpendPrompt and clears the typed amount; if the stat can no longer be spent,
        // the prompt stays closed.
        if (this.bulkSpendPromptOpen) {
            SkillTreeStat openStat = this.bulkSpendPromptStat;
            this.closeBulkSpendPrompt();
            this.openBulkSpendPrompt(openStat);
        }

        // Refits zoom because the viewport size depends on panelWidth and panelHeight, which were
        // just reset.
        this.fitTreeView();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The open prompt swallows every click, so nothing behind it (rows, vertices, nodes, close
        // tab) can react.
        if (this.bulkSpendPromptOpen) {
            return this.handleBulkSpendPromptClick(mouseX, mouseY, button);
        }
        if (button == 0 && this.getCloseButtonRect().contains(mouseX, mouseY)) {
            this.m_7379_();
            return true;
        }

        if (button == 0) {
            // Steppers are checked before rows because each stepper lies inside its row rectangle;
            // checking rows first would turn every "+" click into a single-point spend.
            for (SkillTreeStat stat : SkillTreeShared.SPENDABLE_STATS) {
                if (this.getSidebarStepperRect(stat).contains(mouseX, mouseY)) {
                    this.playNodePressSound();
                    this.openBulkSpendPrompt(stat);
                    return true;
                }
            }
            // A row click spends exactly one point on that stat, except in edit mode. Concealed roots ignore it, but
            // the stepper above still tries; openBulkSpendPrompt applies its own concealment
            // check.
            for (SkillTreeStat stat : SkillTreeShared.SPENDABLE_STATS) {
                // Row clicks are handled in both hub and tree view. Outside edit mode a click
                // spends one point; in edit mode the click is still consumed but nothing is sent.
                if (this.getSidebarStatRowRect(stat).contains(mouseX, mouseY)
                    && !SkillTreeRules.isRootConcealed(this.snapshot, stat)) {
                    if (!SkillTreeClientState.isEditMode()) {
                        this.playNodePressSound();
                        AurolithNetwork.sendSkillTreeSpend(stat);
                    }
                    return true;
                }
            }
        }

        // On the hub, a left click on a vertex enters that stat's tree, restarts the fade and
        // refits zoom for the new tree; any other click goes to the superclass.
        if (this.onHub) {
            if (button == 0) {
                SkillTreeStat hit = this.resolveHubVertex(mouseX, mouseY);
                if (hit != null) {
                    this.playNodePressSound();
                    this.selectedTree = hit;
                    this.onHub = false;
                    this.viewFade = 0f;
                    this.fitTreeView();
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Tree view checks the navigation controls before nodes because the buttons sit in the top
        // bar, outside the node viewport.
        if (button == 0) {
            if (this.getBackButtonRect().contains(mouseX, mouseY)) {
                this.playNodePressSound();
                this.onHub = true;
                this.viewFade = 0f;
                return true;
            }

            if (this.getPrevArrowRect().contains(mouseX, mouseY)) {
                this.playNodePressSound();
                this.cycleTree(-1);
                return true;
            }

            if (this.getNextArrowRect().contains(mouseX, mouseY)) {
                this.playNodePressSound();
                this.cycleTree(1);
                return true;
            }

            SkillTreeNode hit = this.resolveNodeAt(mouseX, mouseY);
            // A node click sends an unlock only when SkillTreeRules.canUnlock allows it and edit
            // mode is off; the server still decides the outcome.
            if (hit != null && SkillTreeRules.canUnlock(this.snapshot, hit) && !SkillTreeClientState.isEditMode()) {
                this.playNodePressSound();
                AurolithNetwork.sendSkillTreeUnlockNode(hit);
            }
            // Every left click in tree view is consumed, even on empty space or a node that cannot
            // be unlocked.
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The box is created in setup, so the null check only guards ticks that come before setup
        // has run.
        if (this.bulkSpendAmountBox != null) {
            this.bulkSpendAmountBox.m_94120_();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the prompt is open, Escape closes only the prompt and Enter or keypad Enter
        // confirms it. All other keys go to the box and are consumed whether or not it used them,
        // so no key reaches the superclass handling.
        if (this.bulkSpendPromptOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.closeBulkSpendPrompt();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                this.confirmBulkSpendPrompt();
                return true;
            }
            if (this.bulkSpendAmountBox != null && this.bulkSpendAmountBox.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters are likewise consumed during the prompt even when the box rejects them,
        // for example a letter refused by the digit filter.
        if (this.bulkSpendPromptOpen && this.bulkSpendAmountBox != null) {
            if (this.bulkSpendAmountBox.m_5534_(codePoint, modifiers)) {
                return true;
            }
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // Hover is suppressed under the prompt so nodes behind it neither highlight nor start a
        // hover card.
        HoverTarget hover = this.bulkSpendPromptOpen ? HoverTarget.none() : this.resolveHover(mouseX, mouseY);
        this.updateHoverAnimation(hover);
        this.drawBackdrop(guiGraphics);
        this.drawHeader(guiGraphics, mouseX, mouseY);
        this.drawSidebar(guiGraphics, mouseX, mouseY);

        if (!this.bulkSpendPromptOpen) {
            // Sidebar row cards draw at full progress (1f) with no animation, anchored at the
            // vertical middle of the hovered row's right edge; the loop stops at the first
            // matching row.
            for (SkillTreeStat stat : SIDEBAR_ROW_STATS) {
                SkillTreeShared.Rect row = this.getSidebarStatRowRect(stat);
                if (row.contains(mouseX, mouseY)) {
                    HoverCard card = SkillTreeHoverPanel.createVertexCard(this.snapshot, stat);
                    SkillTreeHoverPanel.draw(guiGraphics, this.f_96547_, this.getContentRect(), card,
                        row.x() + row.width(), row.y() + row.height() / 2, 1f);
                    break;
                }
            }
        }

        if (this.onHub) {
            // The center hover animation restarts from 0 each time the pointer re-enters, so the
            // card grows in again instead of reappearing at full size.
            this.centerHovered = !this.bulkSpendPromptOpen && this.isCenterHovered(mouseX, mouseY);
            this.centerHoverAnimation = this.centerHovered ? Mth.m_14036_(this.centerHoverAnimation + 0.22f, 0f, 1f) : 0f;
            SkillTreeStat hoveredStat = this.bulkSpendPromptOpen ? null : this.resolveHubVertex(mouseX, mouseY);
            int hoveredVertex = hoveredStat == null ? -1 : SkillTreeShared.vertexIndex(hoveredStat);
            this.drawHub(guiGraphics, this.centerHovered, hoveredVertex);
            if (this.centerHovered) {
                this.drawCenterHoverCard(guiGraphics);
            }
            // The vertex card is skipped while the center is hovered, so only one hub card shows
            // at a time, although the vertex highlight is still passed to drawHub.
            this.vertexHoverAnimation = hoveredStat == null ? 0f : Mth.m_14036_(this.vertexHoverAnimation + 0.22f, 0f, 1f);
            if (hoveredStat != null && !this.centerHovered) {
                this.drawVertexHoverCard(guiGraphics, hoveredStat);
            }
        } else {
            this.drawTreeView(guiGraphics, mouseX, mouseY, hover);
        }

        if (this.bulkSpendPromptOpen) {
            this.drawBulkSpendPrompt(guiGraphics, mouseX, mouseY);
        }

        // Fade the content area in after switching between hub and tree view
        this.viewFade = Math.min(1f, this.viewFade + 0.06f);
        if (this.viewFade < 1f) {
            SkillTreeShared.Rect content = this.getContentRect();
            // Black overlay over the content area only, with alpha from the remaining fade; at
            // viewFade 0.06, (1 - 0.06) * 255 = 239.7, truncated to 239.
            int fadeAlpha = (int) ((1f - this.viewFade) * 255);
            guiGraphics.m_280509_(content.x(), content.y(), content.x() + content.width(),
                content.y() + content.height(), fadeAlpha << 24);
        }

        // The superclass pass comes after the prompt panel, so the registered edit box paints on
        // top of the prompt background.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // The tree-node hover card draws last, after all widgets, so nothing covers it.
        if (!this.bulkSpendPromptOpen && !this.onHub) {
            this.drawHoverPanel(guiGraphics, this.animatedHover, this.hoverAnimationProgress, mouseX, mouseY);
        }
    }

    private void playNodePressSound() {
        // Without the f_96541_ reference there is nothing to play the click through, so the sound
        // is skipped.
        if (this.f_96541_ == null) {
            return;
        }
        SoundHelper.playClick(this.f_96541_);
    }

    private void drawBackdrop(GuiGraphics guiGraphics) {
        SkillTreeShared.drawBrickBackdrop(guiGraphics, this.left, this.top, this.panelWidth, this.panelHeight);
        // Inset by 1 pixel on every side so the brick backdrop's outer edge stays visible around
        // the dark fill.
        guiGraphics.m_280509_(this.left + 1, this.top + 1, this.left + this.panelWidth - 1,
            this.top + this.panelHeight - 1, 0xE1131821);
    }

    private void drawHeader(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, this.left + 12, this.top + 12, 0xD9DEE6, false);

        SkillTreeShared.Rect closeRect = this.getCloseButtonRect();
        boolean hovered = closeRect.contains(mouseX, mouseY);
        SkillTreeRenderer.drawTopTab(guiGraphics, closeRect.x(), closeRect.y(), closeRect.width(),
            closeRect.height(), 0xFF7D8CA1, hovered);
        guiGraphics.m_280653_(this.f_96547_,
            Component.m_237115_("screen.jujutsucraft_aurelionite.back"),
            closeRect.centerX(), closeRect.y() + 5, 0xFFF1E7D0);
    }

    private void drawSidebar(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        SkillTreeShared.Rect sidebar = this.getSidebarRect();
        guiGraphics.m_280509_(sidebar.x(), sidebar.y(), sidebar.x() + sidebar.width(),
            sidebar.y() + sidebar.height(), 0xE8131821);
        SkillTreeRenderer.fillVerticalGradient(guiGraphics, sidebar.x(), sidebar.y(),
            sidebar.width(), sidebar.height(), 0x08FFFFFF, 0x00000000);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, sidebar.x(), sidebar.y(), sidebar.width(),
            sidebar.height(), 0x364C6179);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, sidebar.x() + 2, sidebar.y() + 2,
            sidebar.width() - 4, sidebar.height() - 4, 0x13202C40);
        SkillTreeRenderer.drawCornerAccents(guiGraphics, sidebar.x(), sidebar.y(), sidebar.width(),
            sidebar.height(), 0xB78B49, 8);

        // Text inside the sidebar is indented by SIDEBAR_PADDING_X; with left 0 that is x = 20.
        int x = sidebar.x() + SIDEBAR_PADDING_X;
        int y = sidebar.y() + SIDEBAR_PADDING_Y;
        SkillTreeRenderer.drawArchHeader(guiGraphics, sidebar.x(), y, sidebar.width(),
            Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.overview_currency")
                .getString(), 0xB78B49);
        y += 18;
        guiGraphics.m_280614_(this.f_96547_,
            Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.available", this.snapshot.availablePoints()),
            x, y, 0xF2DA92, false);
        y += 11;
        guiGraphics.m_280614_(this.f_96547_,
            Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.insight", this.snapshot.insight()),
            x, y, 0x8FC6E8, false);
        y += 11;
        guiGraphics.m_280614_(this.f_96547_,
            Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.skill_points", this.snapshot.skillPoints()),
            x, y, 0xD3C7B5, false);

        // Section starts come from the same helpers used for hit-testing, so the drawn rows line
        // up with getSidebarStatRowRect and getSidebarStepperRect.
        y = this.getSidebarStatsStartY();
        SkillTreeRenderer.drawArchHeader(guiGraphics, sidebar.x(), y, sidebar.width(),
            Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.sidebar_stats")
                .getString(), 0xB8AC97);

        for (int i = 0; i < SIDEBAR_ROW_STATS.size(); i++) {
            SkillTreeStat stat = SIDEBAR_ROW_STATS.get(i);
            boolean spendable = SkillTreeShared.SPENDABLE_STATS.contains(stat);
            // Matches getSidebarStatRowRect: the row's top is the stats header start plus 18, then
            // 26 pixels per row.
            int rowY = y + 18 + i * STAT_ROW_HEIGHT;

            SkillTreeShared.Rect rowRect = this.getSidebarStatRowRect(stat);
            boolean rowHovered = rowRect.contains(mouseX, mouseY);
            SkillTreeRenderer.fillRoundedRect(guiGraphics, rowRect.x(), rowRect.y(),
                rowRect.width(), rowRect.height(), 4, 0xE4141A26);
            if (rowHovered) {
                SkillTreeRenderer.fillRoundedRect(guiGraphics, rowRect.x(), rowRect.y(),
                    rowRect.width(), rowRect.height(), 4, 0x228A6FD8);
            }
            SkillTreeRenderer.drawInnerBorder(guiGraphics, rowRect.x(), rowRect.y(), rowRect.width(),
                rowRect.height(), rowHovered ? 0xFFB78B49 : 0xFF3A414D);

            int iconSize = 14;
            guiGraphics.m_280411_(SkillTreeShared.statIcon(stat), x, rowY + 6, iconSize, iconSize,
                0.0F, 0.0F, 64, 64, 64, 64);

            int labelX = x + iconSize + 4;
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(stat.translationKey()),
                labelX, rowY + 2, stat.color(), false);

            // Spendable stats show value/max with a bar and a "+" stepper; the other row shows
            // innate technique level and XP instead.
            if (spendable) {
                int value = this.snapshot.statValue(stat);
                String valueText = value + "/" + this.snapshot.maxStatPoints();
                int valueWidth = this.f_96547_.m_92895_(valueText);
                SkillTreeShared.Rect stepper = this.getSidebarStepperRect(stat);
                // The bar fills the space between label and stepper after the value text and 15
                // pixels of gaps. With left 0, labelX = 38 and the stepper at x = 184, so a
                // 24-pixel "7/20" leaves a 107-pixel bar, the text starting at 150 and ending 10
                // pixels before the stepper.
                int barWidth = Math.max(0, stepper.x() - labelX - valueWidth - 15);
                SkillTreeRenderer.drawProgressBar(guiGraphics, labelX, rowY + 14, barWidth,
                    4, value, this.snapshot.maxStatPoints(), SkillTreeRenderer.opaque(stat.color()),
                    0x33101520);
                // When barWidth collapses to 0, the value text still starts at labelX + 5, since
                // labelX + barWidth + 5 is never below labelX.
                int valueX = Math.max(labelX + barWidth + 5, labelX);
                guiGraphics.m_280056_(this.f_96547_, valueText, valueX, rowY + 13, 0xC9D6E6, false);

                boolean stepperHovered = stepper.contains(mouseX, mouseY);
                SkillTreeRenderer.fillRoundedRect(guiGraphics, stepper.x(), stepper.y(), stepper.width(),
                    stepper.height(), 3, SkillTreeRenderer.withAlpha(stat.color(), 0.45F));
                SkillTreeRenderer.drawInnerBorder(guiGraphics, stepper.x(), stepper.y(), stepper.width(),
                    stepper.height(), stepperHovered ? 0xFFB78B49 : SkillTreeRenderer.opaque(stat.color()));
                guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("+"), stepper.centerX(),
                    stepper.y() + 2, 0xFFF2E7D5);
            } else {
                // The level text is right-aligned 6 pixels inside the row, and the XP bar spans
                // from the label to that same right edge.
                int level = this.snapshot.innateTechnique();
                String levelText = "Lv " + level;
                int rightLimit = rowRect.x() + rowRect.width() - 6;
                guiGraphics.m_280056_(this.f_96547_, levelText,
                    rightLimit - this.f_96547_.m_92895_(levelText), rowY + 2, 0xC9D6E6, false);
                int need = SkillTreeService.getInnateTechniqueXpForNextLevel(level);
                int xp = this.snapshot.innateTechniqueXp();
                // A required XP of zero or less is treated as maxed: the bar is drawn as 1/1 in
                // gold. Otherwise it shows xp against need, with need kept at least 1.
                boolean maxed = need <= 0;
                SkillTreeRenderer.drawProgressBar(guiGraphics, labelX, rowY + 14,
                    Math.max(0, rightLimit - labelX), 4, maxed ? 1 : xp, maxed ? 1 : Math.max(1, need),
                    maxed ? 0xFFF2DA92 : SkillTreeRenderer.opaque(stat.color()), 0x33101520);
            }
        }

        y = this.getSidebarIdentityStartY();
        SkillTreeRenderer.drawArchHeader(guiGraphics, sidebar.x(), y, sidebar.width(),
            Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.overview_identity")
                .getString(), 0xB8AC97);
        y += 18;
        guiGraphics.m_280614_(this.f_96547_,
            Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.overview_prestige", this.snapshot.prestigeLevel()),
            x, y, 0xC9D6E6, false);
        y += 11;
        guiGraphics.m_280614_(this.f_96547_,
            Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.center_grade", this.snapshot.grade()),
            x, y, 0xF2DA92, false);
    }

    private void drawHub(GuiGraphics guiGraphics, boolean centerHovered, int hoveredVertex) {
        SkillTreeShared.drawHub(guiGraphics, this.f_96547_, this.getContentRect(), this.snapshot,
            hoveredVertex, centerHovered);
    }

    private void drawTreeView(GuiGraphics guiGraphics, int mouseX, int mouseY, HoverTarget hover) {
        SkillTreeShared.Rect viewport = this.getTreeViewportRect();
        this.drawNavButton(guiGraphics, this.getBackButtonRect(), "back_to_hub", 0xB78B49, mouseX, mouseY);
        this.drawNavButton(guiGraphics, this.getPrevArrowRect(), "prev", this.selectedTree.color(), mouseX, mouseY);
        this.drawNavButton(guiGraphics, this.getNextArrowRect(), "next", this.selectedTree.color(), mouseX, mouseY);
        SkillTreeShared.drawTreeViewport(guiGraphics, this.layout, viewport, this.selectedTree,
            hover.node(), this::drawTreeNode);
    }

    private void drawNavButton(GuiGraphics guiGraphics, SkillTreeShared.Rect rect, String langKey,
                               int accent, int mouseX, int mouseY) {
        SkillTreeShared.drawNavButton(guiGraphics, this.f_96547_, rect, langKey, accent, mouseX, mouseY);
    }

    private void drawTreeNode(GuiGraphics guiGraphics, SkillTreeNode node, int centerX, int centerY, boolean hovered) {
        int level = this.snapshot.nodeLevel(node);
        boolean concealed = SkillTreeRules.isNodeConcealed(this.snapshot, node);
        boolean available = SkillTreeRules.canUnlock(this.snapshot, node);
        int baseColor = node.tree().color();
        // Node size follows zoom but never goes below 8 pixels; for example a base size of 24 at
        // zoom 0.25 gives 6, raised to 8.
        int size = Math.max(8, Math.round((float) SkillTreeShared.nodeSize(node) * (float) this.layout.zoom()));
        int stateColor = SkillTreeShared.nodeStateColor(node, level, concealed, available, hovered);

        int half = size / 2;
        // Concealed nodes never get the halo, even when canUnlock reports them available.
        if (available && !concealed) {
            // Pulsing halo around nodes that can be unlocked
            float pulse = (float) (0.5D + 0.5D * Math.sin(System.currentTimeMillis() / 400.0D));
            // The sine term gives pulse in 0..1 with a period of 2π × 400 ≈ 2513 ms, so the halo
            // alpha swings between 20 and 40.
            int haloAlpha = 20 + (int) (pulse * 20);
            SkillTreeRenderer.drawSoftGlow(guiGraphics, centerX, centerY, half + 12,
                (haloAlpha << 24) | 0x8A6FD8);
        }

        float scale = hovered ? 1.06f : 1.0f;
        // Translate to the node center, scale, then translate back, so the 1.06 hover scale grows
        // the node around its own center instead of around the screen origin.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(centerX, centerY, 0);
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f);
        guiGraphics.m_280168_().m_252880_(-centerX, -centerY, 0);
        SkillTreeShared.drawNodeArt(guiGraphics, centerX, centerY, size, node, level, stateColor);

        if (concealed) {
            guiGraphics.m_280137_(this.f_96547_, "?", centerX, centerY - 4, 0x8A9198);
        }
        // The pop comes after the "?" so the mark scales with the node; the level pips below are
        // drawn unscaled.
        guiGraphics.m_280168_().m_85849_();

        // Pips are drawn only for multi-level nodes, 3 pixels below the node's unscaled bottom
        // edge.
        if (node.maxLevel() > 1) {
            SkillTreeRenderer.drawLevelPips(guiGraphics, centerX, centerY + half + 3,
                level, node.maxLevel(), baseColor, 3, 3);
        }
    }

    private void drawCenterHoverCard(GuiGraphics guiGraphics) {
        SkillTreeShared.Rect content = this.getContentRect();
        HoverCard card = SkillTreeHoverPanel.createCenterCard(this.snapshot, this.snapshot.grade());
        SkillTreeHoverPanel.draw(guiGraphics, this.f_96547_, content, card, content.centerX(),
            content.centerY(), this.centerHoverAnimation);
    }

    private void drawVertexHoverCard(GuiGraphics guiGraphics, SkillTreeStat stat) {
        SkillTreeShared.Rect content = this.getContentRect();
        HoverCard card = SkillTreeHoverPanel.createVertexCard(this.snapshot, stat);
        // The vertex card is anchored at the vertex's hub position, rounded to whole pixels.
        SkillTreeShared.Point vertex = SkillTreeShared.hubVertexPosition(content, stat);
        SkillTreeHoverPanel.draw(guiGraphics, this.f_96547_, content, card, (int) Math.round(vertex.x()),
            (int) Math.round(vertex.y()), this.vertexHoverAnimation);
    }

    private void cycleTree(int delta) {
        // Steps through VERTEX_ORDER with wrap-around: floorMod keeps the index in range, so with
        // 5 entries, index 0 and delta -1 give 4. If the current tree is not in the list,
        // indexOf's -1 plus a delta of 1 lands on index 0.
        int count = SkillTreeShared.VERTEX_ORDER.size();
        int index = SkillTreeShared.VERTEX_ORDER.indexOf(this.selectedTree);
        this.selectedTree = SkillTreeShared.VERTEX_ORDER.get(Math.floorMod(index + delta, count));
        this.fitTreeView();
    }

    private void fitTreeView() {
        // Zoom is recomputed for the selected tree against the current viewport; returning to the
        // hub does not refit, so the zoom stays as last fitted.
        this.layout.setZoom(SkillTreeShared.computeFitZoom(this.layout,
            this.getTreeViewportRect(), this.selectedTree));
    }

    private SkillTreeStat resolveHubVertex(double mouseX, double mouseY) {
        return SkillTreeShared.resolveHubVertex(this.getContentRect(), mouseX, mouseY);
    }

    private boolean isCenterHovered(double mouseX, double mouseY) {
        return SkillTreeShared.isCenterHovered(this.getContentRect(), mouseX, mouseY);
    }

    private void updateHoverAnimation(HoverTarget hover) {
        // Hovers are compared by key, so moving onto a different node restarts the grow-in while
        // staying on the same node keeps the progress.
        if (!this.animatedHover.key().equals(hover.key())) {
            this.animatedHover = hover;
            this.hoverAnimationProgress = 0f;
        }
        // With nothing hovered the progress stays where it was; the next change of key resets it
        // to 0 anyway.
        if (!this.animatedHover.isNone()) {
            this.hoverAnimationProgress = Mth.m_14036_(this.hoverAnimationProgress + 0.22f, 0f, 1f);
        }
    }

    private void drawHoverPanel(GuiGraphics guiGraphics, HoverTarget hover, float animationProgress, int mouseX, int mouseY) {
        if (hover.isNone()) {
            return;
        }

        HoverCard card = this.createHoverCard(hover);
        if (card == null) {
            return;
        }

        // Only node hovers get a panel, anchored at the node's screen position inside the tree
        // viewport.
        if (hover.node() != null) {
            SkillTreeShared.Rect viewport = this.getTreeViewportRect();
            int anchorCx = SkillTreeShared.nodeScreenX(this.layout, viewport, hover.node());
            int anchorCy = SkillTreeShared.nodeScreenY(this.layout, viewport, hover.node(), this.selectedTree);
            SkillTreeHoverPanel.draw(guiGraphics, this.f_96547_, viewport, card, anchorCx, anchorCy, animationProgress);
        }
    }

    private HoverCard createHoverCard(HoverTarget hover) {
        if (hover.node() == null) {
            return null;
        }

        SkillTreeNode node = hover.node();
        boolean concealed = SkillTreeRules.isNodeConcealed(this.snapshot, node);
        return SkillTreeHoverPanel.createCard(this.snapshot, node, concealed, this::playerStateLine);
    }

    /**
     * Chooses the state line in priority order maxed, then owned with current and maximum level,
     * then available, then locked, and colors it with the node's tree color.
     */
    private Component playerStateLine(SkillTreeNode node, boolean owned, boolean maxed) {
        MutableComponent state;
        if (maxed) {
            state = Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.state_maxed");
        } else if (owned) {
            state = Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.node_level",
                this.snapshot.nodeLevel(node), node.maxLevel());
        } else if (SkillTreeRules.canUnlock(this.snapshot, node)) {
            state = Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.state_available");
        } else {
            state = Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.state_locked");
        }
        return state.m_130938_(style -> style.m_178520_(node.tree().color()));
    }

    private SkillTreeNode resolveNodeAt(double mouseX, double mouseY) {
        return SkillTreeShared.resolveNodeAt(this.layout, this.getTreeViewportRect(),
            this.selectedTree, mouseX, mouseY);
    }

    private HoverTarget resolveHover(double mouseX, double mouseY) {
        // The hub has no node hovers, so on the hub animatedHover always settles on none.
        if (this.onHub) {
            return HoverTarget.none();
        }

        SkillTreeNode node = this.resolveNodeAt(mouseX, mouseY);
        if (node != null) {
            return new HoverTarget(node);
        }
        return HoverTarget.none();
    }

    private boolean canOpenBulkSpendPrompt(SkillTreeStat stat) {
        // Concealed roots and any stat with no points left to spend cannot open the prompt.
        if (stat == null || SkillTreeRules.isRootConcealed(this.snapshot, stat)) {
            return false;
        }
        return this.getMaxBulkSpendAmount(stat) > 0;
    }

    private int getMaxBulkSpendAmount(SkillTreeStat stat) {
        if (stat == null) {
            return 0;
        }
        int currentValue = this.snapshot.statValue(stat);
        int cap = this.getDisplayedRootCap(stat);
        // The cap check comes first; for example a value of 7 against a cap of 20 leaves 13 to the
        // cap.
        int remainingToCap = Math.max(cap - currentValue, 0);
        if (remainingToCap <= 0) {
            return 0;
        }
        // Innate technique always yields 0 from here, so its row never opens the bulk prompt even
        // when below its level cap.
        if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
            return 0;
        }
        // The amount is bounded by both available points and room to the cap; with 13 to the cap
        // and 5 points available, the limit is 5, and with 0 points it is 0, which blocks the
        // prompt.
        return Math.min(this.snapshot.availablePoints(), remainingToCap);
    }

    private int getDisplayedRootCap(SkillTreeStat stat) {
        return stat == SkillTreeStat.INNATE_TECHNIQUE
            ? SkillTreeService.getInnateTechniqueMaxLevel()
            : this.snapshot.maxStatPoints();
    }

    private void openBulkSpendPrompt(SkillTreeStat stat) {
        // Requires the box from setup; before setup has run, the prompt cannot open.
        if (!this.canOpenBulkSpendPrompt(stat) || this.bulkSpendAmountBox == null) {
            return;
        }

        this.bulkSpendPromptOpen = true;
        this.bulkSpendPromptStat = stat;
        SkillTreeShared.Rect inputRect = this.getBulkSpendInputRect();
        this.bulkSpendAmountBox.m_264152_(inputRect.x(), inputRect.y());
        this.bulkSpendAmountBox.m_94194_(true);
        this.bulkSpendAmountBox.f_93623_ = true;
        // Each opening starts with an empty amount, focus on the box, and both cursor values
        // passed to the box set to 0.
        this.bulkSpendAmountBox.m_94144_("");
        this.m_7522_(this.bulkSpendAmountBox);
        this.bulkSpendAmountBox.m_93692_(true);
        this.bulkSpendAmountBox.m_94208_(0);
        this.bulkSpendAmountBox.m_94196_(0);
    }

    private void closeBulkSpendPrompt() {
        // Undoes each step openBulkSpendPrompt took to show, enable and focus the box, and clears
        // the stat so the prompt's state reads as closed.
        this.bulkSpendPromptOpen = false;
        this.bulkSpendPromptStat = null;
        if (this.bulkSpendAmountBox != null) {
            this.bulkSpendAmountBox.m_93692_(false);
            this.bulkSpendAmountBox.m_94194_(false);
            this.bulkSpendAmountBox.f_93623_ = false;
        }
        this.m_7522_(null);
    }

    private void confirmBulkSpendPrompt() {
        if (this.bulkSpendPromptStat == null || this.bulkSpendAmountBox == null) {
            this.closeBulkSpendPrompt();
            return;
        }

        // Edit mode closes the prompt without sending, matching the single-point row click.
        if (SkillTreeClientState.isEditMode()) {
            this.closeBulkSpendPrompt();
            return;
        }

        int requestedAmount;
        // Empty text throws NumberFormatException and counts as 0, which closes the prompt without
        // sending anything.
        try {
            requestedAmount = Integer.parseInt(this.bulkSpendAmountBox.m_94155_().trim());
        } catch (NumberFormatException exception) {
            requestedAmount = 0;
        }

        // The limit is recomputed from the current snapshot at confirm time. For example, "12"
        // typed with a limit of 5 sends 5, while "0" or a negative result closes the prompt
        // without sending.
        int clampedAmount = Math.min(Math.max(requestedAmount, 0), this.getMaxBulkSpendAmount(this.bulkSpendPromptStat));
        if (clampedAmount <= 0) {
            this.closeBulkSpendPrompt();
            return;
        }

        AurolithNetwork.sendSkillTreeBulkSpend(this.bulkSpendPromptStat, clampedAmount);
        this.playNodePressSound();
        this.closeBulkSpendPrompt();
    }

    private boolean handleBulkSpendPromptClick(double mouseX, double mouseY, int button) {
        // A click the box accepts also restores focus to it, so typing resumes after clicking back
        // into the field.
        if (this.bulkSpendAmountBox != null && this.bulkSpendAmountBox.m_6375_(mouseX, mouseY, button)) {
            this.m_7522_(this.bulkSpendAmountBox);
            this.bulkSpendAmountBox.m_93692_(true);
            return true;
        }

        if (button == 0 && this.getBulkSpendConfirmRect().contains(mouseX, mouseY)) {
            this.confirmBulkSpendPrompt();
            return true;
        }

        if (button == 0 && this.getBulkSpendCancelRect().contains(mouseX, mouseY)) {
            this.closeBulkSpendPrompt();
            return true;
        }

        // Only a left click outside the prompt panel dismisses it; other buttons, and clicks on
        // empty space inside the panel, are swallowed without effect.
        if (button == 0 && !this.getBulkSpendPromptRect().contains(mouseX, mouseY)) {
            this.closeBulkSpendPrompt();
            return true;
        }

        return true;
    }

    private void drawBulkSpendPrompt(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        SkillTreeShared.Rect prompt = this.getBulkSpendPromptRect();
        SkillTreeShared.Rect inputRect = this.getBulkSpendInputRect();
        SkillTreeShared.Rect confirmRect = this.getBulkSpendConfirmRect();
        SkillTreeShared.Rect cancelRect = this.getBulkSpendCancelRect();
        SkillTreeStat stat = this.bulkSpendPromptStat;
        int accent = stat == null ? 0xFF7D8CA1 : SkillTreeRenderer.tint(stat.color(), 1.0F);
        int maxAmount = stat == null ? 0 : this.getMaxBulkSpendAmount(stat);

        // A translucent dark layer over the whole panel dims the screen behind the prompt.
        guiGraphics.m_280509_(this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight, 0x8C070A10);
        guiGraphics.m_280509_(prompt.x(), prompt.y(), prompt.x() + prompt.width(), prompt.y() + prompt.height(), 0xF0141A24);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, prompt.x(), prompt.y(), prompt.width(), prompt.height(), accent);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, prompt.x() + 2, prompt.y() + 2, prompt.width() - 4, prompt.height() - 4, 0x25486382);

        guiGraphics.m_280653_(this.f_96547_,
            Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.bulk_spend_title",
                stat == null ? Component.m_237119_() : Component.m_237115_(stat.translationKey())),
            prompt.centerX(), prompt.y() + 10, 0xE8F0F8);

        guiGraphics.m_280614_(this.f_96547_,
            Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.bulk_spend_limit", maxAmount),
            inputRect.x() + inputRect.width() + 10, inputRect.y() + 4, 0xC9D6E6, false);

        boolean confirmHovered = confirmRect.contains(mouseX, mouseY);
        boolean cancelHovered = cancelRect.contains(mouseX, mouseY);
        SkillTreeRenderer.drawTopTab(guiGraphics, confirmRect.x(), confirmRect.y(), confirmRect.width(), confirmRect.height(), accent, confirmHovered);
        SkillTreeRenderer.drawTopTab(guiGraphics, cancelRect.x(), cancelRect.y(), cancelRect.width(), cancelRect.height(), 0xFF6C7482, cancelHovered);

        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("gui.done"), confirmRect.centerX(), confirmRect.y() + 4, 0xF2F6FB);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("gui.cancel"), cancelRect.centerX(), cancelRect.y() + 4, 0xE8EDF3);
    }

    private SkillTreeShared.Rect getSidebarRect() {
        // With top 0 the sidebar spans x 10 to 210 and y 40 to panelHeight - 10.
        return new SkillTreeShared.Rect(this.left + SIDEBAR_X, this.top + SIDEBAR_Y, SIDEBAR_WIDTH,
            this.panelHeight - SIDEBAR_Y - SIDEBAR_BOTTOM_MARGIN);
    }

    private int getSidebarStatsStartY() {
        // Header plus three currency lines of 11px each
        return this.getSidebarRect().y() + SIDEBAR_PADDING_Y + 18 + 11 * 3 + SECTION_GAP;
    }

    private int getSidebarIdentityStartY() {
        // Identity section follows the stat rows: with top 0, 111 + 18 + 5 × 26 + 12 = 271.
        return this.getSidebarStatsStartY() + 18 + SIDEBAR_ROW_STATS.size() * STAT_ROW_HEIGHT + SECTION_GAP;
    }

    private SkillTreeShared.Rect getSidebarStepperRect(SkillTreeStat stat) {
        SkillTreeShared.Rect sidebar = this.getSidebarRect();
        // Stepper rows use SPENDABLE_STATS indices. With left 0 and top 0, index 0 gives an 18×12
        // box at x 184, y 137, 8 pixels inside the first row's top.
        int index = SkillTreeShared.SPENDABLE_STATS.indexOf(stat);
        int rowY = this.getSidebarStatsStartY() + 18 + index * STAT_ROW_HEIGHT;
        return new SkillTreeShared.Rect(sidebar.x() + sidebar.width() - 8 - 18, rowY + 8, 18, 12);
    }

    private SkillTreeShared.Rect getSidebarStatRowRect(SkillTreeStat stat) {
        SkillTreeShared.Rect sidebar = this.getSidebarRect();
        // A stat missing from SIDEBAR_ROW_STATS gets index -1, which places the rectangle one row
        // above the first row.
        int index = SIDEBAR_ROW_STATS.indexOf(stat);
        int rowY = this.getSidebarStatsStartY() + 18 + index * STAT_ROW_HEIGHT;
        return new SkillTreeShared.Rect(sidebar.x(), rowY, sidebar.width(), STAT_ROW_HEIGHT);
    }

    private SkillTreeShared.Rect getContentRect() {
        // Content starts after the sidebar and the gap: x = 10 + 200 + 12 = 222 and y = 40 when
        // left and top are 0. With an 854×480 panel, the width is 854 - 222 - 12 = 620 and the
        // height is 480 - 40 - 12 = 428.
        int x = this.left + SIDEBAR_X + SIDEBAR_WIDTH + CONTENT_GAP;
        int y = this.top + SIDEBAR_Y;
        return new SkillTreeShared.Rect(x, y, this.panelWidth - x - CONTENT_MARGIN_BOTTOM,
            this.panelHeight - y - CONTENT_MARGIN_BOTTOM);
    }

    private SkillTreeShared.Rect getTreeViewportRect() {
        SkillTreeShared.Rect content = this.getContentRect();
        // The viewport loses the 26-pixel top bar used by the navigation buttons; for a
        // 428-pixel-tall content area it starts at y 66 and is 402 pixels tall.
        return new SkillTreeShared.Rect(content.x(), content.y() + TREE_TOP_BAR_HEIGHT,
            content.width(), content.height() - TREE_TOP_BAR_HEIGHT);
    }

    private SkillTreeShared.Rect getBackButtonRect() {
        return SkillTreeShared.getBackRect(this.getContentRect());
    }

    private SkillTreeShared.Rect getPrevArrowRect() {
        return SkillTreeShared.getPrevRect(this.getContentRect());
    }

    private SkillTreeShared.Rect getNextArrowRect() {
        return SkillTreeShared.getNextRect(this.getContentRect());
    }

    private SkillTreeShared.Rect getCloseButtonRect() {
        // Right-aligned 12 pixels from the panel edge; an 854-wide panel puts it at x 788, y 8.
        return new SkillTreeShared.Rect(this.left + this.panelWidth - CLOSE_BUTTON_WIDTH - 12,
            this.top + 8, CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_HEIGHT);
    }

    private SkillTreeShared.Rect getBulkSpendPromptRect() {
        // Centered, with at least 8 pixels of margin on each side on narrow panels; on 854×480 it
        // sits at x 333, y 196, 188 by 88.
        int promptWidth = Math.min(BULK_SPEND_PROMPT_WIDTH, this.panelWidth - 16);
        return new SkillTreeShared.Rect(this.left + (this.panelWidth - promptWidth) / 2,
            this.top + (this.panelHeight - BULK_SPEND_PROMPT_HEIGHT) / 2,
            promptWidth, BULK_SPEND_PROMPT_HEIGHT);
    }

    private SkillTreeShared.Rect getBulkSpendInputRect() {
        SkillTreeShared.Rect prompt = this.getBulkSpendPromptRect();
        // 12 pixels in and 34 pixels below the prompt top, shrunk when the prompt narrows; for the
        // 188-wide prompt at 333,196 the box is at 345,230 and 72 wide.
        int inputWidth = Math.min(BULK_SPEND_INPUT_WIDTH, prompt.width() - 24);
        return new SkillTreeShared.Rect(prompt.x() + 12, prompt.y() + 34,
            inputWidth, BULK_SPEND_INPUT_HEIGHT);
    }

    private SkillTreeShared.Rect getBulkSpendConfirmRect() {
        SkillTreeShared.Rect prompt = this.getBulkSpendPromptRect();
        // The confirm and cancel pair is right-aligned. With a 188-wide prompt at x 333, each
        // button is min(62, 80) = 62 wide and confirm sits at x 333 + 188 - 124 - 16 = 381, y 258.
        int buttonWidth = Math.min(BULK_SPEND_BUTTON_WIDTH, (prompt.width() - 28) / 2);
        return new SkillTreeShared.Rect(prompt.x() + prompt.width() - buttonWidth * 2 - 16,
            prompt.y() + prompt.height() - BULK_SPEND_BUTTON_HEIGHT - 10,
            buttonWidth, BULK_SPEND_BUTTON_HEIGHT);
    }

    private SkillTreeShared.Rect getBulkSpendCancelRect() {
        SkillTreeShared.Rect confirm = this.getBulkSpendConfirmRect();
        // Cancel follows confirm after 6 pixels, at x 449 in that example, ending at 511, which
        // leaves 10 pixels to the prompt's right edge at 521.
        return new SkillTreeShared.Rect(confirm.x() + confirm.width() + 6, confirm.y(),
            confirm.width(), BULK_SPEND_BUTTON_HEIGHT);
    }
}

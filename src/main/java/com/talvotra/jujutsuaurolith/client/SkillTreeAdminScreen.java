/*
 * Client screen that lets an operator change another player's skill tree: it draws a hub of trees
 * or a single tree's nodes, a player picker and an action row, and it turns clicks into mutate or
 * edit-request packets through AurolithNetwork instead of changing the shown data itself. Shown
 * levels come only from the SkillTreeSnapshot given to the constructor or to updateSnapshot, and
 * the edited player is targetId, which updateTarget replaces. Every rectangle is recomputed on
 * demand from left, top, panelWidth, panelHeight and panelCollapsed, so drawing and hit-testing
 * share one geometry once m_7856_ has set the sizes. Clicks go through m_6375_, which serves the
 * modal remove prompt first, then the close and collapse controls, the action row and player list,
 * and then the hub or the tree view depending on onHub.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.ScrollableList;
import com.talvotra.jujutsuaurolith.client.framework.SoundHelper;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.network.SkillTreeAdminMutatePacket;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSnapshot;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * Operator screen for editing another player's skill tree. The hub/tree view
 * sits on the right with an action row below it, and a collapsible player
 * picker is docked on the left.
 */
public final class SkillTreeAdminScreen extends Screen {
    private static final int TOOLBAR_HEIGHT = 18;
    private static final int CONTENT_MARGIN_BOTTOM = 8;
    private static final int CLOSE_BUTTON_WIDTH = 54;
    private static final int CLOSE_BUTTON_HEIGHT = 18;
    private static final int LEGEND_STRIP_HEIGHT = 18;
    private static final int LEFT_PANEL_X = 12;
    private static final int LEFT_PANEL_WIDTH = 200;
    private static final int COLLAPSED_PANEL_WIDTH = 24;
    /**
     * Works out to 18 + 22 = 40 pixels, and both the player panel and the content area start at
     * this y, so their tops line up.
     */
    private static final int LEFT_PANEL_TOP = TOOLBAR_HEIGHT + 22;
    private static final int SEARCH_BOX_HEIGHT = 16;
    private static final int PLAYER_ROW_HEIGHT = 16;
    private static final int ACTION_ROW_HEIGHT = 22;
    private static final int ACTION_ROW_GAP = 6;
    private static final int TOGGLE_BUTTON_WIDTH = 18;
    private static final int TOGGLE_BUTTON_HEIGHT = 14;
    /** Height reserved above the tree viewport inside the content area. */
    private static final int TREE_TOP_BAR_HEIGHT = 26;
    /**
     * An armed reset or liquidate button stays armed for this long, so a second click counts as
     * confirmation only if it lands within three seconds of the first.
     */
    private static final long CONFIRMATION_TIMEOUT_MS = 3_000L;
    /**
     * After a reset, liquidate or unlock-all request is sent, the button shows the sending label
     * for this long, and reset and liquidate refuse to re-arm while it lasts.
     */
    private static final long PENDING_TIMEOUT_MS = 2_000L;

    /**
     * The starting zoom of 1.0 only lasts until fitTreeView runs in m_7856_, which swaps it for a
     * zoom computed from the tree viewport and the selected tree.
     */
    private final SkillTreeLayout layout = new SkillTreeLayout(0.0, 0.0, 1.0);
    /**
     * Holds the player list's scroll offset. It is reset when the search text changes and clamped
     * against the filtered count before each draw.
     */
    private final ScrollableList playerList = new ScrollableList();
    /**
     * The only source of node levels, grade and prestige shown here. Handlers never modify it, so
     * a change appears only after updateSnapshot passes in a newer one.
     */
    private SkillTreeSnapshot snapshot;
    private UUID targetId;
    private String targetName;
    /**
     * Chooses between the hub, where a vertex click picks selectedTree, and the single-tree view,
     * which has back, previous and next buttons and clickable nodes.
     */
    private boolean onHub = true;
    private SkillTreeStat selectedTree = SkillTreeStat.BARRIER;
    private boolean panelCollapsed;
    /**
     * Both are set to 0 in m_7856_, and every rect getter offsets from them, so the panel covers
     * the screen from its top-left corner.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private EditBox searchBox;
    /**
     * The query seen on the last tick. A difference from the box's current text means the query
     * changed, and that resets the list scroll.
     */
    private String lastSearchQuery = "";
    private SkillTreeHoverPanel.HoverTarget animatedHover = SkillTreeHoverPanel.HoverTarget.none();
    /**
     * Runs from 0 to 1 in steps of 0.22 per frame for the node under the pointer, reaching 1 on
     * the fifth frame (0.22 × 5 = 1.1, clamped), and restarts at 0 when the hovered node changes.
     */
    private float hoverAnimationProgress;

    private boolean centerHovered;
    private float centerHoverAnimation;
    private float vertexHoverAnimation;
    /**
     * Set to 0 on each switch between hub and tree view, then raised by 0.06 per frame. The
     * content rect is covered by a dark overlay whose alpha falls as this value rises.
     */
    private float viewFade = 1.0F;

    /** Node awaiting removal confirmation because owned nodes depend on it. */
    private SkillTreeNode removeConfirmNode;

    /**
     * Only one action can be armed at a time. Clicking the other confirmable button replaces this
     * value, so reset armed and then liquidate clicked leaves only liquidate armed.
     */
    private ConfirmableAction confirmationAction;
    private long confirmationExpiresAt;
    /**
     * Set for all three bulk actions once their packet is sent. It drives the sending label, and
     * for reset and liquidate it blocks a new arm until pendingExpiresAt passes.
     */
    private ConfirmableAction pendingAction;
    private long pendingExpiresAt;

    /**
     * A null targetId becomes a UUID built from two zero longs and a null name becomes empty, so
     * the equals checks against targetId and the header text never see null.
     */
    public SkillTreeAdminScreen(SkillTreeSnapshot snapshot, UUID targetId, String targetName) {
        super(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_title"));
        this.snapshot = snapshot;
        this.targetId = targetId == null ? new UUID(0L, 0L) : targetId;
        this.targetName = targetName == null ? "" : targetName;
    }

    public void updateSnapshot(SkillTreeSnapshot snapshot) { this.snapshot = snapshot; }

    /**
     * Only changes who the packets are addressed to and whose row is highlighted. The snapshot is
     * left as it is until updateSnapshot is called.
     */
    public void updateTarget(UUID targetId, String targetName) {
        this.targetId = targetId == null ? new UUID(0L, 0L) : targetId;
        this.targetName = targetName == null ? "" : targetName;
    }

    public UUID getTargetId() { return targetId; }

    /**
     * Sizes the panel to f_96543_ by f_96544_ and then builds a new search box at the position
     * derived from that size. Because the new box starts visible, a panel that was already
     * collapsed is collapsed again so the fresh box is hidden and disabled too. fitTreeView runs
     * last because the viewport it measures depends on the sizes set just above.
     */
    protected void m_7856_() {
        super.m_7856_();
        left = 0;
        top = 0;
        panelWidth = this.f_96543_;
        panelHeight = this.f_96544_;
        SkillTreeShared.Rect searchRect = getSearchBoxRect();
        searchBox = new EditBox(this.f_96547_, searchRect.x(), searchRect.y(), searchRect.width(), searchRect.height(),
                Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_search"));
        searchBox.m_94199_(32);
        this.m_142416_(searchBox);
        if (panelCollapsed) {
            setPanelCollapsed(true);
        }
        fitTreeView();
    }

    /** The admin screen does not pause the game. */
    public boolean m_7043_() { return false; }

    /**
     * Runs once per tick. It notices search edits by comparing against lastSearchQuery and clears
     * armed and pending actions whose deadlines have passed.
     */
    public void m_86600_() {
        super.m_86600_();
        if (searchBox != null) {
            searchBox.m_94120_();
            String query = searchBox.m_94155_();
            if (!query.equals(lastSearchQuery)) {
                lastSearchQuery = query;
                // A new query can shrink the filtered list, so the scroll goes back to the top and
                // cannot point past the end.
                playerList.reset();
            }
        }
        // Labels and tints also compare the deadlines against the current time, so an expired
        // action looks idle even before this tick clears the field.
        long now = System.currentTimeMillis();
        if (confirmationAction != null && now >= confirmationExpiresAt) {
            confirmationAction = null;
        }
        if (pendingAction != null && now >= pendingExpiresAt) {
            pendingAction = null;
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. The modal prompt takes every click
     * while it is open, the action row and player list only react when the panel is expanded (they
     * are not drawn otherwise), and the hub and tree view handle whatever is left.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (removeConfirmNode != null) {
            return handleRemoveConfirmClick(mouseX, mouseY, button);
        }
        if (button == 0 && getCloseButtonRect().contains(mouseX, mouseY)) {
            this.m_7379_();
            return true;
        }
        if (button == 0 && getPanelToggleRect().contains(mouseX, mouseY)) {
            playClickSound();
            setPanelCollapsed(!panelCollapsed);
            return true;
        }
        if (!panelCollapsed) {
            if (button == 0 && getActionRowRect().contains(mouseX, mouseY)) {
                handleActionRowClick(mouseX, mouseY);
                return true;
            }
            if (button == 0 && getPlayerListRect().contains(mouseX, mouseY)) {
                return handlePlayerListClick(mouseX, mouseY);
            }
        }
        // On the hub, a left click on a vertex opens that tree. The fade restarts and the zoom is
        // refitted for the new tree. Any other click falls through to the parent handler, which is
        // how the search box can still receive clicks.
        if (onHub) {
            if (button == 0) {
                SkillTreeStat hit = resolveHubVertex(mouseX, mouseY);
                if (hit != null) {
                    playClickSound();
                    selectedTree = hit;
                    onHub = false;
                    viewFade = 0.0F;
                    fitTreeView();
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (button == 0) {
            // Going back to the hub does not refit the zoom. The hub is drawn from the content
            // rect alone, and the zoom is refitted the next time a tree is opened.
            if (getBackButtonRect().contains(mouseX, mouseY)) {
                playClickSound();
                onHub = true;
                viewFade = 0.0F;
                return true;
            }
            if (getPrevArrowRect().contains(mouseX, mouseY)) {
                playClickSound();
                cycleTree(-1);
                return true;
            }
            if (getNextArrowRect().contains(mouseX, mouseY)) {
                playClickSound();
                cycleTree(1);
                return true;
            }
        }
        // Node hits are checked for every button because handleNodeClick gives left and right
        // clicks different meanings.
        SkillTreeNode hit = resolveNodeAt(mouseX, mouseY);
        if (hit != null) {
            handleNodeClick(hit, button);
            return true;
        }
        // A left click on empty space inside the viewport is consumed here so it does not reach
        // the parent handler.
        if (button == 0 && getTreeViewportRect().contains(mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * The wheel scrolls the player list only while the panel is expanded and the pointer is over
     * the list. The filtered count and the visible row count bound the offset.
     */
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (!panelCollapsed && getPlayerListRect().contains(mouseX, mouseY)) {
            List<PlayerEntry> players = getFilteredPlayers();
            playerList.scroll(amount, players.size(), getVisiblePlayerRows());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    /**
     * While the remove prompt is open every key is consumed, so typing cannot reach the search box
     * or other handlers underneath. Escape cancels the prompt and either Enter key confirms it.
     */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (removeConfirmNode != null) {
            if (keyCode == /*GLFW_KEY_ESCAPE*/256) {
                removeConfirmNode = null;
                return true;
            }
            if (keyCode == /*GLFW_KEY_ENTER*/257 || keyCode == /*GLFW_KEY_KP_ENTER*/335) {
                confirmRemoveNode();
                return true;
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Swallow character input while a modal prompt is open. */
    public boolean m_5534_(char codePoint, int modifiers) {
        if (removeConfirmNode != null) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Per frame the order is: backdrop, header, player panel, then the hub or tree view, the
     * legend, the action row, the fade overlay, the parent's widgets, and last the modal prompt or
     * the node hover card. Drawing the prompt after the parent's widgets puts it above the search
     * box as well.
     */
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // While a modal confirm prompt is open it owns all input and display,
        // so background controls do not keep reacting to the pointer.
        SkillTreeHoverPanel.HoverTarget hover = removeConfirmNode != null
                ? SkillTreeHoverPanel.HoverTarget.none() : resolveHover(mouseX, mouseY);
        updateHoverAnimation(hover);
        drawBackdrop(guiGraphics);
        drawHeader(guiGraphics, mouseX, mouseY);
        drawPlayerPanel(guiGraphics, mouseX, mouseY);
        boolean modalOpen = removeConfirmNode != null;
        if (onHub) {
            // The center glow builds up by 0.22 per frame while hovered and drops straight to 0
            // when the pointer leaves. The modal suppresses it.
            centerHovered = !modalOpen && isCenterHovered(mouseX, mouseY);
            centerHoverAnimation = centerHovered ? Mth.m_14036_(centerHoverAnimation + 0.22F, 0.0F, 1.0F) : 0.0F;
            SkillTreeStat hoveredStat = modalOpen
                    ? null : resolveHubVertex(mouseX, mouseY);
            // A vertex index of -1 tells drawHub that no vertex is hovered.
            int hoveredVertex = hoveredStat == null ? -1 : SkillTreeShared.vertexIndex(hoveredStat);
            drawHub(guiGraphics, centerHovered, hoveredVertex);
            if (centerHovered) {
                drawCenterHoverCard(guiGraphics);
            }
            vertexHoverAnimation = hoveredStat == null
                    ? 0.0F : Mth.m_14036_(vertexHoverAnimation + 0.22F, 0.0F, 1.0F);
            // If the center and a vertex are hovered at the same time, only the center card is
            // shown.
            if (hoveredStat != null && !centerHovered) {
                drawVertexHoverCard(guiGraphics, hoveredStat);
            }
        }
        else {
            drawTreeView(guiGraphics, mouseX, mouseY, hover);
        }
        SkillTreeShared.drawLegend(guiGraphics, this.f_96547_, getContentRect());
        if (!panelCollapsed) {
            drawActionRow(guiGraphics, mouseX, mouseY);
        }
        // Fade the content in after switching between the hub and a tree view.
        viewFade = Math.min(1.0F, viewFade + 0.06F);
        // Example: on the first frame after a switch, viewFade is 0.06, so the overlay alpha is
        // (int)(0.94 × 255) = 239. Roughly seventeen frames later the value reaches 1 and the
        // overlay is no longer drawn.
        if (viewFade < 1.0F) {
            SkillTreeShared.Rect content = getContentRect();
            int fadeAlpha = (int) ((1.0F - viewFade) * 255.0F);
            guiGraphics.m_280509_(content.x(), content.y(), content.x() + content.width(),
                    content.y() + content.height(), fadeAlpha << 24);
        }
        // Hover cards are drawn only in the tree view. The hub shows its own center and vertex
        // cards above, so the node hover panel is skipped while onHub is true.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        if (removeConfirmNode != null) {
            drawRemoveConfirm(guiGraphics, mouseX, mouseY);
        }
        else if (!onHub) {
            drawHoverPanel(guiGraphics, animatedHover, hoverAnimationProgress, mouseX, mouseY);
        }
    }

    /**
     * Clicks are silent if f_96541_ is null.
     */
    private void playClickSound() {
        if (this.f_96541_ == null) {
            return;
        }
        SoundHelper.playClick(this.f_96541_);
    }

    /** Left click adds a level, right click removes one (asking first if owned nodes depend on it). */
    private void handleNodeClick(SkillTreeNode node, int button) {
        // The handler only sends requests and does not touch the local snapshot. A left click is
        // ignored once the node is at maxLevel, and a right click is ignored at level 0.
        int level = snapshot.nodeLevel(node);
        if (button == /*LEFT*/0) {
            if (level < node.maxLevel()) {
                playClickSound();
                AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                        SkillTreeAdminMutatePacket.Action.NODE_ADD, node, null, 0);
            }
        }
        else if (button == /*RIGHT*/1) {
            if (level > 0) {
                playClickSound();
                // A removal that would leave owned nodes below this one opens the modal prompt
                // instead of sending. The request goes out later from confirmRemoveNode.
                if (countOwnedDescendants(node) > 0) {
                    removeConfirmNode = node;
                }
                else {
                    AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                            SkillTreeAdminMutatePacket.Action.NODE_REMOVE, node, null, 0);
                }
            }
        }
    }

    /** Owned nodes whose chain of unlock parents passes through {@code node}. */
    private int countOwnedDescendants(SkillTreeNode node) {
        // For each owned node other than the one given, it walks the unlockParent chain up to
        // null, adding at most one per candidate because of the break. Example: if C's parent is B
        // and B's parent is A, and B and C are owned, asking about A returns 2 and asking about B
        // returns 1.
        int count = 0;
        for (SkillTreeNode candidate : SkillTreeNode.values()) {
            if (candidate == node || snapshot.nodeLevel(candidate) <= 0) {
                continue;
            }
            for (SkillTreeNode current = candidate.unlockParent(); current != null;
                    current = current.unlockParent()) {
                if (current == node) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns true on every path, so no click reaches the rest of the screen while the prompt is
     * open. Non-left clicks do nothing. A left click outside the box cancels, one on a button
     * acts, and one elsewhere inside the box leaves the prompt open.
     */
    private boolean handleRemoveConfirmClick(double mouseX, double mouseY, int button) {
        if (button != /*LEFT*/0) {
            return true;
        }
        if (getRemoveConfirmCancelRect().contains(mouseX, mouseY)) {
            removeConfirmNode = null;
            return true;
        }
        if (getRemoveConfirmAcceptRect().contains(mouseX, mouseY)) {
            confirmRemoveNode();
            return true;
        }
        if (!getRemoveConfirmRect().contains(mouseX, mouseY)) {
            removeConfirmNode = null;
        }
        return true;
    }

    /**
     * The field is cleared before the packet is sent, so a second Enter or click after this has
     * nothing to confirm and cannot send the removal twice.
     */
    private void confirmRemoveNode() {
        SkillTreeNode node = removeConfirmNode;
        removeConfirmNode = null;
        if (node != null) {
            playClickSound();
            AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                    SkillTreeAdminMutatePacket.Action.NODE_REMOVE, node, null, 0);
        }
    }

    /**
     * The row index comes from the same filtered, sorted list that drawPlayerPanel renders, which
     * keeps a click mapped to the name under it. Clicking the player already being edited sends
     * nothing, and clicks below the last row are consumed without effect.
     */
    private boolean handlePlayerListClick(double mouseX, double mouseY) {
        List<PlayerEntry> players = getFilteredPlayers();
        SkillTreeShared.Rect list = getPlayerListRect();
        int index = playerList.indexAt(mouseY, list.y(), PLAYER_ROW_HEIGHT, players.size(), getVisiblePlayerRows());
        if (index >= 0 && index < players.size()) {
            PlayerEntry entry = players.get(index);
            if (!entry.uuid().equals(targetId)) {
                playClickSound();
                // Only asks for a new target. targetId and the snapshot stay unchanged here until
                // updateTarget and updateSnapshot are called.
                AurolithNetwork.sendSkillTreeAdminRequestEdit(entry.uuid());
            }
        }
        return true;
    }

    private void handleActionRowClick(double mouseX, double mouseY) {
        if (getResetButtonRect().contains(mouseX, mouseY)) {
            playClickSound();
            // Reset and liquidate send only on the click that returns true from
            // requestConfirmation, which is the second click within the timeout. Sending also
            // marks the action pending, so a rapid third click cannot arm it again.
            if (requestConfirmation(ConfirmableAction.RESET)) {
                beginPendingAction(ConfirmableAction.RESET);
                AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                        SkillTreeAdminMutatePacket.Action.RESET, null, null, 0);
            }
            return;
        }
        if (getLiquidateButtonRect().contains(mouseX, mouseY)) {
            playClickSound();
            if (requestConfirmation(ConfirmableAction.LIQUIDATE)) {
                beginPendingAction(ConfirmableAction.LIQUIDATE);
                AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                        SkillTreeAdminMutatePacket.Action.LIQUIDATE, null, null, 0);
            }
            return;
        }
        if (getUnlockAllButtonRect().contains(mouseX, mouseY)) {
            playClickSound();
            // Unlock-all sends immediately without arming a confirmation.
            beginPendingAction(ConfirmableAction.UNLOCK_ALL);
            AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                    SkillTreeAdminMutatePacket.Action.UNLOCK_ALL, null, null, 0);
            return;
        }
        // The prestige buttons send a signed step of -1 or +1 straight away, with no confirmation
        // and no pending state.
        if (getPrestigeDownRect().contains(mouseX, mouseY)) {
            playClickSound();
            AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                    SkillTreeAdminMutatePacket.Action.PRESTIGE, null, null, -1);
            return;
        }
        if (getPrestigeUpRect().contains(mouseX, mouseY)) {
            playClickSound();
            AurolithNetwork.sendSkillTreeAdminMutate(targetId,
                    SkillTreeAdminMutatePacket.Action.PRESTIGE, null, null, 1);
        }
    }

    /**
     * The first click arms the action; a second click before the timeout
     * returns true. Ignored while the same action is still pending.
     */
    private boolean requestConfirmation(ConfirmableAction action) {
        // During the pending window the click is swallowed completely: it neither confirms nor
        // arms, so the button keeps its sending label.
        if (isPending(action)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A confirmation counts only when the armed action is the same one and its deadline is
        // strictly in the future. Otherwise this click arms the action, or re-arms it with a fresh
        // three-second deadline.
        if (confirmationAction == action && now < confirmationExpiresAt) {
            confirmationAction = null;
            return true;
        }
        confirmationAction = action;
        confirmationExpiresAt = now + CONFIRMATION_TIMEOUT_MS;
        return false;
    }

    private void beginPendingAction(ConfirmableAction action) {
        pendingAction = action;
        pendingExpiresAt = System.currentTimeMillis() + PENDING_TIMEOUT_MS;
    }

    /** True while the action was sent recently and has not timed out. */
    private boolean isPending(ConfirmableAction action) {
        return pendingAction == action && System.currentTimeMillis() < pendingExpiresAt;
    }

    /**
     * Pending wins over armed: a button shows the sending label until its two-second window ends,
     * then the confirm label if armed, otherwise the label it was given.
     */
    private String actionLabel(ConfirmableAction action, String defaultLabel) {
        if (isPending(action)) {
            return Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_sending").getString();
        }
        if (confirmationAction == action && System.currentTimeMillis() < confirmationExpiresAt) {
            return Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_confirm").getString();
        }
        return defaultLabel;
    }

    /**
     * The list is rebuilt on every call, which happens every frame, on each click and on each
     * wheel step, so it reflects the current PlayerInfo collection from f_96541_.m_91403_().
     * Entries whose m_105312_() is null are skipped.
     */
    private List<PlayerEntry> getFilteredPlayers() {
        List<PlayerEntry> all = new ArrayList<>();
        if (this.f_96541_ != null && this.f_96541_.m_91403_() != null) {
            for (PlayerInfo info : this.f_96541_.m_91403_().m_105142_()) {
                if (info.m_105312_() == null) {
                    continue;
                }
                all.add(new PlayerEntry(info.m_105312_().getId(), info.m_105312_().getName()));
            }
        }
        // The query is trimmed and lower-cased, and names are compared as lower-case substrings,
        // so "ab" matches "Abc" and "xAB". An empty or all-space query keeps every player. The
        // result is sorted by name ignoring case.
        String query = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        return all.stream()
                .filter(entry -> query.isEmpty() || entry.name().toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(PlayerEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Never less than 1, so scroll and index math always have at least one row. Example: a list
     * 140 pixels tall gives 140 / 16 = 8 rows.
     */
    private int getVisiblePlayerRows() {
        return Math.max(1, getPlayerListRect().height() / PLAYER_ROW_HEIGHT);
    }

    // ===== Render phases =====

    private void drawBackdrop(GuiGraphics guiGraphics) {
        SkillTreeShared.drawBrickBackdrop(guiGraphics, left, top, panelWidth, panelHeight);
        guiGraphics.m_280509_(left + 1, top + 1, left + panelWidth - 1,
                top + panelHeight - 1, 0xE1131821);
    }

    private void drawHeader(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        SkillTreeRenderer.drawTopTab(guiGraphics, left + 12, top + 8, 138, TOOLBAR_HEIGHT, 0xFF7F899A, true);
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, left + 24, top + 14, 0xEEE3D0, false);
        // Show the name of the player being edited right after the title.
        int nameX = left + 24 + this.f_96547_.m_92852_(this.f_96539_) + 10;
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.jujutsucraft_aurelionite.skilltree.admin_editing", targetName),
                nameX, top + 14, 0xD4B06A, false);
        SkillTreeShared.Rect closeRect = getCloseButtonRect();
        boolean hovered = closeRect.contains(mouseX, mouseY);
        SkillTreeRenderer.drawTopTab(guiGraphics, closeRect.x(), closeRect.y(), closeRect.width(),
                closeRect.height(), 0xFF7D8CA1, hovered);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("screen.jujutsucraft_aurelionite.back"),
                closeRect.centerX(), closeRect.y() + 5, 0xFFF1E7D0);
    }

    /**
     * The frame and toggle are drawn in both states, and a collapsed panel stops after the toggle,
     * which shows ">>" for expand or "<<" for collapse.
     */
    private void drawPlayerPanel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        SkillTreeShared.Rect panel = getLeftPanelRect();
        guiGraphics.m_280509_(panel.x(), panel.y(), panel.x() + panel.width(),
                panel.y() + panel.height(), 0xED151A24);
        guiGraphics.m_280509_(panel.x() + 1, panel.y() + 1, panel.x() + panel.width() - 1,
                panel.y() + panel.height() - 1, 0x28101520);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, panel.x(), panel.y(), panel.width(), panel.height(), 0x364C6179);
        SkillTreeShared.Rect toggle = getPanelToggleRect();
        boolean toggleHovered = toggle.contains(mouseX, mouseY);
        SkillTreeRenderer.drawTopTab(guiGraphics, toggle.x(), toggle.y(), toggle.width(), toggle.height(),
                0xB78B49, toggleHovered);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(panelCollapsed ? ">>" : "<<"),
                toggle.centerX(), toggle.y() + 1, 0xFFF1E7D0);
        if (panelCollapsed) {
            return;
        }
        SkillTreeRenderer.drawSectionHeader(guiGraphics, panel.x() + 10, panel.y() + 8,
                Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_players").getString(), 0xB78B49);
        SkillTreeShared.Rect list = getPlayerListRect();
        List<PlayerEntry> players = getFilteredPlayers();
        // The offset is clamped before any row is read, so if the filtered list shrank since the
        // last scroll, the loop below starts at a valid index.
        playerList.clamp(players.size(), getVisiblePlayerRows());
        guiGraphics.m_280588_(list.x(), list.y(), list.x() + list.width(), list.y() + list.height());
        int visible = getVisiblePlayerRows();
        // Each row maps to players[offset + row], and the loop stops early when the list runs out,
        // so a short list leaves empty rows blank.
        for (int row = 0; row < visible; row++) {
            int index = playerList.offset() + row;
            if (index >= players.size()) {
                break;
            }
            PlayerEntry entry = players.get(index);
            int rowY = list.y() + row * PLAYER_ROW_HEIGHT;
            boolean selected = entry.uuid().equals(targetId);
            // The hover test includes the right edge but not the bottom edge, so a pointer on the
            // line between two rows lights only the lower one. The row being edited takes its
            // highlight instead of the hover highlight.
            boolean hovered = mouseX >= list.x() && mouseX <= list.x() + list.width()
                    && mouseY >= rowY && mouseY < rowY + PLAYER_ROW_HEIGHT;
            if (selected) {
                guiGraphics.m_280509_(list.x(), rowY, list.x() + list.width(), rowY + PLAYER_ROW_HEIGHT, 0x35223A52);
            }
            else if (hovered) {
                guiGraphics.m_280509_(list.x(), rowY, list.x() + list.width(), rowY + PLAYER_ROW_HEIGHT, 0x308090A0);
            }
            int textColor = selected ? 0xF2E7D5 : 0xC9D6E6;
            guiGraphics.m_280056_(this.f_96547_, entry.name(), list.x() + 6, rowY + 3, textColor, false);
        }
        guiGraphics.m_280618_();
    }

    private void drawTreeView(GuiGraphics guiGraphics, int mouseX, int mouseY,
                              SkillTreeHoverPanel.HoverTarget hover) {
        SkillTreeShared.Rect viewport = getTreeViewportRect();
        drawNavButton(guiGraphics, getBackButtonRect(),
                "back_to_hub", 0xB78B49, mouseX, mouseY);
        drawNavButton(guiGraphics, getPrevArrowRect(), "prev", selectedTree.color(), mouseX, mouseY);
        drawNavButton(guiGraphics, getNextArrowRect(), "next", selectedTree.color(), mouseX, mouseY);
        // The hovered node from resolveHover is passed on so the viewport can mark it, and each
        // node is drawn through drawTreeNode.
        SkillTreeShared.drawTreeViewport(guiGraphics, layout, viewport, selectedTree, hover.node(), this::drawTreeNode);
    }

    private void drawNavButton(GuiGraphics guiGraphics, SkillTreeShared.Rect rect, String langKey,
                               int accent, int mouseX, int mouseY) {
        SkillTreeShared.drawNavButton(guiGraphics, this.f_96547_, rect, langKey, accent, mouseX, mouseY);
    }

    private void drawTreeNode(GuiGraphics guiGraphics, SkillTreeNode node, int centerX, int centerY, boolean hovered) {
        int level = snapshot.nodeLevel(node);
        int baseColor = node.tree().color();
        // The base node size is scaled by the zoom with a floor of 8 pixels. Example: a size of 24
        // at zoom 0.5 gives 12, and at zoom 0.25 it would be 6 and is raised to 8.
        int size = Math.max(8, Math.round(SkillTreeShared.nodeSize(node) * (float) layout.zoom()));
        int stateColor = SkillTreeShared.nodeStateColor(node, level, false, false, hovered);
        int half = size / 2;
        float scale = hovered ? 1.06F : 1.0F;
        // The translate, scale and translate-back sequence enlarges the art by 6% around the
        // node's own center instead of the origin. Push and pop keep that scale away from later
        // drawing.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(centerX, centerY, 0.0F);
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
        guiGraphics.m_280168_().m_252880_(-centerX, -centerY, 0.0F);
        SkillTreeShared.drawNodeArt(guiGraphics, centerX, centerY, size, node, level, stateColor);
        guiGraphics.m_280168_().m_85849_();
        // Level pips are drawn only for multi-level nodes.
        if (node.maxLevel() > 1) {
            // The pips are drawn after the pop, so they stay at normal size and position when the
            // node is hovered.
            SkillTreeRenderer.drawLevelPips(guiGraphics, centerX, centerY + half + 3,
                    level, node.maxLevel(), baseColor, 3, 3);
        }
    }

    private void drawHub(GuiGraphics guiGraphics, boolean centerHovered, int hoveredVertex) {
        SkillTreeShared.drawHub(guiGraphics, this.f_96547_, getContentRect(), snapshot, hoveredVertex, centerHovered);
    }

    private void drawCenterHoverCard(GuiGraphics guiGraphics) {
        SkillTreeShared.Rect content = getContentRect();
        SkillTreeHoverPanel.HoverCard card = SkillTreeHoverPanel.createCenterCard(snapshot, snapshot.grade());
        SkillTreeHoverPanel.draw(guiGraphics, this.f_96547_, content, card,
                content.centerX(), content.centerY(), centerHoverAnimation);
    }

    private void drawVertexHoverCard(GuiGraphics guiGraphics, SkillTreeStat stat) {
        SkillTreeShared.Rect content = getContentRect();
        SkillTreeHoverPanel.HoverCard card = SkillTreeHoverPanel.createVertexCard(snapshot, stat);
        SkillTreeShared.Point vertex = SkillTreeShared.hubVertexPosition(content, stat);
        SkillTreeHoverPanel.draw(guiGraphics, this.f_96547_, content, card,
                (int) Math.round(vertex.x()), (int) Math.round(vertex.y()), vertexHoverAnimation);
    }

    /**
     * Wraps in both directions with floorMod. In a list of n trees, index 0 with delta -1 goes to
     * n-1, and index n-1 with delta +1 goes to 0. The zoom is refitted because each tree has its
     * own extent.
     */
    private void cycleTree(int delta) {
        int count = SkillTreeShared.VERTEX_ORDER.size();
        int index = SkillTreeShared.VERTEX_ORDER.indexOf(selectedTree);
        selectedTree = SkillTreeShared.VERTEX_ORDER.get(Math.floorMod(index + delta, count));
        fitTreeView();
    }

    /**
     * Depends on the viewport rect, so it has to run again whenever the screen size, the selected
     * tree or the viewport's height changes.
     */
    private void fitTreeView() {
        layout.setZoom(SkillTreeShared.computeFitZoom(layout, getTreeViewportRect(), selectedTree));
    }

    private SkillTreeStat resolveHubVertex(double mouseX, double mouseY) {
        return SkillTreeShared.resolveHubVertex(getContentRect(), mouseX, mouseY);
    }

    private boolean isCenterHovered(double mouseX, double mouseY) {
        return SkillTreeShared.isCenterHovered(getContentRect(), mouseX, mouseY);
    }

    private void drawActionRow(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        SkillTreeShared.Rect row = getActionRowRect();
        guiGraphics.m_280509_(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), 0xED151A24);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, row.x(), row.y(), row.width(), row.height(), 0x364C6179);
        SkillTreeShared.Rect reset = getResetButtonRect();
        // The armed test repeats the deadline check, so the button's red tint goes away exactly at
        // expiry, not at the next tick.
        boolean resetArmed = confirmationAction == ConfirmableAction.RESET && System.currentTimeMillis() < confirmationExpiresAt;
        SkillTreeRenderer.drawTopTab(guiGraphics, reset.x(), reset.y(), reset.width(), reset.height(),
                resetArmed ? 0xFFD07373 : 0xFF7D8CA1, reset.contains(mouseX, mouseY));
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(actionLabel(ConfirmableAction.RESET,
                        Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_action_reset").getString())),
                reset.centerX(), reset.y() + 5, resetArmed ? 0xFFF6DDDD : 0xFFF1E7D0);
        SkillTreeShared.Rect liquidate = getLiquidateButtonRect();
        boolean liquidateArmed = confirmationAction == ConfirmableAction.LIQUIDATE && System.currentTimeMillis() < confirmationExpiresAt;
        SkillTreeRenderer.drawTopTab(guiGraphics, liquidate.x(), liquidate.y(), liquidate.width(), liquidate.height(),
                liquidateArmed ? 0xFFD07373 : 0xFF7D8CA1, liquidate.contains(mouseX, mouseY));
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(actionLabel(ConfirmableAction.LIQUIDATE,
                        Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_action_liquidate").getString())),
                liquidate.centerX(), liquidate.y() + 5, liquidateArmed ? 0xFFF6DDDD : 0xFFF1E7D0);
        SkillTreeShared.Rect unlock = getUnlockAllButtonRect();
        // Unlock-all is never armed, so its only visual state is the dimmer text shown while its
        // request is pending.
        boolean unlockPending = isPending(ConfirmableAction.UNLOCK_ALL);
        SkillTreeRenderer.drawTopTab(guiGraphics, unlock.x(), unlock.y(), unlock.width(), unlock.height(),
                0xFF6E9E8B, unlock.contains(mouseX, mouseY));
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(actionLabel(ConfirmableAction.UNLOCK_ALL,
                        Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_action_unlock_all").getString())),
                unlock.centerX(), unlock.y() + 5, unlockPending ? 0xFF9FBBAA : 0xFFF1E7D0);
        SkillTreeShared.Rect down = getPrestigeDownRect();
        SkillTreeShared.Rect up = getPrestigeUpRect();
        boolean downHovered = down.contains(mouseX, mouseY);
        boolean upHovered = up.contains(mouseX, mouseY);
        SkillTreeRenderer.drawTopTab(guiGraphics, down.x(), down.y(), down.width(), down.height(), 0xFF7D8CA1, downHovered);
        SkillTreeRenderer.drawTopTab(guiGraphics, up.x(), up.y(), up.width(), up.height(), 0xFF7D8CA1, upHovered);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("-"), down.centerX(), down.y() + 4, 0xFFF1E7D0);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("+"), up.centerX(), up.y() + 4, 0xFFF1E7D0);
        // Centers the prestige label in the gap between the two buttons. Down ends at row right -
        // 90 and up starts at row right - 26, so the center is row right - 58.
        int labelCenter = down.x() + down.width() + (up.x() - (down.x() + down.width())) / 2;
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.admin_action_prestige",
                        snapshot.prestigeLevel()), labelCenter, row.y() + 6, 0xC9D6E6);
    }

    /**
     * Modal prompt confirming the removal of a node that other owned nodes
     * depend on. Dims the whole screen and draws the prompt box on top.
     */
    private void drawRemoveConfirm(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        SkillTreeShared.Rect prompt = getRemoveConfirmRect();
        SkillTreeNode node = removeConfirmNode;
        // The accent falls back to a fixed color and the count to 0 when no node is set, so the
        // drawing code does not need a node.
        int accent = node == null ? 0xFF7D8CA1 : node.tree().color();
        // The count is worked out again each frame from the current snapshot, so the warning stays
        // accurate if a new snapshot arrives while the prompt is open.
        int descendantCount = node == null ? 0 : countOwnedDescendants(node);
        // The dimming fill covers the whole panel rectangle, which puts everything drawn earlier
        // in the frame behind the prompt.
        guiGraphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0x8C070A10);
        guiGraphics.m_280509_(prompt.x(), prompt.y(), prompt.x() + prompt.width(),
                prompt.y() + prompt.height(), 0xF0141A24);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, prompt.x(), prompt.y(), prompt.width(), prompt.height(), accent);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, prompt.x() + 2, prompt.y() + 2,
                prompt.width() - 4, prompt.height() - 4, 0x25486382);
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.admin_remove_title",
                        node == null ? Component.m_237119_() : Component.m_237115_(node.translationKey())),
                prompt.centerX(), prompt.y() + 12, 0xE8F0F8);
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.admin_remove_warn",
                        descendantCount), prompt.centerX(), prompt.y() + 30, 0xD3C7B5);
        SkillTreeShared.Rect accept = getRemoveConfirmAcceptRect();
        SkillTreeShared.Rect cancel = getRemoveConfirmCancelRect();
        boolean acceptHovered = accept.contains(mouseX, mouseY);
        boolean cancelHovered = cancel.contains(mouseX, mouseY);
        SkillTreeRenderer.drawTopTab(guiGraphics, accept.x(), accept.y(), accept.width(), accept.height(), accent, acceptHovered);
        SkillTreeRenderer.drawTopTab(guiGraphics, cancel.x(), cancel.y(), cancel.width(), cancel.height(), 0xFF6C7482, cancelHovered);
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.admin_confirm"),
                accept.centerX(), accept.y() + 3, 0xF2F6FB);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("gui.cancel"),
                cancel.centerX(), cancel.y() + 3, 0xE8EDF3);
    }

    /**
     * Hover targets are compared by key, so the animation restarts only when the hovered node
     * changes, not on every frame. When nothing is hovered the progress stays at the 0 it was
     * reset to.
     */
    private void updateHoverAnimation(SkillTreeHoverPanel.HoverTarget hover) {
        if (!animatedHover.key().equals(hover.key())) {
            animatedHover = hover;
            hoverAnimationProgress = 0.0F;
        }
        if (!animatedHover.isNone()) {
            hoverAnimationProgress = Mth.m_14036_(hoverAnimationProgress + 0.22F, 0.0F, 1.0F);
        }
    }

    private void drawHoverPanel(GuiGraphics guiGraphics, SkillTreeHoverPanel.HoverTarget hover, float animationProgress,
                                int mouseX, int mouseY) {
        if (hover.isNone()) {
            return;
        }
        SkillTreeHoverPanel.HoverCard card = createHoverCard(hover);
        // The card is anchored at the node's screen position inside the viewport, so it follows
        // the node as the zoom changes rather than following the pointer.
        if (card == null || hover.node() == null) {
            return;
        }
        SkillTreeShared.Rect viewport = getTreeViewportRect();
        int anchorCx = SkillTreeShared.nodeScreenX(layout, viewport, hover.node());
        int anchorCy = SkillTreeShared.nodeScreenY(layout, viewport, hover.node(), selectedTree);
        SkillTreeHoverPanel.draw(guiGraphics, this.f_96547_, viewport, card, anchorCx, anchorCy, animationProgress);
    }

    private SkillTreeHoverPanel.HoverCard createHoverCard(SkillTreeHoverPanel.HoverTarget hover) {
        if (hover.node() == null) {
            return null;
        }
        // adminStateLine is passed in to supply the state line, which shows the target player's
        // level rather than anything about the operator.
        return SkillTreeHoverPanel.createCard(snapshot, hover.node(), false, this::adminStateLine);
    }

    /**
     * State line for the hover card: maxed, the target player's level of the
     * node, or empty, tinted with the node's tree color.
     */
    private Component adminStateLine(SkillTreeNode node, boolean owned, boolean maxed) {
        // Maxed is checked before owned, so a node at full level shows the maxed text instead of a
        // level fraction. An unowned node shows the empty text.
        MutableComponent state;
        if (maxed) {
            state = Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.state_maxed");
        }
        else if (owned) {
            state = Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.node_level",
                    snapshot.nodeLevel(node), node.maxLevel());
        }
        else {
            state = Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.state_empty");
        }
        return state.m_130938_(style -> style.m_178520_(node.tree().color()));
    }

    private SkillTreeNode resolveNodeAt(double mouseX, double mouseY) {
        return SkillTreeShared.resolveNodeAt(layout, getTreeViewportRect(), selectedTree, mouseX, mouseY);
    }

    /**
     * On the hub there is never a node hover, so the hover animation does not run there.
     */
    private SkillTreeHoverPanel.HoverTarget resolveHover(double mouseX, double mouseY) {
        if (onHub) {
            return SkillTreeHoverPanel.HoverTarget.none();
        }
        SkillTreeNode node = resolveNodeAt(mouseX, mouseY);
        return node == null ? SkillTreeHoverPanel.HoverTarget.none() : new SkillTreeHoverPanel.HoverTarget(node);
    }

    /**
     * The flag is always stored, but before m_7856_ has created the box only the flag changes.
     * m_7856_ then applies the stored state to the new box.
     */
    private void setPanelCollapsed(boolean collapsed) {
        panelCollapsed = collapsed;
        if (searchBox == null) {
            return;
        }
        if (collapsed) {
            // Hide and disable the search box and drop its focus so it takes
            // no input while the panel is collapsed.
            searchBox.m_94194_(false);
            searchBox.f_93623_ = false;
            searchBox.m_93692_(false);
            // If focus stayed on the hidden box, the focused widget could still get key input, so
            // focus is cleared when the box holds it.
            if (this.m_7222_() == searchBox) {
                this.m_7522_(null);
            }
        }
        else {
            SkillTreeShared.Rect searchRect = getSearchBoxRect();
            // The box is moved to the rect computed from the expanded panel before it is shown
            // again, so it lines up with the player list below it.
            searchBox.m_264152_(searchRect.x(), searchRect.y());
            searchBox.m_94194_(true);
            searchBox.f_93623_ = true;
        }
    }

    private SkillTreeShared.Rect getLeftPanelRect() {
        int drawerWidth = panelCollapsed ? COLLAPSED_PANEL_WIDTH : LEFT_PANEL_WIDTH;
        // The height is clamped to at least 1. Example: a panelHeight of 240 gives 240 - 40 - 12 =
        // 188, with the panel starting at y 40.
        return new SkillTreeShared.Rect(left + LEFT_PANEL_X, top + LEFT_PANEL_TOP, drawerWidth,
                Math.max(1, panelHeight - LEFT_PANEL_TOP - 12));
    }

    private SkillTreeShared.Rect getPanelToggleRect() {
        SkillTreeShared.Rect panel = getLeftPanelRect();
        if (panelCollapsed) {
            return new SkillTreeShared.Rect(panel.x() + 3, panel.y() + 4, TOGGLE_BUTTON_WIDTH, TOGGLE_BUTTON_HEIGHT);
        }
        return new SkillTreeShared.Rect(panel.x() + panel.width() - TOGGLE_BUTTON_WIDTH - 6, panel.y() + 4,
                TOGGLE_BUTTON_WIDTH, TOGGLE_BUTTON_HEIGHT);
    }

    private SkillTreeShared.Rect getSearchBoxRect() {
        SkillTreeShared.Rect panel = getLeftPanelRect();
        return new SkillTreeShared.Rect(panel.x() + 8, panel.y() + 22, panel.width() - 16, SEARCH_BOX_HEIGHT);
    }

    private SkillTreeShared.Rect getPlayerListRect() {
        SkillTreeShared.Rect search = getSearchBoxRect();
        SkillTreeShared.Rect panel = getLeftPanelRect();
        // Example with the panel at y 40 and height 188: the search box sits at y 62, the list
        // starts at 62 + 16 + 6 = 84, and its height is 40 + 188 - 4 - 84 = 140.
        int listTop = search.y() + search.height() + 6;
        return new SkillTreeShared.Rect(panel.x() + 4, listTop, panel.width() - 8,
                Math.max(1, panel.y() + panel.height() - 4 - listTop));
    }

    private int getRightAreaX() {
        // The right area starts 16 pixels past the player panel. That is x 228 when expanded (12 +
        // 200 + 16) and x 52 when collapsed (12 + 24 + 16), so collapsing widens the content area.
        return left + LEFT_PANEL_X + getLeftPanelRect().width() + 16;
    }

    private int getRightAreaWidth() {
        // Keeps a right margin equal to LEFT_PANEL_X. Example: a width of 480 with the panel
        // expanded gives 480 - 12 - 228 = 240.
        return Math.max(1, panelWidth - LEFT_PANEL_X - getRightAreaX());
    }

    private SkillTreeShared.Rect getContentRect() {
        int contentTop = top + LEFT_PANEL_TOP;
        // The action row sits below the content area, so the content reserves
        // room for it when the panel is expanded.
        int reservedBottom = panelCollapsed ? 8 : (ACTION_ROW_HEIGHT + ACTION_ROW_GAP + 8);
        // Example: a panelHeight of 240 with the panel expanded gives 240 - 40 - 36 = 164. The
        // action row then sits at y 40 + 164 + 6 = 210 and ends at 232, leaving the 8-pixel
        // margin.
        int contentHeight = panelHeight - contentTop - reservedBottom;
        return new SkillTreeShared.Rect(getRightAreaX(), contentTop, getRightAreaWidth(), Math.max(1, contentHeight));
    }

    private SkillTreeShared.Rect getTreeViewportRect() {
        SkillTreeShared.Rect content = getContentRect();
        // Takes away the nav bar above and the legend strip below. Example: a content height of
        // 164 leaves a viewport of 164 - 26 - 18 = 120.
        return new SkillTreeShared.Rect(content.x(), content.y() + TREE_TOP_BAR_HEIGHT,
                content.width(), content.height() - TREE_TOP_BAR_HEIGHT - LEGEND_STRIP_HEIGHT);
    }

    private SkillTreeShared.Rect getBackButtonRect() {
        return SkillTreeShared.getBackRect(getContentRect());
    }

    private SkillTreeShared.Rect getPrevArrowRect() {
        return SkillTreeShared.getPrevRect(getContentRect());
    }

    private SkillTreeShared.Rect getNextArrowRect() {
        return SkillTreeShared.getNextRect(getContentRect());
    }

    private SkillTreeShared.Rect getActionRowRect() {
        SkillTreeShared.Rect content = getContentRect();
        // Placed just below the content rect, in the space getContentRect reserves when the panel
        // is expanded.
        return new SkillTreeShared.Rect(content.x(), content.y() + content.height() + ACTION_ROW_GAP,
                content.width(), ACTION_ROW_HEIGHT);
    }

    private SkillTreeShared.Rect getResetButtonRect() {
        SkillTreeShared.Rect row = getActionRowRect();
        // The three bulk buttons are laid out left to right with 6-pixel gaps. Reset covers row x
        // + 6 to x + 76, liquidate x + 82 to x + 166, and unlock-all x + 172 to x + 268.
        return new SkillTreeShared.Rect(row.x() + 6, row.y() + 3, 70, 16);
    }

    private SkillTreeShared.Rect getLiquidateButtonRect() {
        SkillTreeShared.Rect reset = getResetButtonRect();
        return new SkillTreeShared.Rect(reset.x() + reset.width() + 6, reset.y(), 84, reset.height());
    }

    private SkillTreeShared.Rect getUnlockAllButtonRect() {
        SkillTreeShared.Rect liquidate = getLiquidateButtonRect();
        return new SkillTreeShared.Rect(liquidate.x() + liquidate.width() + 6, liquidate.y(), 96, liquidate.height());
    }

    private SkillTreeShared.Rect getPrestigeDownRect() {
        SkillTreeShared.Rect row = getActionRowRect();
        // The prestige pair is anchored to the row's right edge. Down covers right - 108 to right
        // - 90 and up covers right - 26 to right - 8, leaving room for the label between them.
        return new SkillTreeShared.Rect(row.x() + row.width() - 108, row.y() + 3, 18, 16);
    }

    private SkillTreeShared.Rect getPrestigeUpRect() {
        SkillTreeShared.Rect row = getActionRowRect();
        return new SkillTreeShared.Rect(row.x() + row.width() - 26, row.y() + 3, 18, 16);
    }

    private SkillTreeShared.Rect getCloseButtonRect() {
        return new SkillTreeShared.Rect(left + panelWidth - CLOSE_BUTTON_WIDTH - 12, top + 8,
                CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_HEIGHT);
    }

    private SkillTreeShared.Rect getRemoveConfirmRect() {
        // The prompt is 84 pixels tall, 260 wide, and narrowed to the panel width minus 16 on
        // small screens. Example: a 480 by 240 panel puts it at x 110, y 78.
        int promptWidth = Math.min(260, panelWidth - 16);
        return new SkillTreeShared.Rect(left + (panelWidth - promptWidth) / 2,
                top + (panelHeight - 84) / 2, promptWidth, 84);
    }

    private SkillTreeShared.Rect getRemoveConfirmAcceptRect() {
        SkillTreeShared.Rect prompt = getRemoveConfirmRect();
        int buttonWidth = 62;
        // Both buttons sit 24 pixels above the prompt's bottom. In the 480 by 240 example, accept
        // starts at x 230 and y 138, and cancel follows at x 298, ending 10 pixels before the
        // prompt's right edge at 370.
        return new SkillTreeShared.Rect(prompt.x() + prompt.width() - buttonWidth * 2 - 16,
                prompt.y() + prompt.height() - 24, buttonWidth, 14);
    }

    private SkillTreeShared.Rect getRemoveConfirmCancelRect() {
        SkillTreeShared.Rect accept = getRemoveConfirmAcceptRect();
        return new SkillTreeShared.Rect(accept.x() + accept.width() + 6, accept.y(),
                accept.width(), 14);
    }

    private record PlayerEntry(UUID uuid, String name) {}

    /**
     * Only these three actions use the pending state. RESET and LIQUIDATE also use the armed
     * confirmation step, while UNLOCK_ALL is sent on the first click.
     */
    private enum ConfirmableAction {
        RESET, LIQUIDATE, UNLOCK_ALL
    }

}

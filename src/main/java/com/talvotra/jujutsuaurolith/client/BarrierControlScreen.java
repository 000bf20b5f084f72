/*
 * Client screen that lists barriers in a scrolling sidebar and edits the selected one through
 * General, Shape, Position and Access tabs, with a header strip for saving and loading local
 * presets. The screen does not change barrier data itself: clicks, slider drags and text edits are
 * sent as actions through AurolithNetwork, and the next BarrierControlSnapshot arrives through
 * updateSnapshot, which re-resolves the selection, the scroll offsets, the visible tabs and the
 * text boxes. Every Rect getter derives its position from left, top, panelWidth, panelHeight and
 * sidebarWidth, so rebuildLayout must run before anything is drawn or hit-tested. Destructive
 * buttons need a second click inside a confirmation window and then show a short pending state.
 * Local interior build sessions live in BarrierControlClientState and are committed when another
 * barrier is selected or the panel is closed.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.DragSlider;
import com.talvotra.jujutsuaurolith.client.framework.FeedbackController;
import com.talvotra.jujutsuaurolith.client.framework.ScrollableList;
import com.talvotra.jujutsuaurolith.client.framework.TabStrip;
import com.talvotra.jujutsuaurolith.domain.BarrierControlAction;
import com.talvotra.jujutsuaurolith.domain.BarrierControlEntrySnapshot;
import com.talvotra.jujutsuaurolith.domain.BarrierControlPresetData;
import com.talvotra.jujutsuaurolith.domain.BarrierControlService;
import com.talvotra.jujutsuaurolith.domain.BarrierControlSnapshot;
import com.talvotra.jujutsuaurolith.domain.BarrierInteriorBlockData;
import com.talvotra.jujutsuaurolith.domain.GenericBarrierService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the latest snapshot plus purely local UI state: the selection, scroll offsets, drag
 * target, and the confirmation and pending timers. Selection is kept both as an index and as an
 * id, so it survives list reordering between snapshots.
 */
public final class BarrierControlScreen extends Screen
{
  /**
   * Preferred panel size, shrunk by fitDimension toward the MIN_ sizes and the screen margin on
   * small windows.
   */
  private static final int PANEL_WIDTH = 520;
  private static final int PANEL_HEIGHT = 372;
  private static final int MIN_PANEL_WIDTH = 420;
  private static final int MIN_PANEL_HEIGHT = 300;
  private static final int SCREEN_MARGIN = 12;
  /**
   * Initial sidebar width; rebuildLayout overwrites the sidebarWidth field with panelWidth / 4
   * clamped to the MIN and MAX values below.
   */
  private static final int SIDEBAR_WIDTH = 144;
  private static final int MIN_SIDEBAR_WIDTH = 118;
  private static final int MAX_SIDEBAR_WIDTH = 160;
  private static final int TAB_HEIGHT = 18;
  /**
   * Vertical pitch of one sidebar row: a 22px button plus a 2px gap, as used by getBarrierTabRect
   * and getVisibleBarrierRows.
   */
  private static final int BARRIER_ROW_HEIGHT = 24;
  private static final int TELEPORT_BOX_WIDTH = 56;
  private static final int TELEPORT_BOX_GAP = 8;
  /**
   * Colours are packed ARGB ints passed straight to the fill and text calls; the negative ones
   * simply have the top alpha bit set.
   */
  private static final int BLUE_FRAME = -8549215;
  private static final int BLUE_BORDER = -8477240;
  private static final int BLUE_BORDER_MUTED = -9930353;
  private static final int BLUE_FILL = -1440468416;
  private static final int BLUE_FILL_DARK = -2011157963;
  private static final int BLUE_TEXT = -1575681;
  private static final int BLUE_TEXT_SOFT = -2826776;
  private static final int BLUE_STATUS = -6838343;
  /**
   * A confirmable button must be clicked a second time within this many milliseconds, or the first
   * click is forgotten.
   */
  private static final long CONFIRMATION_TIMEOUT_MS = 3000L;
  /**
   * After a confirmed action is sent, its button shows "Sending..." and refuses new confirmations
   * for this long, unless a new snapshot clears it first.
   */
  private static final long PENDING_TIMEOUT_MS = 2000L;

  /**
   * Last state received; replaced only in updateSnapshot, and every draw and click handler reads
   * from it.
   */
  private BarrierControlSnapshot snapshot;
  /**
   * Presets read from BarrierLocalPresetStore; stays empty until reloadLocalPresets runs during
   * widget setup.
   */
  private List<BarrierControlPresetData> localPresets = List.of();
  private int left;
  private int top;
  private int panelWidth;
  private int panelHeight;
  private int sidebarWidth;
  /**
   * Index into snapshot.barriers(); it can go stale after a snapshot shrinks, so selectedBarrier()
   * clamps it on every read.
   */
  private int selectedBarrierIndex;
  private int selectedLocalPresetIndex;
  /**
   * Absolute index into the selected barrier's exception list (not a visible row), or -1 when
   * nothing is selected.
   */
  private int selectedExceptionIndex = -1;
  private int barrierScrollOffset;
  private int exceptionScrollOffset;
  private final TabStrip<PanelTab> tabStrip = new TabStrip<>(4, 46, 72);
  /**
   * Only the diameter slider goes through DragSlider; its value is kept as a local draft and sent
   * once, on mouse release.
   */
  private final DragSlider diameterSlider = new DragSlider();
  /**
   * Rounded diameter shown while dragging; null whenever no diameter drag is in progress, which
   * makes drawShapeTab fall back to the snapshot value.
   */
  private Double diameterDraft;
  private EditBox nameBox;
  private EditBox presetBox;
  private EditBox teleportXBox;
  private EditBox teleportYBox;
  private EditBox teleportZBox;
  /**
   * Which slider receives mouse drags; NONE means drags and releases go to the superclass.
   */
  private DragField dragField = DragField.NONE;
  /**
   * Name last pushed to, or loaded from, the snapshot; syncNameToServer compares against it so
   * that an unchanged name is not sent again.
   */
  private String lastSentName = "";
  /**
   * Id of the barrier the text boxes were last filled for; updateSnapshot compares the newly
   * resolved selection with it to detect a change.
   */
  private String selectedBarrierId = "";
  private String selectedLocalPresetId = "";
  /**
   * Set by the New button so that the next snapshot selects the appended barrier, provided the
   * list actually grew.
   */
  private boolean selectNewestBarrierOnUpdate;
  /**
   * Starts true so the first snapshot fills the teleport boxes; sendTeleportTarget sets it again
   * so the reply overwrites the typed coordinates.
   */
  private boolean refreshTeleportBoxesOnUpdate = true;
  private PanelTab activeTab = PanelTab.GENERAL;
  /**
   * First-click state for confirmAction: the action, the barrier and the exception index it
   * applies to, plus its expiry time.
   */
  private ConfirmableAction confirmationAction;
  private String confirmationBarrierId = "";
  private int confirmationExceptionIndex = -1;
  private long confirmationExpiresAt;
  /**
   * Action shown as "Sending..." until pendingExpiresAt, or until updateSnapshot clears it.
   */
  private ConfirmableAction pendingAction;
  private long pendingExpiresAt;

  /**
   * Resolves the preferred id against the initial snapshot; an unknown or null id falls back to
   * index 0, because selectedBarrierIndex still holds its default.
   */
  public BarrierControlScreen(BarrierControlSnapshot snapshot, String preferredBarrierId)
  {
    super(Component.m_237115_("screen.jujutsucraft_aurelionite.barrier_control"));
    this.snapshot = snapshot;
    this.selectedBarrierId = preferredBarrierId == null ? "" : preferredBarrierId;
    this.selectedBarrierIndex = resolveBarrierIndex(this.selectedBarrierId);
  }

  /**
   * Applies a new snapshot while keeping the user's place: the selection follows the barrier id,
   * and text boxes the user is editing are not overwritten.
   */
  public void updateSnapshot(BarrierControlSnapshot snapshot)
  {
    // Any pending click or confirmation refers to the old state, so both are dropped; a
    // half-finished diameter draft is dropped as well.
    this.clearConfirmation();
    this.clearPendingAction();
    this.diameterDraft = null;
    // The old count and the old selected id must be read before the snapshot is replaced, because
    // selectedBarrier() reads the current snapshot.
    int previousBarrierCount = this.snapshot.barriers().size();
    String currentBarrierId = this.selectedBarrier() == null ? "" : this.selectedBarrier().id();
    this.snapshot = snapshot;
    // After New: if 3 barriers become 4, index 3 (the last) is selected; if the count did not
    // grow, the previous barrier is found again by id.
    if (this.selectNewestBarrierOnUpdate) {
      if (snapshot.barriers().size() > previousBarrierCount) {
        this.selectedBarrierIndex = Math.max(0, snapshot.barriers().size() - 1);
      } else {
        this.selectedBarrierIndex = resolveBarrierIndex(currentBarrierId);
      }
      this.selectNewestBarrierOnUpdate = false;
    } else {
      this.selectedBarrierIndex = resolveBarrierIndex(currentBarrierId);
    }
    this.selectedLocalPresetIndex = resolveLocalPresetIndex(this.selectedLocalPresetId);
    // Exception positions may have shifted, so the exception selection and scroll are reset
    // instead of pointing at a different entry.
    this.selectedExceptionIndex = -1;
    this.exceptionScrollOffset = 0;
    // The new state can change which tabs exist, for example Position turning into Access once the
    // barrier is initialized, so the active tab is revalidated before the layout is clamped.
    this.ensureValidActiveTab();
    this.clampScrollOffsets();
    this.ensureBarrierVisible(this.selectedBarrierIndex);
    BarrierControlEntrySnapshot selectedBarrier = this.selectedBarrier();
    String nextBarrierId = selectedBarrier == null ? "" : selectedBarrier.id();
    // selectedBarrierId still holds the previous id here; it is updated only at the end, after all
    // box refreshes have been decided.
    boolean selectionChanged = !nextBarrierId.equals(this.selectedBarrierId);
    // The name box is refreshed when the selection moved or the user is not typing in it, so an
    // in-progress rename on the same barrier survives.
    if (this.nameBox != null && (selectionChanged || !this.nameBox.m_93696_())) {
      this.syncNameBoxFromSelection();
    }
    // The preset name box is refilled only for a new selection and never while focused, so a typed
    // preset name stays across ordinary updates.
    if (this.presetBox != null && !this.presetBox.m_93696_() && selectionChanged) {
      this.syncPresetBoxFromSelection();
    }
    // Teleport boxes are refilled on selection change, or once after a teleport was sent, but
    // never while any of them has focus.
    if (!this.isAnyTeleportBoxFocused()
      && (selectionChanged || this.refreshTeleportBoxesOnUpdate)) {
      this.syncTeleportBoxesFromSelection();
      this.refreshTeleportBoxesOnUpdate = false;
    }
    this.selectedBarrierId = nextBarrierId;
    BarrierControlClientState.rememberSelectedBarrier(this.selectedBarrierId);
    this.updateWidgetVisibility();
  }

  /**
   * Recomputes the layout, then recreates the five edit boxes at the rects it yields; existing
   * text is not carried over and is refilled from the current selection at the end.
   */
  @Override
  protected void m_7856_()
  {
    super.m_7856_();
    rebuildLayout();
    Rect nameRect = getNameBoxRect();
    this.nameBox = new EditBox(this.f_96547_, nameRect.x, nameRect.y, nameRect.width, nameRect.height,
      Component.m_237113_("Barrier Name"));
    // Names are limited to 32 characters; syncPresetBoxFromSelection truncates to the same limit.
    this.nameBox.m_94199_(32);
    m_142416_(this.nameBox);
    // Presets are reloaded here so that the header reflects the store each time the widgets are
    // rebuilt.
    reloadLocalPresets(this.selectedLocalPresetId);
    Rect presetRect = getLocalPresetNameBoxRect();
    this.presetBox = new EditBox(this.f_96547_, presetRect.x, presetRect.y, presetRect.width, presetRect.height,
      Component.m_237113_("Preset Name"));
    this.presetBox.m_94199_(32);
    m_142416_(this.presetBox);
    Rect teleportXRect = getTeleportXBoxRect();
    this.teleportXBox = new EditBox(this.f_96547_, teleportXRect.x, teleportXRect.y, teleportXRect.width,
      teleportXRect.height, Component.m_237113_("Teleport X"));
    this.teleportXBox.m_94199_(16);
    m_142416_(this.teleportXBox);
    Rect teleportYRect = getTeleportYBoxRect();
    this.teleportYBox = new EditBox(this.f_96547_, teleportYRect.x, teleportYRect.y, teleportYRect.width,
      teleportYRect.height, Component.m_237113_("Teleport Y"));
    this.teleportYBox.m_94199_(16);
    m_142416_(this.teleportYBox);
    Rect teleportZRect = getTeleportZBoxRect();
    this.teleportZBox = new EditBox(this.f_96547_, teleportZRect.x, teleportZRect.y, teleportZRect.width,
      teleportZRect.height, Component.m_237113_("Teleport Z"));
    this.teleportZBox.m_94199_(16);
    m_142416_(this.teleportZBox);
    syncNameBoxFromSelection();
    syncPresetBoxFromSelection();
    syncTeleportBoxesFromSelection();
    // Visibility has to be set after creation, otherwise hidden boxes would still take clicks and
    // keys.
    updateWidgetVisibility();
  }

  /**
   * A wheel event scrolls the barrier list by one row per event, or the exception list on the
   * Access tab, whichever is under the cursor and can actually scroll.
   */
  @Override
  public boolean m_6050_(double mouseX, double mouseY, double delta)
  {
    if (delta == 0.0D) {
      return false;
    }
    // Positive delta gives direction -1, moving the view toward the top; for example delta 1.0
    // with offset 3 becomes offset 2, clamped to the maximum offset.
    int direction = (int) Math.signum(-delta);
    if (getBarrierListRect().contains(mouseX, mouseY) && getMaxBarrierScroll() > 0) {
      this.barrierScrollOffset = Mth.m_14045_(this.barrierScrollOffset + direction, 0, getMaxBarrierScroll());
      return true;
    }
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (this.activeTab == PanelTab.ACCESS
      && barrier != null
      && getExceptionListViewportRect().contains(mouseX, mouseY)
      && getMaxExceptionScroll(barrier) > 0) {
      this.exceptionScrollOffset = Mth.m_14045_(this.exceptionScrollOffset + direction, 0, getMaxExceptionScroll(barrier));
      return true;
    }
    return super.m_6050_(mouseX, mouseY, delta);
  }

  /**
   * Expires stale confirmation and pending states by wall-clock time, then forwards m_94120_ to
   * each edit box that exists.
   */
  @Override
  public void m_86600_()
  {
    super.m_86600_();
    if (this.confirmationAction != null && System.currentTimeMillis() >= this.confirmationExpiresAt) {
      clearConfirmation();
    }
    if (this.pendingAction != null && System.currentTimeMillis() >= this.pendingExpiresAt) {
      clearPendingAction();
    }
    if (this.nameBox != null) {
      this.nameBox.m_94120_();
    }
    if (this.presetBox != null) {
      this.presetBox.m_94120_();
    }
    if (this.teleportXBox != null) {
      this.teleportXBox.m_94120_();
    }
    if (this.teleportYBox != null) {
      this.teleportYBox.m_94120_();
    }
    if (this.teleportZBox != null) {
      this.teleportZBox.m_94120_();
    }
  }

  @Override
  public boolean m_7043_()
  {
    return false;
  }

  /**
   * Commits dirty build sessions for every barrier before the superclass runs, so preview edits
   * are not lost when the screen goes away.
   */
  @Override
  public void m_7861_()
  {
    BarrierControlClientState.commitAllDirtyBuildSessions();
    super.m_7861_();
  }

  /**
   * Key code 256 closes the panel after pushing any rename and committing build sessions; other
   * keys go to the visible boxes in a fixed order, then to the superclass.
   */
  @Override
  public boolean m_7933_(int keyCode, int scanCode, int modifiers)
  {
    if (keyCode == 256) {
      clearConfirmation();
      syncNameToServer();
      BarrierControlClientState.commitAllDirtyBuildSessions();
      m_7379_();
      return true;
    }
    // Only visible boxes get keys; with key code 257 or 335 the name box sends its rename and
    // drops focus.
    if (this.nameBox.f_93624_ && this.nameBox.m_7933_(keyCode, scanCode, modifiers)) {
      if (keyCode == 257 || keyCode == 335) {
        syncNameToServer();
        this.nameBox.m_93692_(false);
      }
      return true;
    }
    // The same keys in the preset box save a preset under the typed name.
    if (this.presetBox.f_93624_ && this.presetBox.m_7933_(keyCode, scanCode, modifiers)) {
      if (keyCode == 257 || keyCode == 335) {
        saveLocalPreset();
        this.presetBox.m_93692_(false);
      }
      return true;
    }
    if (handleTeleportBoxKeyPressed(keyCode, scanCode, modifiers)) {
      return true;
    }
    return super.m_7933_(keyCode, scanCode, modifiers);
  }

  /**
   * Typed characters go to the first visible box that accepts them, in the same order as the key
   * handler.
   */
  @Override
  public boolean m_5534_(char codePoint, int modifiers)
  {
    if (this.nameBox.f_93624_ && this.nameBox.m_5534_(codePoint, modifiers)) {
      return true;
    }
    if (this.presetBox.f_93624_ && this.presetBox.m_5534_(codePoint, modifiers)) {
      return true;
    }
    if (this.teleportXBox.f_93624_ && this.teleportXBox.m_5534_(codePoint, modifiers)) {
      return true;
    }
    if (this.teleportYBox.f_93624_ && this.teleportYBox.m_5534_(codePoint, modifiers)) {
      return true;
    }
    if (this.teleportZBox.f_93624_ && this.teleportZBox.m_5534_(codePoint, modifiers)) {
      return true;
    }
    return super.m_5534_(codePoint, modifiers);
  }

  /**
   * Left clicks move focus between the edit boxes, then hit-test header buttons, sidebar rows,
   * tabs and finally the controls of the active tab; other buttons go straight to the superclass.
   */
  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button)
  {
    if (button != 0) {
      return super.m_6375_(mouseX, mouseY, button);
    }
    // Focus is sampled before any box handles the click, so the code can tell that the name box
    // was just left and push its value.
    boolean nameWasFocused = this.nameBox != null && this.nameBox.m_93696_();
    boolean presetWasFocused = this.presetBox != null && this.presetBox.m_93696_();
    boolean teleportXWasFocused = this.teleportXBox != null && this.teleportXBox.m_93696_();
    boolean teleportYWasFocused = this.teleportYBox != null && this.teleportYBox.m_93696_();
    boolean teleportZWasFocused = this.teleportZBox != null && this.teleportZBox.m_93696_();
    // Clicking inside the name box focuses it and takes focus away from every other box.
    if (this.nameBox.f_93624_ && this.nameBox.m_6375_(mouseX, mouseY, button)) {
      m_7522_(this.nameBox);
      this.presetBox.m_93692_(false);
      clearTeleportBoxFocus();
      return true;
    }
    // Clicking anywhere else commits a pending rename, because leaving the box is the only other
    // trigger besides the Enter keys.
    if (nameWasFocused) {
      syncNameToServer();
    }
    if (this.nameBox != null) {
      this.nameBox.m_93692_(false);
    }
    if (this.presetBox.f_93624_ && this.presetBox.m_6375_(mouseX, mouseY, button)) {
      m_7522_(this.presetBox);
      this.nameBox.m_93692_(false);
      clearTeleportBoxFocus();
      return true;
    }
    if (this.teleportXBox.f_93624_ && this.teleportXBox.m_6375_(mouseX, mouseY, button)) {
      m_7522_(this.teleportXBox);
      this.nameBox.m_93692_(false);
      this.presetBox.m_93692_(false);
      if (this.teleportYBox != null) {
        this.teleportYBox.m_93692_(false);
      }
      if (this.teleportZBox != null) {
        this.teleportZBox.m_93692_(false);
      }
      return true;
    }
    if (this.teleportYBox.f_93624_ && this.teleportYBox.m_6375_(mouseX, mouseY, button)) {
      m_7522_(this.teleportYBox);
      this.nameBox.m_93692_(false);
      this.presetBox.m_93692_(false);
      if (this.teleportXBox != null) {
        this.teleportXBox.m_93692_(false);
      }
      if (this.teleportZBox != null) {
        this.teleportZBox.m_93692_(false);
      }
      return true;
    }
    if (this.teleportZBox.f_93624_ && this.teleportZBox.m_6375_(mouseX, mouseY, button)) {
      m_7522_(this.teleportZBox);
      this.nameBox.m_93692_(false);
      this.presetBox.m_93692_(false);
      if (this.teleportXBox != null) {
        this.teleportXBox.m_93692_(false);
      }
      if (this.teleportYBox != null) {
        this.teleportYBox.m_93692_(false);
      }
      return true;
    }
    // Beyond this point the click hit no edit box, so all boxes lose focus before buttons are
    // tested.
    if (presetWasFocused) {
      this.presetBox.m_93692_(false);
    }
    if (this.presetBox != null) {
      this.presetBox.m_93692_(false);
    }
    if (teleportXWasFocused && this.teleportXBox != null) {
      this.teleportXBox.m_93692_(false);
    }
    if (teleportYWasFocused && this.teleportYBox != null) {
      this.teleportYBox.m_93692_(false);
    }
    if (teleportZWasFocused && this.teleportZBox != null) {
      this.teleportZBox.m_93692_(false);
    }
    // Close pushes the rename and commits build sessions before closing, like key code 256.
    if (getCloseRect().contains(mouseX, mouseY)) {
      playButtonSound();
      syncNameToServer();
      BarrierControlClientState.commitAllDirtyBuildSessions();
      m_7379_();
      return true;
    }
    // Only requests a new barrier; selectNewestBarrierOnUpdate makes the reply select it.
    if (getNewBarrierRect().contains(mouseX, mouseY)) {
      playButtonSound();
      this.selectNewestBarrierOnUpdate = true;
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.NEW_BARRIER, "", "", 0.0D, -1);
      return true;
    }
    // Preset cycling runs even with no presets (it then resets the selection); only the click
    // sound depends on a preset existing.
    if (getPreviousPresetRect().contains(mouseX, mouseY)) {
      if (selectedLocalPreset() != null) {
        playButtonSound();
      }
      clearConfirmation();
      cycleLocalPreset(-1);
      return true;
    }
    if (getNextPresetRect().contains(mouseX, mouseY)) {
      if (selectedLocalPreset() != null) {
        playButtonSound();
      }
      clearConfirmation();
      cycleLocalPreset(1);
      return true;
    }
    // Returns true even when loading is not possible, so the click never falls through to the
    // controls below.
    if (getCreateFromPresetRect().contains(mouseX, mouseY)) {
      if (canUsePresetOnSelectedBarrier() && selectedLocalPreset() != null) {
        playButtonSound();
      }
      createBarrierFromSelectedPreset();
      return true;
    }
    if (getSaveLocalPresetRect().contains(mouseX, mouseY)) {
      if (selectedBarrier() != null) {
        playButtonSound();
      }
      saveLocalPreset();
      return true;
    }
    // Rows map to barriers through the scroll offset; rows past the end of the list are not
    // clickable.
    for (int visibleIndex = 0; visibleIndex < getVisibleBarrierRows(); visibleIndex++) {
      int index = this.barrierScrollOffset + visibleIndex;
      if (index >= this.snapshot.barriers().size()) {
        break;
      }
      if (getBarrierTabRect(visibleIndex).contains(mouseX, mouseY)) {
        playButtonSound();
        // Before switching, the old barrier's name edit is sent and its interior build is
        // committed, because both are tied to the previous selection.
        syncNameToServer();
        BarrierControlEntrySnapshot currentBarrier = selectedBarrier();
        if (currentBarrier != null) {
          BarrierControlClientState.commitBarrierInteriorIfNeeded(currentBarrier.id());
        }
        this.selectedBarrierIndex = index;
        clearConfirmation();
        this.selectedExceptionIndex = -1;
        this.exceptionScrollOffset = 0;
        syncNameBoxFromSelection();
        syncTeleportBoxesFromSelection();
        // The boxes were just refilled for the new barrier, so the next snapshot need not
        // overwrite them again.
        this.refreshTeleportBoxesOnUpdate = false;
        updateWidgetVisibility();
        return true;
      }
    }
    for (PanelTab tab : getVisibleTabs()) {
      if (getTopTabRect(tab).contains(mouseX, mouseY)) {
        playButtonSound();
        this.activeTab = tab;
        clearConfirmation();
        updateWidgetVisibility();
        return true;
      }
    }
    BarrierControlEntrySnapshot selected = selectedBarrier();
    if (selected == null) {
      return super.m_6375_(mouseX, mouseY, button);
    }
    // With a barrier selected, the click goes to the active tab; the General tab swallows
    // unhandled clicks by returning false without calling the superclass.
    switch (this.activeTab) {
      case GENERAL:
        if (handleGeneralActionClick(selected, mouseX, mouseY)) {
          return true;
        }
        return false;
      case SHAPE:
      case POSITION:
        // A slider click starts the drag and immediately applies the value under the cursor, so a
        // single click without moving also sets the value.
        if (tryStartDrag(mouseX, mouseY)) {
          updateDraggedSlider(mouseX);
          return true;
        }
        break;
      case ACCESS:
        return handleAccessActionClick(selected, mouseX, mouseY);
      default:
        break;
    }
    return super.m_6375_(mouseX, mouseY, button);
  }

  /**
   * While a slider drag is active, every drag event updates that slider from the cursor x
   * position.
   */
  @Override
  public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY)
  {
    if (button == 0 && this.dragField != DragField.NONE) {
      updateDraggedSlider(mouseX);
      return true;
    }
    return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
  }

  /**
   * Ending a drag sends the diameter only once, using the rounded draft; the other sliders were
   * already sent on each drag event.
   */
  @Override
  public boolean m_6348_(double mouseX, double mouseY, int button)
  {
    if (button == 0 && this.dragField != DragField.NONE) {
      // Only if diameterSlider.stop() returns true is the draft sent; the draft is cleared only on
      // that path.
      if (this.dragField == DragField.DIAMETER && this.diameterSlider.stop()) {
        BarrierControlEntrySnapshot barrier = selectedBarrier();
        if (barrier != null && this.diameterDraft != null) {
          AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADJUST_DIAMETER, barrier.id(), "", this.diameterDraft, -1);
        }
        this.diameterDraft = null;
      }
      this.dragField = DragField.NONE;
      return true;
    }
    return super.m_6348_(mouseX, mouseY, button);
  }

  /**
   * Draw order matters: the panel background first, then the sidebar, tabs and tab content; the
   * superclass then draws the edit boxes on top, and tooltips come last so nothing covers them.
   */
  @Override
  public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
  {
    m_280273_(guiGraphics);
    drawPanel(guiGraphics);
    drawBarrierSidebar(guiGraphics);
    drawTopTabs(guiGraphics);
    drawActiveTab(guiGraphics);
    super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    renderTooltip(guiGraphics, mouseX, mouseY);
  }

  /**
   * Draws a gradient halo 10px beyond the panel, a two-layer fill, the frame, title, Back and New
   * buttons and the preset header.
   */
  private void drawPanel(GuiGraphics guiGraphics)
  {
    guiGraphics.m_280024_(this.left - 10, this.top - 10, this.left + this.panelWidth + 10, this.top + this.panelHeight + 10,
      -1979249902, -804515816);
    guiGraphics.m_280509_(this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight, -267118560);
    guiGraphics.m_280509_(this.left + 1, this.top + 1, this.left + this.panelWidth - 1, this.top + this.panelHeight - 1, -334029529);
    drawFrame(guiGraphics, this.left, this.top, this.panelWidth, this.panelHeight, BLUE_FRAME, -13814720);
    guiGraphics.m_280614_(this.f_96547_, this.f_96539_, this.left + 12, this.top + 10, 15655888, false);
    drawButton(guiGraphics, getCloseRect(), BLUE_BORDER, -13814720, BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("screen.jujutsucraft_aurelionite.back"), getCloseRect().centerX(),
      getCloseRect().y + 4, BLUE_TEXT);
    drawButton(guiGraphics, getNewBarrierRect(), BLUE_BORDER, -13814720, BLUE_FILL);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("New"), getNewBarrierRect().centerX(), getNewBarrierRect().y + 4, BLUE_TEXT);
    drawPresetHeader(guiGraphics);
  }

  /**
   * Draws up to getVisibleBarrierRows() rows starting at the scroll offset; the selected row uses
   * the highlight fill, and the others are tinted by whether the barrier is active.
   */
  private void drawBarrierSidebar(GuiGraphics guiGraphics)
  {
    int x = this.left + 10;
    int y = this.top + 34;
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Current Barriers"), x, y, 13227232, false);
    int visibleRows = getVisibleBarrierRows();
    for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
      int index = this.barrierScrollOffset + visibleIndex;
      if (index >= this.snapshot.barriers().size()) {
        break;
      }
      BarrierControlEntrySnapshot barrier = this.snapshot.barriers().get(index);
      Rect rect = getBarrierTabRect(visibleIndex);
      boolean selected = index == this.selectedBarrierIndex;
      int border = selected ? BLUE_BORDER : BLUE_BORDER_MUTED;
      int fill = selected ? BLUE_FILL : barrier.active() ? 2048537382 : 1712724770;
      guiGraphics.m_280509_(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, fill);
      drawFrame(guiGraphics, rect.x, rect.y, rect.width, rect.height, border, -13814720);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(trimToWidth(barrier.name(), rect.width - 14)), rect.x + 8, rect.y + 5,
        15787731, false);
      // Status precedence is Collapsing, then Active, then Anchored (initialized), then Pending
      // Init; drawGeneralTab uses the same chain.
      String status = barrier.collapsing() ? "Collapsing" : barrier.active() ? "Active" : barrier.initialized() ? "Anchored" : "Pending Init";
      int statusColor = barrier.collapsing() ? -2571656 : barrier.active() ? 9427121 : BLUE_STATUS;
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(status), rect.x + 8, rect.y + 14, statusColor, false);
    }
  }

  /**
   * Button enabled looks mirror the click handlers: arrows need a preset, Load needs a preset and
   * an uninitialized barrier, Save needs any selected barrier.
   */
  private void drawPresetHeader(GuiGraphics guiGraphics)
  {
    BarrierControlPresetData preset = selectedLocalPreset();
    boolean hasPreset = preset != null;
    boolean canLoad = canUsePresetOnSelectedBarrier() && hasPreset;
    boolean canSave = selectedBarrier() != null;
    drawButton(guiGraphics, getPreviousPresetRect(),
      hasPreset ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720, hasPreset ? BLUE_FILL_DARK : 1714436678);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("<"), getPreviousPresetRect().centerX(), getPreviousPresetRect().y + 4,
      hasPreset ? BLUE_TEXT : BLUE_TEXT_SOFT);
    Rect displayRect = getPresetDisplayRect();
    guiGraphics.m_280509_(displayRect.x, displayRect.y, displayRect.x + displayRect.width, displayRect.y + displayRect.height, 1712724770);
    drawFrame(guiGraphics, displayRect.x, displayRect.y, displayRect.width, displayRect.height,
      hasPreset ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(trimToWidth(hasPreset ? preset.name() : "No Preset", displayRect.width - 8)),
      displayRect.centerX(), displayRect.y + 4, hasPreset ? BLUE_TEXT : BLUE_TEXT_SOFT);
    drawButton(guiGraphics, getNextPresetRect(),
      hasPreset ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720, hasPreset ? BLUE_FILL_DARK : 1714436678);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(">"), getNextPresetRect().centerX(), getNextPresetRect().y + 4,
      hasPreset ? BLUE_TEXT : BLUE_TEXT_SOFT);
    drawButton(guiGraphics, getCreateFromPresetRect(),
      canLoad ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720, canLoad ? BLUE_FILL : 1714436678);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Load"), getCreateFromPresetRect().centerX(), getCreateFromPresetRect().y + 4,
      canLoad ? BLUE_TEXT : BLUE_TEXT_SOFT);
    drawButton(guiGraphics, getSaveLocalPresetRect(),
      canSave ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720, canSave ? BLUE_FILL : 1714436678);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Save"), getSaveLocalPresetRect().centerX(), getSaveLocalPresetRect().y + 4,
      canSave ? BLUE_TEXT : BLUE_TEXT_SOFT);
  }

  /**
   * The tab list depends on the selected barrier, so it is recomputed on each frame instead of
   * being cached.
   */
  private void drawTopTabs(GuiGraphics guiGraphics)
  {
    for (PanelTab tab : getVisibleTabs()) {
      Rect rect = getTopTabRect(tab);
      boolean selected = tab == this.activeTab;
      guiGraphics.m_280509_(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, selected ? BLUE_FILL : 1712724770);
      drawFrame(guiGraphics, rect.x, rect.y, rect.width, rect.height, selected ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720);
      guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(tab.label), rect.centerX(), rect.y + 5, selected ? BLUE_TEXT : BLUE_TEXT_SOFT);
    }
  }

  /**
   * Without barriers only a hint is drawn, so the per-tab code can assume a non-null barrier.
   */
  private void drawActiveTab(GuiGraphics guiGraphics)
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null) {
      int x = contentInnerLeft();
      int y = contentTop() + 28;
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("No barriers created."), x, y, 13227232, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Use New Barrier to add one."), x, y + 16, 9938873, false);
      return;
    }
    switch (this.activeTab) {
      case GENERAL -> drawGeneralTab(guiGraphics, barrier);
      case SHAPE -> drawShapeTab(guiGraphics, barrier);
      case POSITION -> drawPositionTab(guiGraphics, barrier);
      case ACCESS -> drawAccessTab(guiGraphics, barrier);
    }
  }

  /**
   * Lays the General tab out in two columns: name, position and teleport fields on the left,
   * hotkey, type, build and cost details on the right, with action buttons along the bottom.
   */
  private void drawGeneralTab(GuiGraphics guiGraphics, BarrierControlEntrySnapshot barrier)
  {
    int x = contentInnerLeft();
    int y = contentTop() + 22;
    int leftColumnWidth = getGeneralLeftColumnWidth();
    int rightX = getGeneralRightColumnX();
    Rect nameRect = getNameBoxRect();
    Rect teleportXRect = getTeleportXBoxRect();
    Rect teleportYRect = getTeleportYBoxRect();
    Rect teleportZRect = getTeleportZBoxRect();
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Barrier Name"), x, y, 13227232, false);
    String status = barrier.collapsing() ? "Collapsing" : barrier.active() ? "Active" : barrier.initialized() ? "Anchored" : "Pending Init";
    int statusColor = barrier.collapsing() ? -2571656 : barrier.active() ? 9427121 : BLUE_STATUS;
    // Info rows start 12px below the name box, so they move if getNameBoxRect changes.
    int infoY = nameRect.y + nameRect.height + 12;
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Status: " + status), x, infoY, statusColor, false);
    String unlockText = this.snapshot.unlocked() ? "Unlocked" : "Locked";
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(unlockText), contentInnerRight() - this.f_96547_.m_92895_(unlockText), infoY,
      this.snapshot.unlocked() ? 9427121 : 14192527, false);
    drawButton(guiGraphics, getHotkeyBindRect(),
      barrier.hotkeyAssigned() ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720,
      barrier.hotkeyAssigned() ? BLUE_FILL : BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_,
      Component.m_237113_(barrier.hotkeyAssigned() ? "Unbind Hotkey" : "Bind Hotkey"), getHotkeyBindRect().centerX(), getHotkeyBindRect().y + 4, BLUE_TEXT);
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Generic Hotkey: " + (barrier.hotkeyAssigned() ? "This Barrier" : "Default Barrier")),
      rightX, infoY + 16, 9938873, false);
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Type: " + barrierTypeLabel(barrier)), rightX, infoY + 32, 9938873, false);
    // The position label may wrap; its end y pushes the teleport heading down, but never above
    // 22px over the teleport boxes.
    int leftInfoEndY = drawWrappedText(guiGraphics, "Barrier Position: " + barrier.positionLabel(), x, infoY + 18, leftColumnWidth, 9938873);
    // Teleport labels appear only with Master unlocked and for non-shell-only barriers, which
    // matches part of the teleport box visibility rule.
    if (this.snapshot.masterUnlocked() && !barrier.shellOnly()) {
      int targetLabelY = Math.max(leftInfoEndY + 12, teleportXRect.y - 22);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(barrier.initialized() ? "Teleport Target (World)" : "Anchor Target (World)"),
        x, targetLabelY, 13227232, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("X"), teleportXRect.x, teleportXRect.y - 10, 9938873, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Y"), teleportYRect.x, teleportYRect.y - 10, 9938873, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Z"), teleportZRect.x, teleportZRect.y - 10, 9938873, false);
    }
    // Curtains show only charge and upkeep; other barriers list build, interior and nested-target
    // details in 16px steps, with extra rows when Master is unlocked.
    if (barrier.curtain()) {
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Curtain controls: Shape, HP and Access"), rightX, infoY + 48, 9938873, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Charge Time: " + GenericBarrierService.getBarrierHoldTicks() + "t"), rightX, infoY + 64, 9938873, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Upkeep: " + formatCost(getDisplayedBarrierUpkeep(barrier)) + " CE / " + GenericBarrierService.getBarrierDrainIntervalTicks() + "t"), rightX, infoY + 80, 9938873, false);
    } else {
      String buildModeStatus = BarrierControlClientState.isLocalBuildModeActive(barrier.id())
        ? (BarrierControlClientState.hasDirtyBuildSession(barrier.id()) ? "Preview Dirty" : "Preview Active")
        : BarrierControlClientState.hasLocalBuildSession(barrier.id()) ? "Preview Hidden" : "Off";
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Build Mode: " + buildModeStatus), rightX, infoY + 48, 9938873, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Interior Blocks: " + displayedInteriorBlocks(barrier).size()), rightX, infoY + 64, 9938873, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Effects Slots: " + barrier.effectSlotCount()), rightX, infoY + 80, 9938873, false);
      if (this.snapshot.masterUnlocked()) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Nested Domains: " + barrier.destabilizeDomainCount()), rightX, infoY + 96, 9938873, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Nested Barriers: " + barrier.destabilizeBarrierCount()), rightX, infoY + 112, 9938873, false);
      }
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Charge Time: " + GenericBarrierService.getBarrierHoldTicks() + "t"), rightX, infoY + 128, 9938873, false);
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Upkeep: " + formatCost(getDisplayedBarrierUpkeep(barrier)) + " CE / " + GenericBarrierService.getBarrierDrainIntervalTicks() + "t"), rightX, infoY + 144, 9938873, false);
      if (this.snapshot.masterUnlocked()) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Destabilize Cost: " + formatCost(barrier.destabilizeCost())), rightX, infoY + 160, 9938873, false);
      }
    }
    drawGeneralActionButtons(guiGraphics, barrier);
  }

  /**
   * Draws the four Shape sliders: diameter and height lock once the barrier is initialized, or
   * when shape adjustment is not allowed; HP total and inside share lock while the barrier is
   * active.
   */
  private void drawShapeTab(GuiGraphics guiGraphics, BarrierControlEntrySnapshot barrier)
  {
    int x = contentInnerLeft();
    int y = contentTop() + 22;
    boolean canAdjustShape = canAdjustBarrierShape(barrier);
    boolean shapeLocked = barrier.initialized() || !canAdjustShape;
    boolean hardnessLocked = barrier.active();
    String diameterLabel = !canAdjustShape ? "Diameter (Advanced Barrier Required)"
      : barrier.initialized() ? "Diameter (Locked)" : "Diameter";
    String heightLabel = !canAdjustShape ? "Height (Advanced Barrier Required)"
      : barrier.initialized() ? "Height (Locked)" : "Height";
    // While the diameter is being dragged, the local draft is shown instead of the snapshot value,
    // so the knob follows the mouse before anything is sent.
    double displayedDiameter = this.diameterDraft == null ? barrier.diameter() : this.diameterDraft;
    drawLabeledSlider(guiGraphics, x, y, diameterLabel, Integer.toString((int) Math.round(displayedDiameter)), getDiameterSliderRect(),
      displayedDiameter, 12.0D, getDisplayedMaxDiameter(barrier), !shapeLocked);
    drawLabeledSlider(guiGraphics, x, y + 34, heightLabel, formatDouble(barrier.heightScale()), getHeightSliderRect(),
      barrier.heightScale(), 0.6D, 2.4D, !shapeLocked);
    // The label shows the computed total block HP, while the knob is positioned by hardnessTotal
    // on a 0.5 to 8.0 scale.
    drawLabeledSlider(guiGraphics, x, y + 70, hardnessLocked ? "Barrier HP Total (Inactive Only)" : "Barrier HP Total",
      formatHp(barrier.totalBlockHp()), getHardnessTotalSliderRect(), barrier.hardnessTotal(), 0.5D, 8.0D, !hardnessLocked);
    drawLabeledSlider(guiGraphics, x, y + 104, hardnessLocked ? "Inside Share (Inactive Only)" : "Inside Share",
      String.format(Locale.ROOT, "%.0f%%", barrier.hardnessInsideShare() * 100.0D), getHardnessShareSliderRect(),
      barrier.hardnessInsideShare(), 0.0D, 1.0D, !hardnessLocked);
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Inside Barrier HP: " + formatHp(barrier.insideBlockHp())), x, y + 134, 9938873, false);
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Outside Barrier HP: " + formatHp(barrier.outsideBlockHp())), x, y + 150, 9938873, false);
  }

  /**
   * Offset sliders span -64 to 64; the hint text changes with initialization, because the offsets
   * move the teleport target after anchoring and the first anchor before it.
   */
  private void drawPositionTab(GuiGraphics guiGraphics, BarrierControlEntrySnapshot barrier)
  {
    int x = contentInnerLeft();
    int y = contentTop() + 22;
    String positionHint = barrier.initialized()
      ? "X, Y and Z offsets define the teleport target relative to the anchored center."
      : "X, Y and Z offsets define the first anchor point relative to your current barrier center.";
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(positionHint), x, y, 9938873, false);
    drawLabeledSlider(guiGraphics, x, y + 28, "X", Integer.toString(barrier.offsetX()), getOffsetXSliderRect(), barrier.offsetX(), -64.0D, 64.0D);
    drawLabeledSlider(guiGraphics, x, y + 62, "Y", Integer.toString(barrier.offsetY()), getOffsetYSliderRect(), barrier.offsetY(), -64.0D, 64.0D);
    drawLabeledSlider(guiGraphics, x, y + 96, "Z", Integer.toString(barrier.offsetZ()), getOffsetZSliderRect(), barrier.offsetZ(), -64.0D, 64.0D);
    drawWrappedText(guiGraphics, "Current Center: " + barrier.positionLabel(), x, y + 130, contentInnerWidth(), 9938873);
    drawWrappedText(guiGraphics, (barrier.initialized() ? "Teleport Target: " : "Init Target: ") + barrier.targetPositionLabel(), x,
      y + 146, contentInnerWidth(), 9938873);
  }

  /**
   * Draws the pass-through toggles, a summary of how the two flags combine, the visible window of
   * exceptions and the action column.
   */
  private void drawAccessTab(GuiGraphics guiGraphics, BarrierControlEntrySnapshot barrier)
  {
    int x = contentInnerLeft();
    int y = contentTop() + 22;
    drawButton(guiGraphics, getTogglePassthroughRect(), BLUE_BORDER, -13814720, BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(barrier.defaultPassthrough() ? "Default Pass" : "Default Solid"),
      getTogglePassthroughRect().centerX(), getTogglePassthroughRect().y + 4, BLUE_TEXT);
    drawButton(guiGraphics, getToggleExceptionModeRect(), BLUE_BORDER, -13814720, BLUE_FILL);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(barrier.exceptionBlacklist() ? "Block Listed" : "Allow Listed"),
      getToggleExceptionModeRect().centerX(), getToggleExceptionModeRect().y + 4, BLUE_TEXT);
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Pass-through only affects the outer shell."), x, y + 28, 9938873, false);
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(buildAccessModeSummary(barrier)), x, y + 40, 9938873, false);
    // Rows drawn are the entries left after the scroll offset, capped by the viewport; for example
    // 7 entries at offset 3 with room for 11 gives 4 rows.
    int visibleRows = Math.min(Math.max(barrier.exceptions().size() - this.exceptionScrollOffset, 0), getMaxVisibleExceptionRows());
    if (visibleRows == 0) {
      guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("No access overrides."), x, y + 66, BLUE_TEXT_SOFT, false);
    } else {
      for (int index = 0; index < visibleRows; index++) {
        Rect rect = getExceptionRowRect(index);
        int entryIndex = this.exceptionScrollOffset + index;
        boolean selected = entryIndex == this.selectedExceptionIndex;
        drawButton(guiGraphics, rect, selected ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720, selected ? BLUE_FILL : BLUE_FILL_DARK);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(
          trimToWidth(barrier.exceptions().get(entryIndex), rect.width - 12)), rect.x + 6, rect.y + 4, selected ? BLUE_TEXT : BLUE_TEXT_SOFT, false);
      }
    }
    drawButton(guiGraphics, getAddSelfRect(), BLUE_BORDER, -13814720, BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Add Self"), getAddSelfRect().centerX(), getAddSelfRect().y + 4, BLUE_TEXT);
    drawButton(guiGraphics, getAddTargetRect(), BLUE_BORDER, -13814720, BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Add Target"), getAddTargetRect().centerX(), getAddTargetRect().y + 4, BLUE_TEXT);
    drawButton(guiGraphics, getAddPlayersRect(), BLUE_BORDER, -13814720, BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Players"), getAddPlayersRect().centerX(), getAddPlayersRect().y + 4, BLUE_TEXT);
    drawButton(guiGraphics, getAddMobsRect(), BLUE_BORDER, -13814720, BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Mobs"), getAddMobsRect().centerX(), getAddMobsRect().y + 4, BLUE_TEXT);
    drawButton(guiGraphics, getAddEntitiesRect(), BLUE_BORDER, -13814720, BLUE_FILL_DARK);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Entities"), getAddEntitiesRect().centerX(), getAddEntitiesRect().y + 4, BLUE_TEXT);
    // Remove looks enabled only for an in-range selection and while no removal is pending.
    boolean canRemove = this.selectedExceptionIndex >= 0 && this.selectedExceptionIndex < barrier.exceptionEntries().size();
    boolean removePending = isPending(ConfirmableAction.REMOVE_EXCEPTION);
    drawButton(guiGraphics, getRemoveExceptionRect(), canRemove && !removePending ? -3116173 : BLUE_BORDER_MUTED, -13814720,
      canRemove && !removePending ? -2010505184 : 1712724770);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(actionLabel(ConfirmableAction.REMOVE_EXCEPTION, "Remove", removePending)),
      getRemoveExceptionRect().centerX(), getRemoveExceptionRect().y + 4, canRemove && !removePending ? -598563 : BLUE_TEXT_SOFT);
  }

  /**
   * Draws the bottom action buttons; the first button means different things before and after
   * initialization.
   */
  private void drawGeneralActionButtons(GuiGraphics guiGraphics, BarrierControlEntrySnapshot barrier)
  {
    boolean curtain = barrier.curtain();
    // Interior building is offered only for an initialized, inactive, non-shell-only, non-curtain
    // barrier.
    boolean canBuild = barrier.initialized() && !barrier.active() && !barrier.shellOnly() && !curtain;
    boolean buildModeActive = BarrierControlClientState.isLocalBuildModeActive(barrier.id());
    boolean canClearInterior = canBuild && !displayedInteriorBlocks(barrier).isEmpty();
    if (!barrier.initialized()) {
      boolean canToggleBarrierType = canCycleBarrierType();
      int borderColor = canToggleBarrierType ? BLUE_BORDER : BLUE_BORDER_MUTED;
      int fillColor = curtain ? BLUE_FILL_DARK : barrier.shellOnly() ? BLUE_FILL : BLUE_FILL_DARK;
      drawButton(guiGraphics, getBuildModeRect(), borderColor, -13814720, fillColor);
      guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(barrierTypeLabel(barrier)), getBuildModeRect().centerX(), getBuildModeRect().y + 4,
        canToggleBarrierType ? BLUE_TEXT : BLUE_TEXT_SOFT);
    } else {
      drawButton(guiGraphics, getBuildModeRect(), canBuild ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720,
        canBuild ? BLUE_FILL_DARK : 1712724770);
      boolean buildDirty = BarrierControlClientState.hasDirtyBuildSession(barrier.id());
      boolean hasBuildSession = BarrierControlClientState.hasLocalBuildSession(barrier.id());
      // Label precedence: curtains always read Curtain; an active preview offers hide (with apply
      // when dirty); otherwise show or build; otherwise a reason label.
      String buildLabel = curtain ? "Curtain"
        : buildModeActive ? (buildDirty ? "Apply + Hide" : "Hide Preview")
        : canBuild ? (hasBuildSession ? "Show Preview" : "Build Mode")
        : barrier.shellOnly() ? "Empty Only" : "Inactive Only";
      guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(buildLabel), getBuildModeRect().centerX(), getBuildModeRect().y + 4,
        canBuild ? BLUE_TEXT : BLUE_TEXT_SOFT);
    }
    drawButton(guiGraphics, getClearInteriorRect(), canClearInterior ? BLUE_BORDER : BLUE_BORDER_MUTED, -13814720,
      canClearInterior ? BLUE_FILL_DARK : 1712724770);
    // Clear Interior never passes pending=true, so it only switches between its default label and
    // Confirm.
    guiGraphics.m_280653_(this.f_96547_,
      Component.m_237113_(actionLabel(ConfirmableAction.CLEAR_LOCAL_INTERIOR, curtain ? "No Interior" : "Clear Interior", false)),
      getClearInteriorRect().centerX(), getClearInteriorRect().y + 4, canClearInterior ? BLUE_TEXT : BLUE_TEXT_SOFT);
    boolean collapsePending = isPending(ConfirmableAction.COLLAPSE);
    drawButton(guiGraphics, getCreateCollapseRect(), collapsePending ? BLUE_BORDER_MUTED : -7350095, -13814720,
      collapsePending ? 1712724770 : -2011158992);
    // This one button creates or collapses: Initialize or Construct while inactive, Collapse while
    // active.
    String createLabel = barrier.collapsing() ? "Collapsing"
      : barrier.active() ? "Collapse" : barrier.initialized() ? "Construct" : "Initialize";
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(actionLabel(ConfirmableAction.COLLAPSE, createLabel, collapsePending)),
      getCreateCollapseRect().centerX(), getCreateCollapseRect().y + 4, collapsePending ? BLUE_TEXT_SOFT : -1050639);
    // Destabilize and Teleport are drawn only with Master unlocked and not for curtains;
    // handleGeneralActionClick applies the same gate.
    if (this.snapshot.masterUnlocked() && !curtain) {
      boolean canDestabilize = canDestabilize(barrier);
      drawButton(guiGraphics, getDestabilizeRect(), canDestabilize ? -6522026 : -10398132, -13814720,
        canDestabilize ? 1712721675 : 1714498086);
      guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Destabilize"), getDestabilizeRect().centerX(), getDestabilizeRect().y + 4,
        canDestabilize ? -989740 : -4082265);
      drawButton(guiGraphics, getTeleportRect(), -5204506, -13814720, -2010895814);
      guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(barrier.initialized() ? "Teleport" : "Set Anchor"), getTeleportRect().centerX(),
        getTeleportRect().y + 4, -790785);
    }
    boolean deletePending = isPending(ConfirmableAction.DELETE_BARRIER);
    drawButton(guiGraphics, getDeleteRect(), deletePending ? BLUE_BORDER_MUTED : -3116173, -13814720,
      deletePending ? 1712724770 : -2010505184);
    guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(actionLabel(ConfirmableAction.DELETE_BARRIER, "Delete", deletePending)),
      getDeleteRect().centerX(), getDeleteRect().y + 4, deletePending ? BLUE_TEXT_SOFT : -598563);
  }

  /**
   * Every hit on a General button returns true, even when the action is refused, so a click on a
   * disabled button is consumed; false only means no button was hit.
   */
  private boolean handleGeneralActionClick(BarrierControlEntrySnapshot barrier, double mouseX, double mouseY)
  {
    if (getHotkeyBindRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.TOGGLE_HOTKEY_BIND, barrier.id(), "", 0.0D, -1);
      return true;
    }
    if (getBuildModeRect().contains(mouseX, mouseY)) {
      // Before initialization this button switches the barrier type. After that it toggles local
      // build mode, but only for inactive barriers that are neither shell-only nor curtains.
      if (!barrier.initialized()) {
        if (canCycleBarrierType()) {
          playButtonSound();
          AurolithNetwork.sendBarrierControlAction(BarrierControlAction.TOGGLE_SHELL_ONLY, barrier.id(), "", 0.0D, -1);
        }
        return true;
      }
      if (!barrier.active() && !barrier.shellOnly() && !barrier.curtain()) {
        playButtonSound();
        BarrierControlClientState.toggleLocalBuildMode(barrier);
      }
      return true;
    }
    if (getClearInteriorRect().contains(mouseX, mouseY)) {
      // Clearing needs an initialized, inactive barrier with interior blocks, and two clicks
      // within the confirmation window.
      if (barrier.initialized() && !barrier.active() && !displayedInteriorBlocks(barrier).isEmpty()
        && confirmAction(ConfirmableAction.CLEAR_LOCAL_INTERIOR, barrier.id(), -1)) {
        playButtonSound();
        BarrierControlClientState.clearLocalInterior(barrier);
      }
      return true;
    }
    if (getCreateCollapseRect().contains(mouseX, mouseY)) {
      // While collapsing, clicks are ignored. An active barrier needs confirmation to collapse; an
      // inactive one is created on the first click, after its interior build is committed.
      if (barrier.collapsing()) {
        return true;
      }
      if (barrier.active() && !confirmAction(ConfirmableAction.COLLAPSE, barrier.id(), -1)) {
        return true;
      }
      playButtonSound();
      if (!barrier.active()) {
        BarrierControlClientState.commitBarrierInteriorIfNeeded(barrier.id());
      }
      AurolithNetwork.sendBarrierControlAction(barrier.active() ? BarrierControlAction.COLLAPSE : BarrierControlAction.CREATE,
        barrier.id(), "", 0.0D, -1);
      // Only the collapse path enters the pending state; create has no Sending... phase.
      if (barrier.active()) {
        beginPendingAction(ConfirmableAction.COLLAPSE);
      }
      return true;
    }
    // The destabilize click re-checks the same conditions as the button colour, including the
    // local curse energy estimate.
    if (getDestabilizeRect().contains(mouseX, mouseY)) {
      if (this.snapshot.masterUnlocked() && !barrier.curtain() && canDestabilize(barrier)) {
        playButtonSound();
        AurolithNetwork.sendBarrierControlAction(BarrierControlAction.DESTABILIZE, barrier.id(), "", 0.0D, -1);
      }
      return true;
    }
    if (getTeleportRect().contains(mouseX, mouseY)) {
      if (this.snapshot.masterUnlocked() && !barrier.curtain()) {
        playButtonSound();
        sendTeleportTarget(barrier);
      }
      return true;
    }
    // Delete always needs confirmation, then locks the button for the pending window.
    if (getDeleteRect().contains(mouseX, mouseY)) {
      if (confirmAction(ConfirmableAction.DELETE_BARRIER, barrier.id(), -1)) {
        playButtonSound();
        AurolithNetwork.sendBarrierControlAction(BarrierControlAction.DELETE_BARRIER, barrier.id(), "", 0.0D, -1);
        beginPendingAction(ConfirmableAction.DELETE_BARRIER);
      }
      return true;
    }
    return false;
  }

  /**
   * Handles Access tab clicks in the order toggles, list rows, add buttons, remove; like the
   * General handler, any button hit returns true.
   */
  private boolean handleAccessActionClick(BarrierControlEntrySnapshot barrier, double mouseX, double mouseY)
  {
    if (getTogglePassthroughRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.TOGGLE_DEFAULT_PASSTHROUGH, barrier.id(), "", 0.0D, -1);
      return true;
    }
    if (getToggleExceptionModeRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.TOGGLE_EXCEPTION_MODE, barrier.id(), "", 0.0D, -1);
      return true;
    }
    // Row hit-testing uses the same visible-row count as drawAccessTab, so only drawn rows are
    // clickable.
    int visibleRows = Math.min(Math.max(barrier.exceptions().size() - this.exceptionScrollOffset, 0), getMaxVisibleExceptionRows());
    for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
      int index = this.exceptionScrollOffset + visibleIndex;
      if (getExceptionRowRect(visibleIndex).contains(mouseX, mouseY)) {
        playButtonSound();
        // Selecting a row stores the absolute index and resets confirmation, so a half-confirmed
        // removal cannot carry over to a different entry.
        this.selectedExceptionIndex = index;
        clearConfirmation();
        return true;
      }
    }
    if (getAddSelfRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADD_SELF_EXCEPTION, barrier.id(), "", 0.0D, -1);
      return true;
    }
    if (getAddTargetRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADD_TARGET_EXCEPTION, barrier.id(), "", 0.0D, -1);
      return true;
    }
    if (getAddPlayersRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADD_PLAYER_GROUP_EXCEPTION, barrier.id(), "", 0.0D, -1);
      return true;
    }
    if (getAddMobsRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADD_MOB_GROUP_EXCEPTION, barrier.id(), "", 0.0D, -1);
      return true;
    }
    if (getAddEntitiesRect().contains(mouseX, mouseY)) {
      playButtonSound();
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADD_ENTITY_GROUP_EXCEPTION, barrier.id(), "", 0.0D, -1);
      return true;
    }
    if (getRemoveExceptionRect().contains(mouseX, mouseY)) {
      // The confirmation is keyed by exception index too, so the second click must target the same
      // entry within the timeout.
      if (this.selectedExceptionIndex >= 0 && this.selectedExceptionIndex < barrier.exceptionEntries().size()
        && confirmAction(ConfirmableAction.REMOVE_EXCEPTION, barrier.id(), this.selectedExceptionIndex)) {
        playButtonSound();
        AurolithNetwork.sendBarrierControlAction(BarrierControlAction.REMOVE_EXCEPTION, barrier.id(), "", 0.0D, this.selectedExceptionIndex);
        beginPendingAction(ConfirmableAction.REMOVE_EXCEPTION);
      }
      return true;
    }
    return false;
  }

  /**
   * Plays feedback only when the client instance exists.
   */
  private void playButtonSound()
  {
    if (this.f_96541_ != null) {
      FeedbackController.accepted(this.f_96541_);
    }
  }

  /**
   * Convenience overload for sliders that are always enabled, used by the Position tab.
   */
  private void drawLabeledSlider(GuiGraphics guiGraphics, int x, int y, String label, String valueText, Rect sliderRect,
    double value, double min, double max)
  {
    drawLabeledSlider(guiGraphics, x, y, label, valueText, sliderRect, value, min, max, true);
  }

  private void drawLabeledSlider(GuiGraphics guiGraphics, int x, int y, String label, String valueText, Rect sliderRect,
    double value, double min, double max, boolean enabled)
  {
    guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(label + ": " + valueText), x, y, 13227232, false);
    guiGraphics.m_280509_(sliderRect.x, sliderRect.y, sliderRect.x + sliderRect.width, sliderRect.y + sliderRect.height, 1712724770);
    drawFrame(guiGraphics, sliderRect.x, sliderRect.y, sliderRect.width, sliderRect.height,
      enabled ? BLUE_BORDER_MUTED : -11445399, -13814720);
    // Maps value to a knob position within width minus the 6px knob; for example 50 in 12..88 on a
    // 220px track gives fraction 0.5 and knob x + 107. Out-of-range values pin the knob to an end.
    double fraction = (value - min) / (max - min);
    int knobX = sliderRect.x + Mth.m_14045_((int) Math.round(fraction * (sliderRect.width - 6)), 0, sliderRect.width - 6);
    guiGraphics.m_280509_(knobX, sliderRect.y + 1, knobX + 6, sliderRect.y + sliderRect.height - 1,
      enabled ? BLUE_BORDER : BLUE_BORDER_MUTED);
  }

  /**
   * Decides which slider a click starts dragging, applying the same lock rules as drawShapeTab so
   * a locked slider cannot be moved.
   */
  private boolean tryStartDrag(double mouseX, double mouseY)
  {
    if (this.activeTab == PanelTab.SHAPE) {
      BarrierControlEntrySnapshot barrier = selectedBarrier();
      boolean shapeLocked = barrier != null && (barrier.initialized() || !canAdjustBarrierShape(barrier));
      boolean hardnessLocked = barrier != null && barrier.active();
      if (!shapeLocked && getDiameterSliderRect().contains(mouseX, mouseY)) {
        this.dragField = DragField.DIAMETER;
        Rect rect = getDiameterSliderRect();
        // The DragSlider is seeded with the current diameter, the range (88 or 176 maximum) and
        // the click x; the draft is rounded to a whole block count.
        this.diameterSlider.start(barrier.diameter(), 12.0D, getDisplayedMaxDiameter(barrier), mouseX, rect.x, rect.width);
        this.diameterDraft = (double) Math.round(this.diameterSlider.value());
        return true;
      }
      if (!shapeLocked && getHeightSliderRect().contains(mouseX, mouseY)) {
        this.dragField = DragField.HEIGHT;
        return true;
      }
      if (!hardnessLocked && getHardnessTotalSliderRect().contains(mouseX, mouseY)) {
        this.dragField = DragField.HARDNESS_TOTAL;
        return true;
      }
      if (!hardnessLocked && getHardnessShareSliderRect().contains(mouseX, mouseY)) {
        this.dragField = DragField.HARDNESS_SHARE;
        return true;
      }
    }
    if (this.activeTab == PanelTab.POSITION) {
      if (getOffsetXSliderRect().contains(mouseX, mouseY)) {
        this.dragField = DragField.OFFSET_X;
        return true;
      }
      if (getOffsetYSliderRect().contains(mouseX, mouseY)) {
        this.dragField = DragField.OFFSET_Y;
        return true;
      }
      if (getOffsetZSliderRect().contains(mouseX, mouseY)) {
        this.dragField = DragField.OFFSET_Z;
        return true;
      }
    }
    return false;
  }

  /**
   * Converts the cursor x into a slider value; every field except diameter is sent at once, so a
   * drag sends one action per drag event.
   */
  private void updateDraggedSlider(double mouseX)
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null) {
      return;
    }
    Rect rect = switch (this.dragField) {
      case DIAMETER -> getDiameterSliderRect();
      case HEIGHT -> getHeightSliderRect();
      case HARDNESS_TOTAL -> getHardnessTotalSliderRect();
      case HARDNESS_SHARE -> getHardnessShareSliderRect();
      case OFFSET_X -> getOffsetXSliderRect();
      case OFFSET_Y -> getOffsetYSliderRect();
      case OFFSET_Z -> getOffsetZSliderRect();
      case NONE -> null;
    };
    if (rect == null) {
      return;
    }
    // Fraction is clamped to 0..1 across the full rect width, so dragging past either end sends
    // the range limit.
    double fraction = Mth.m_14008_((mouseX - rect.x) / rect.width, 0.0D, 1.0D);
    switch (this.dragField) {
      case DIAMETER -> {
        this.diameterSlider.update(mouseX, rect.x, rect.width);
        this.diameterDraft = (double) Math.round(this.diameterSlider.value());
      }
      // Linear maps from fraction 0.5: height 0.6 + 0.9 = 1.5, hardness total 0.5 + 3.75 = 4.25,
      // share 0.5; offsets are rounded, so fraction 0.25 gives -64 + 32 = -32.
      case HEIGHT -> AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADJUST_HEIGHT_SCALE, barrier.id(), "", 0.6D + fraction * 1.8D, -1);
      case HARDNESS_TOTAL -> AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADJUST_HARDNESS_TOTAL, barrier.id(), "", 0.5D + fraction * 7.5D, -1);
      case HARDNESS_SHARE -> AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADJUST_HARDNESS_SHARE, barrier.id(), "", fraction, -1);
      case OFFSET_X -> AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADJUST_OFFSET_X, barrier.id(), "", Math.round(-64.0D + fraction * 128.0D), -1);
      case OFFSET_Y -> AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADJUST_OFFSET_Y, barrier.id(), "", Math.round(-64.0D + fraction * 128.0D), -1);
      case OFFSET_Z -> AurolithNetwork.sendBarrierControlAction(BarrierControlAction.ADJUST_OFFSET_Z, barrier.id(), "", Math.round(-64.0D + fraction * 128.0D), -1);
      default -> {
      }
    }
  }

  /**
   * Hidden boxes are made non-editable and lose focus, so keys cannot reach a box the user cannot
   * see.
   */
  private void updateWidgetVisibility()
  {
    if (this.nameBox != null) {
      boolean visible = this.activeTab == PanelTab.GENERAL && selectedBarrier() != null;
      this.nameBox.f_93624_ = visible;
      this.nameBox.m_94186_(visible);
      if (!visible) {
        this.nameBox.m_93692_(false);
      }
    }
    if (this.presetBox != null) {
      // The preset box is always visible, because the preset header sits above every tab.
      boolean visible = true;
      this.presetBox.f_93624_ = visible;
      this.presetBox.m_94186_(visible);
      if (!visible) {
        this.presetBox.m_93692_(false);
      }
    }
    BarrierControlEntrySnapshot selectedBarrier = selectedBarrier();
    // Teleport boxes need the General tab, a selection, Master unlocked, and a barrier that is
    // neither shell-only nor a curtain.
    boolean teleportVisible = this.activeTab == PanelTab.GENERAL
      && selectedBarrier != null
      && this.snapshot.masterUnlocked()
      && !selectedBarrier.shellOnly()
      && !selectedBarrier.curtain();
    if (this.teleportXBox != null) {
      this.teleportXBox.f_93624_ = teleportVisible;
      this.teleportXBox.m_94186_(teleportVisible);
      if (!teleportVisible) {
        this.teleportXBox.m_93692_(false);
      }
    }
    if (this.teleportYBox != null) {
      this.teleportYBox.f_93624_ = teleportVisible;
      this.teleportYBox.m_94186_(teleportVisible);
      if (!teleportVisible) {
        this.teleportYBox.m_93692_(false);
      }
    }
    if (this.teleportZBox != null) {
      this.teleportZBox.f_93624_ = teleportVisible;
      this.teleportZBox.m_94186_(teleportVisible);
      if (!teleportVisible) {
        this.teleportZBox.m_93692_(false);
      }
    }
  }

  /**
   * Each branch yields three tabs with GENERAL first. Curtains, and initialized barriers when
   * Advanced is unlocked, get Access instead of Position; with no selection, Position is shown.
   */
  private List<PanelTab> getVisibleTabs()
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null) {
      return List.of(PanelTab.GENERAL, PanelTab.SHAPE, PanelTab.POSITION);
    }
    if (barrier.curtain()) {
      return List.of(PanelTab.GENERAL, PanelTab.SHAPE, PanelTab.ACCESS);
    }
    if (barrier.initialized() && this.snapshot.advancedUnlocked()) {
      return List.of(PanelTab.GENERAL, PanelTab.SHAPE, PanelTab.ACCESS);
    }
    return List.of(PanelTab.GENERAL, PanelTab.SHAPE, PanelTab.POSITION);
  }

  /**
   * Falls back to the first visible tab, which is GENERAL in every branch of getVisibleTabs.
   */
  private void ensureValidActiveTab()
  {
    List<PanelTab> visibleTabs = getVisibleTabs();
    if (!visibleTabs.contains(this.activeTab)) {
      this.activeTab = visibleTabs.get(0);
    }
  }

  /**
   * Besides filling the box, this records the loaded name as already sent and updates the
   * remembered selection id as a side effect.
   */
  private void syncNameBoxFromSelection()
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (this.nameBox == null) {
      return;
    }
    String value = barrier == null ? "" : barrier.name();
    this.nameBox.m_94144_(value);
    this.lastSentName = value;
    this.selectedBarrierId = barrier == null ? "" : barrier.id();
    BarrierControlClientState.rememberSelectedBarrier(this.selectedBarrierId);
  }

  /**
   * Sends a rename only when the text differs from lastSentName; an empty name is sent like any
   * other value.
   */
  private void syncNameToServer()
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null || this.nameBox == null) {
      return;
    }
    String current = this.nameBox.m_94155_();
    if (!current.equals(this.lastSentName)) {
      this.lastSentName = current;
      AurolithNetwork.sendBarrierControlAction(BarrierControlAction.RENAME, barrier.id(), current, 0.0D, -1);
    }
  }

  /**
   * Prefills the preset name with the barrier name, cut to 32 characters to match the box limit.
   */
  private void syncPresetBoxFromSelection()
  {
    if (this.presetBox == null) {
      return;
    }
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null) {
      this.presetBox.m_94144_("");
      return;
    }
    String name = barrier.name();
    this.presetBox.m_94144_(name.substring(0, Math.min(name.length(), 32)));
  }

  /**
   * Initialized barriers start from their current position; uninitialized ones show their pending
   * anchor target.
   */
  private void syncTeleportBoxesFromSelection()
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (this.teleportXBox == null || this.teleportYBox == null || this.teleportZBox == null) {
      return;
    }
    if (barrier == null) {
      this.teleportXBox.m_94144_("");
      this.teleportYBox.m_94144_("");
      this.teleportZBox.m_94144_("");
      return;
    }
    double defaultX = barrier.initialized() ? barrier.positionX() : barrier.targetX();
    double defaultY = barrier.initialized() ? barrier.positionY() : barrier.targetY();
    double defaultZ = barrier.initialized() ? barrier.positionZ() : barrier.targetZ();
    this.teleportXBox.m_94144_(formatCoordinate(defaultX));
    this.teleportYBox.m_94144_(formatCoordinate(defaultY));
    this.teleportZBox.m_94144_(formatCoordinate(defaultZ));
  }

  /**
   * Same key routing as the other boxes: key code 257 or 335 in any teleport box sends all three
   * coordinates and drops that box's focus.
   */
  private boolean handleTeleportBoxKeyPressed(int keyCode, int scanCode, int modifiers)
  {
    if (this.teleportXBox != null && this.teleportXBox.f_93624_ && this.teleportXBox.m_7933_(keyCode, scanCode, modifiers)) {
      if (keyCode == 257 || keyCode == 335) {
        sendTeleportTarget(selectedBarrier());
        this.teleportXBox.m_93692_(false);
      }
      return true;
    }
    if (this.teleportYBox != null && this.teleportYBox.f_93624_ && this.teleportYBox.m_7933_(keyCode, scanCode, modifiers)) {
      if (keyCode == 257 || keyCode == 335) {
        sendTeleportTarget(selectedBarrier());
        this.teleportYBox.m_93692_(false);
      }
      return true;
    }
    if (this.teleportZBox != null && this.teleportZBox.f_93624_ && this.teleportZBox.m_7933_(keyCode, scanCode, modifiers)) {
      if (keyCode == 257 || keyCode == 335) {
        sendTeleportTarget(selectedBarrier());
        this.teleportZBox.m_93692_(false);
      }
      return true;
    }
    return false;
  }

  private void clearTeleportBoxFocus()
  {
    if (this.teleportXBox != null) {
      this.teleportXBox.m_93692_(false);
    }
    if (this.teleportYBox != null) {
      this.teleportYBox.m_93692_(false);
    }
    if (this.teleportZBox != null) {
      this.teleportZBox.m_93692_(false);
    }
  }

  private boolean isAnyTeleportBoxFocused()
  {
    return (this.teleportXBox != null && this.teleportXBox.m_93696_())
      || (this.teleportYBox != null && this.teleportYBox.m_93696_())
      || (this.teleportZBox != null && this.teleportZBox.m_93696_());
  }

  /**
   * Each axis falls back to the current position (or target, before initialization) when its box
   * does not parse, for example X typed as "abc".
   */
  private void sendTeleportTarget(BarrierControlEntrySnapshot barrier)
  {
    if (barrier == null || barrier.shellOnly()) {
      return;
    }
    double targetX = parseCoordinate(this.teleportXBox, barrier.initialized() ? barrier.positionX() : barrier.targetX());
    double targetY = parseCoordinate(this.teleportYBox, barrier.initialized() ? barrier.positionY() : barrier.targetY());
    double targetZ = parseCoordinate(this.teleportZBox, barrier.initialized() ? barrier.positionZ() : barrier.targetZ());
    // Set before sending so that the reply snapshot rewrites the boxes with whatever was accepted.
    this.refreshTeleportBoxesOnUpdate = true;
    AurolithNetwork.sendBarrierControlTeleportTarget(barrier.id(), targetX, targetY, targetZ);
  }

  /**
   * A blank or null preferred id keeps the previous preset id, then the index is resolved against
   * the reloaded list.
   */
  private void reloadLocalPresets(String preferredId)
  {
    this.localPresets = BarrierLocalPresetStore.loadPresets();
    if (preferredId != null && !preferredId.isBlank()) {
      this.selectedLocalPresetId = preferredId;
    }
    this.selectedLocalPresetIndex = resolveLocalPresetIndex(this.selectedLocalPresetId);
  }

  /**
   * Wraps around with floorMod: with 3 presets, index 0 and delta -1 give index 2.
   */
  private void cycleLocalPreset(int delta)
  {
    if (this.localPresets.isEmpty()) {
      this.selectedLocalPresetId = "";
      this.selectedLocalPresetIndex = 0;
      return;
    }
    int nextIndex = Math.floorMod(this.selectedLocalPresetIndex + delta, this.localPresets.size());
    this.selectedLocalPresetIndex = nextIndex;
    this.selectedLocalPresetId = this.localPresets.get(nextIndex).id();
  }

  /**
   * Saves the selected barrier's full settings, including the displayed interior, under the typed
   * name, or the barrier name if the box is blank; the empty id lets the store assign one, which
   * is then reselected.
   */
  private void saveLocalPreset()
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null || this.presetBox == null) {
      return;
    }
    String presetName = this.presetBox.m_94155_().trim();
    if (presetName.isEmpty()) {
      presetName = barrier.name();
    }
    BarrierControlPresetData savedPreset = BarrierLocalPresetStore.savePreset(new BarrierControlPresetData(
      "", presetName, barrier.shellOnly(), barrier.curtain(), barrier.diameter(), barrier.heightScale(), barrier.floorLevel(),
      barrier.hardnessTotal(), barrier.hardnessInsideShare(), barrier.offsetX(), barrier.offsetY(), barrier.offsetZ(),
      barrier.defaultPassthrough(), barrier.exceptionBlacklist(), barrier.exceptionEntries(), displayedInteriorBlocks(barrier)));
    reloadLocalPresets(savedPreset.id());
    this.presetBox.m_94144_(savedPreset.name());
  }

  /**
   * Loading only targets an uninitialized barrier; any local build session for it is discarded
   * first so it cannot overwrite the preset's interior.
   */
  private void createBarrierFromSelectedPreset()
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    BarrierControlPresetData preset = selectedLocalPreset();
    if (barrier == null || barrier.initialized() || preset == null) {
      return;
    }
    BarrierControlClientState.discardLocalBuildSession(barrier.id());
    AurolithNetwork.sendBarrierControlCreateFromPreset(barrier.id(), preset);
  }

  private boolean canUsePresetOnSelectedBarrier()
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    return barrier != null && !barrier.initialized();
  }

  /**
   * Finds the id in the current list; when it is missing, the old index is clamped instead, so
   * with 5 barriers at index 4 and 3 left, index 2 is chosen.
   */
  private int resolveBarrierIndex(String selectedId)
  {
    if (this.snapshot.barriers().isEmpty()) {
      return 0;
    }
    for (int index = 0; index < this.snapshot.barriers().size(); index++) {
      if (this.snapshot.barriers().get(index).id().equals(selectedId)) {
        return index;
      }
    }
    return Mth.m_14045_(this.selectedBarrierIndex, 0, this.snapshot.barriers().size() - 1);
  }

  /**
   * Same fallback as resolveBarrierIndex, but for presets.
   */
  private int resolveLocalPresetIndex(String selectedId)
  {
    if (this.localPresets.isEmpty()) {
      return 0;
    }
    for (int index = 0; index < this.localPresets.size(); index++) {
      if (this.localPresets.get(index).id().equals(selectedId)) {
        return index;
      }
    }
    return Mth.m_14045_(this.selectedLocalPresetIndex, 0, this.localPresets.size() - 1);
  }

  /**
   * Returns null only for an empty list; otherwise it clamps and stores the index as a side
   * effect, so later reads stay in range.
   */
  private BarrierControlEntrySnapshot selectedBarrier()
  {
    if (this.snapshot.barriers().isEmpty()) {
      return null;
    }
    this.selectedBarrierIndex = Mth.m_14045_(this.selectedBarrierIndex, 0, this.snapshot.barriers().size() - 1);
    return this.snapshot.barriers().get(this.selectedBarrierIndex);
  }

  private List<BarrierInteriorBlockData> displayedInteriorBlocks(BarrierControlEntrySnapshot barrier)
  {
    return BarrierControlClientState.getDisplayedInteriorBlocks(barrier);
  }

  /**
   * Same clamping side effect as selectedBarrier, for the preset list.
   */
  private BarrierControlPresetData selectedLocalPreset()
  {
    if (this.localPresets.isEmpty()) {
      return null;
    }
    this.selectedLocalPresetIndex = Mth.m_14045_(this.selectedLocalPresetIndex, 0, this.localPresets.size() - 1);
    return this.localPresets.get(this.selectedLocalPresetIndex);
  }

  /**
   * Content area geometry: with a 520px panel the sidebar is 130, so inner left is left + 160,
   * inner right is left + 504 and the inner width is 344.
   */
  private int contentLeft()
  {
    return this.left + this.sidebarWidth + 14;
  }

  private int contentTop()
  {
    return this.top + 60;
  }

  private int contentInnerLeft()
  {
    return contentLeft() + 16;
  }

  private int contentInnerRight()
  {
    return this.left + this.panelWidth - 16;
  }

  private int contentInnerWidth()
  {
    return contentInnerRight() - contentInnerLeft();
  }

  private int contentBottom()
  {
    return this.top + this.panelHeight - 18;
  }

  private String formatDouble(double value)
  {
    return String.format(Locale.ROOT, "%.2f", value);
  }

  /**
   * Values within 0.005 of an integer print without decimals: 12.003 gives "12" and 12.5 gives
   * "12.50".
   */
  private String formatCoordinate(double value)
  {
    if (Math.abs(value - Math.rint(value)) < 0.005D) {
      return Integer.toString((int) Math.round(value));
    }
    return String.format(Locale.ROOT, "%.2f", value);
  }

  private String formatHp(double value)
  {
    return Integer.toString((int) Math.round(value));
  }

  /**
   * Rounds to a whole number for display, for example 12.6 shows as "13".
   */
  private String formatCost(double value)
  {
    return String.format(Locale.ROOT, "%.0f", value);
  }

  /**
   * Blank or non-numeric text yields the fallback instead of an exception.
   */
  private double parseCoordinate(EditBox box, double fallback)
  {
    if (box == null) {
      return fallback;
    }
    try {
      return Double.parseDouble(box.m_94155_().trim());
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * Text that fits is kept; otherwise it is cut so that the text plus "..." fits the width. An
   * empty result drops the ellipsis too.
   */
  private String trimToWidth(String text, int pixelWidth)
  {
    int maxLength = Math.max(1, pixelWidth / 6);
    if (text == null || text.isEmpty() || pixelWidth <= 0) {
      return "";
    }
    if (this.f_96547_.m_92895_(text) <= pixelWidth) {
      return text;
    }
    if (this.f_96547_ != null) {
      String trimmed = this.f_96547_.m_92834_(text, Math.max(0, pixelWidth - this.f_96547_.m_92895_("...")));
      return trimmed.isEmpty() ? "" : trimmed + "...";
    }
    return text.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
  }

  private Rect getCloseRect()
  {
    return new Rect(this.left + this.panelWidth - 54, this.top + 8, 42, 16);
  }

  private Rect getNewBarrierRect()
  {
    // The New button sits after the title, at least 96px from the panel's left edge.
    return new Rect(this.left + Math.max(96, this.f_96547_.m_92852_(this.f_96539_) + 28), this.top + 8, 64, 16);
  }

  private Rect getBarrierTabRect(int visibleIndex)
  {
    return new Rect(this.left + 10, this.top + 50 + visibleIndex * BARRIER_ROW_HEIGHT, this.sidebarWidth - 20, 22);
  }

  /**
   * Tabs are 46 to 72px wide and centred; three tabs in 344px compute (344 - 8) / 3 = 112, clamp
   * to 72, total 232, start 56px in. Tabs not shown get an off-screen rect.
   */
  private Rect getTopTabRect(PanelTab tab)
  {
    int index = getVisibleTabs().indexOf(tab);
    if (index < 0) {
      return new Rect(-1000, -1000, 0, 0);
    }
    int tabCount = getVisibleTabs().size();
    int gap = 4;
    int tabWidth = Math.max(46, Math.min(72, (contentInnerWidth() - gap * Math.max(0, tabCount - 1)) / Math.max(1, tabCount)));
    int totalWidth = tabWidth * tabCount + gap * Math.max(0, tabCount - 1);
    int startX = contentInnerLeft() + Math.max(0, (contentInnerWidth() - totalWidth) / 2);
    return new Rect(startX + index * (tabWidth + gap), this.top + 34, tabWidth, TAB_HEIGHT);
  }

  private Rect getNameBoxRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 34, Math.min(180, getGeneralLeftColumnWidth()), 16);
  }

  /**
   * The three teleport boxes share one row at contentTop + 182, each getTeleportFieldWidth() wide
   * with 8px gaps.
   */
  private Rect getTeleportXBoxRect()
  {
    int width = getTeleportFieldWidth();
    return new Rect(contentInnerLeft(), contentTop() + 182, width, 16);
  }

  private Rect getTeleportYBoxRect()
  {
    int width = getTeleportFieldWidth();
    return new Rect(contentInnerLeft() + width + TELEPORT_BOX_GAP, contentTop() + 182, width, 16);
  }

  private Rect getTeleportZBoxRect()
  {
    int width = getTeleportFieldWidth();
    return new Rect(contentInnerLeft() + (width + TELEPORT_BOX_GAP) * 2, contentTop() + 182, width, 16);
  }

  private Rect getHotkeyBindRect()
  {
    int width = Math.max(108, Math.min(132, getGeneralRightColumnWidth()));
    return new Rect(contentInnerRight() - width, contentTop() + 34, width, 16);
  }

  /**
   * The preset header is laid out right to left from the Close button: Save, this name box, Load,
   * the next arrow; the display then fills the space after the previous arrow.
   */
  private Rect getLocalPresetNameBoxRect()
  {
    int width = Math.max(36, Math.min(78, getPresetHeaderAvailableWidth() / 5));
    return new Rect(getSaveLocalPresetRect().x - 4 - width, this.top + 8, width, 16);
  }

  /**
   * Each slider sits 16px below its label as drawn in drawShapeTab or drawPositionTab; the y
   * offsets must stay in step with those methods.
   */
  private Rect getDiameterSliderRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 38, getSliderWidth(), 10);
  }

  private Rect getHeightSliderRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 72, getSliderWidth(), 10);
  }

  private Rect getHardnessTotalSliderRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 108, getSliderWidth(), 10);
  }

  private Rect getHardnessShareSliderRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 142, getSliderWidth(), 10);
  }

  private Rect getOffsetXSliderRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 44, getSliderWidth(), 10);
  }

  private Rect getOffsetYSliderRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 78, getSliderWidth(), 10);
  }

  private Rect getOffsetZSliderRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 112, getSliderWidth(), 10);
  }

  private Rect getTogglePassthroughRect()
  {
    int gap = 8;
    int width = (contentInnerWidth() - gap) / 2;
    return new Rect(contentInnerLeft(), contentTop() + 22, width, 16);
  }

  private Rect getToggleExceptionModeRect()
  {
    Rect leftRect = getTogglePassthroughRect();
    return new Rect(leftRect.x + leftRect.width + 8, leftRect.y, contentInnerRight() - (leftRect.x + leftRect.width + 8), 16);
  }

  /**
   * Exception rows are 16px tall on an 18px pitch, starting at contentTop + 74, beside the action
   * column.
   */
  private Rect getExceptionRowRect(int index)
  {
    return new Rect(contentInnerLeft(), contentTop() + 74 + index * 18, getExceptionListWidth(), 16);
  }

  private Rect getAddSelfRect()
  {
    return new Rect(getAccessActionColumnX(), contentTop() + 74, getAccessActionColumnWidth(), 16);
  }

  private Rect getAddTargetRect()
  {
    return new Rect(getAccessActionColumnX(), contentTop() + 94, getAccessActionColumnWidth(), 16);
  }

  private Rect getAddPlayersRect()
  {
    return new Rect(getAccessActionColumnX(), contentTop() + 114, getAccessActionColumnWidth(), 16);
  }

  private Rect getAddMobsRect()
  {
    return new Rect(getAccessActionColumnX(), contentTop() + 134, getAccessActionColumnWidth(), 16);
  }

  private Rect getAddEntitiesRect()
  {
    return new Rect(getAccessActionColumnX(), contentTop() + 154, getAccessActionColumnWidth(), 16);
  }

  private Rect getRemoveExceptionRect()
  {
    return new Rect(getAccessActionColumnX(), contentTop() + 174, getAccessActionColumnWidth(), 16);
  }

  private Rect getPreviousPresetRect()
  {
    return new Rect(getPresetSectionLeft(), this.top + 8, 12, 16);
  }

  private Rect getPresetDisplayRect()
  {
    int x = getPreviousPresetRect().x + getPreviousPresetRect().width + 4;
    // The display is at least 16px wide even when the buttons crowd it.
    int width = Math.max(16, getNextPresetRect().x - 4 - x);
    return new Rect(x, this.top + 8, width, 16);
  }

  private Rect getNextPresetRect()
  {
    int width = 12;
    return new Rect(getCreateFromPresetRect().x - 4 - width, this.top + 8, width, 16);
  }

  private Rect getCreateFromPresetRect()
  {
    int width = Math.max(32, Math.min(52, getPresetHeaderAvailableWidth() / 4));
    return new Rect(getLocalPresetNameBoxRect().x - 4 - width, this.top + 8, width, 16);
  }

  private Rect getSaveLocalPresetRect()
  {
    int width = Math.max(24, Math.min(38, getPresetHeaderAvailableWidth() / 6));
    return new Rect(getCloseRect().x - 8 - width, this.top + 8, width, 16);
  }

  /**
   * Build and Clear Interior share a half-width row 62px above the content bottom; the four
   * quarter buttons sit 20px below them.
   */
  private Rect getBuildModeRect()
  {
    return getHalfWidthActionRect(0, contentBottom() - 62);
  }

  private Rect getClearInteriorRect()
  {
    return getHalfWidthActionRect(1, contentBottom() - 62);
  }

  private Rect getCreateCollapseRect()
  {
    return getQuarterWidthActionRect(0, contentBottom() - 42);
  }

  private Rect getDestabilizeRect()
  {
    return getQuarterWidthActionRect(1, contentBottom() - 42);
  }

  private Rect getTeleportRect()
  {
    return getQuarterWidthActionRect(2, contentBottom() - 42);
  }

  private Rect getDeleteRect()
  {
    return getQuarterWidthActionRect(3, contentBottom() - 42);
  }

  /**
   * Sizes the panel to the screen, derives the sidebar from a quarter of the panel width and
   * centres it, then reclamps scrolling because the visible row count depends on the height.
   */
  private void rebuildLayout()
  {
    this.panelWidth = fitDimension(this.f_96543_, PANEL_WIDTH, MIN_PANEL_WIDTH, SCREEN_MARGIN);
    this.panelHeight = fitDimension(this.f_96544_, PANEL_HEIGHT, MIN_PANEL_HEIGHT, SCREEN_MARGIN);
    this.sidebarWidth = Mth.m_14045_(this.panelWidth / 4, MIN_SIDEBAR_WIDTH, MAX_SIDEBAR_WIDTH);
    this.left = (this.f_96543_ - this.panelWidth) / 2;
    this.top = (this.f_96544_ - this.panelHeight) / 2;
    clampScrollOffsets();
    ensureBarrierVisible(this.selectedBarrierIndex);
  }

  /**
   * Wraps ScreenUtil.fitDimension but never returns more than the screen size itself.
   */
  private int fitDimension(int screenSize, int preferred, int minimum, int margin)
  {
    return Math.min(screenSize, ScreenUtil.fitDimension(screenSize, preferred, minimum, margin));
  }

  /**
   * Keeps both offsets inside what the current list sizes and viewport allow; the exception offset
   * becomes 0 with no selection.
   */
  private void clampScrollOffsets()
  {
    this.barrierScrollOffset = Mth.m_14045_(this.barrierScrollOffset, 0, getMaxBarrierScroll());
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    this.exceptionScrollOffset = Mth.m_14045_(this.exceptionScrollOffset, 0, getMaxExceptionScroll(barrier));
  }

  /**
   * With a 372px panel: (354 - 50) / 24 = 12 rows; at least one row is always reported.
   */
  private int getVisibleBarrierRows()
  {
    return Math.max(1, (contentBottom() - (this.top + 50)) / BARRIER_ROW_HEIGHT);
  }

  private int getMaxBarrierScroll()
  {
    return ScrollableList.maxOffset(this.snapshot.barriers().size(), getVisibleBarrierRows());
  }

  /**
   * Scrolls just enough to show the index: 12 rows, offset 0 and index 15 give offset 4; the
   * result is then clamped.
   */
  private void ensureBarrierVisible(int barrierIndex)
  {
    if (barrierIndex < 0) {
      return;
    }
    if (barrierIndex < this.barrierScrollOffset) {
      this.barrierScrollOffset = barrierIndex;
    } else if (barrierIndex >= this.barrierScrollOffset + getVisibleBarrierRows()) {
      this.barrierScrollOffset = barrierIndex - getVisibleBarrierRows() + 1;
    }
    this.barrierScrollOffset = Mth.m_14045_(this.barrierScrollOffset, 0, getMaxBarrierScroll());
  }

  /**
   * Matches the union of the row rects so that wheel scrolling reacts over the whole list area.
   */
  private Rect getBarrierListRect()
  {
    return new Rect(this.left + 10, this.top + 50, this.sidebarWidth - 20, getVisibleBarrierRows() * BARRIER_ROW_HEIGHT);
  }

  private int getGeneralColumnGap()
  {
    return Math.max(12, Math.min(24, contentInnerWidth() / 14));
  }

  /**
   * For an inner width of 344: gap 24, half width 160 clamped to 136..188, then capped so that at
   * least 120px remain for the right column (200 here), giving 160.
   */
  private int getGeneralLeftColumnWidth()
  {
    int width = Math.min(188, Math.max(136, (contentInnerWidth() - getGeneralColumnGap()) / 2));
    return Math.min(width, Math.max(136, contentInnerWidth() - getGeneralColumnGap() - 120));
  }

  private int getGeneralRightColumnX()
  {
    return contentInnerLeft() + getGeneralLeftColumnWidth() + getGeneralColumnGap();
  }

  private int getGeneralRightColumnWidth()
  {
    return Math.max(120, contentInnerRight() - getGeneralRightColumnX());
  }

  /**
   * (160 - 16) / 3 = 48 with the default layout, kept between 40 and 56.
   */
  private int getTeleportFieldWidth()
  {
    return Math.max(40, Math.min(TELEPORT_BOX_WIDTH, (getGeneralLeftColumnWidth() - TELEPORT_BOX_GAP * 2) / 3));
  }

  private int getSliderWidth()
  {
    return Math.min(220, Math.max(160, contentInnerWidth() - 24));
  }

  /**
   * The action column takes a third of the width clamped to 92..120 (114 at 344px); the list gets
   * the rest minus 10px (220), but never less than 132.
   */
  private int getAccessActionColumnWidth()
  {
    return Mth.m_14045_(contentInnerWidth() / 3, 92, 120);
  }

  private int getAccessActionColumnX()
  {
    return contentInnerLeft() + getExceptionListWidth() + 10;
  }

  private int getExceptionListWidth()
  {
    return Math.max(132, contentInnerWidth() - getAccessActionColumnWidth() - 10);
  }

  private Rect getExceptionListViewportRect()
  {
    return new Rect(contentInnerLeft(), contentTop() + 74, getExceptionListWidth(), getMaxVisibleExceptionRows() * 18);
  }

  private int getMaxExceptionScroll(BarrierControlEntrySnapshot barrier)
  {
    if (barrier == null) {
      return 0;
    }
    return ScrollableList.maxOffset(barrier.exceptions().size(), getMaxVisibleExceptionRows());
  }

  private int getPresetSectionLeft()
  {
    return getNewBarrierRect().x + getNewBarrierRect().width + 12;
  }

  private int getPresetHeaderAvailableWidth()
  {
    return Math.max(0, getCloseRect().x - 8 - getPresetSectionLeft());
  }

  /**
   * Left half is (344 - 8) / 2 = 168; the right button extends to the inner right edge, so any odd
   * pixel goes to it.
   */
  private Rect getHalfWidthActionRect(int index, int y)
  {
    int gap = 8;
    int width = (contentInnerWidth() - gap) / 2;
    int x = contentInnerLeft() + (index == 0 ? 0 : width + gap);
    int actualWidth = index == 0 ? width : contentInnerRight() - x;
    return new Rect(x, y, actualWidth, 16);
  }

  /**
   * Splits the width minus three 8px gaps into four; spare pixels widen the first slots by one
   * each, and the last slot stretches to the right edge.
   */
  private Rect getQuarterWidthActionRect(int index, int y)
  {
    int gap = 8;
    int available = contentInnerWidth() - gap * 3;
    int baseWidth = Math.max(48, available / 4);
    int remainder = Math.max(0, available - baseWidth * 4);
    int x = contentInnerLeft();
    for (int slot = 0; slot < index; slot++) {
      x += baseWidth + (slot < remainder ? 1 : 0) + gap;
    }
    int width = baseWidth + (index < remainder ? 1 : 0);
    if (index == 3) {
      width = contentInnerRight() - x;
    }
    return new Rect(x, y, width, 16);
  }

  private void drawButton(GuiGraphics guiGraphics, Rect rect, int lightColor, int darkColor, int fillColor)
  {
    guiGraphics.m_280509_(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, fillColor);
    drawFrame(guiGraphics, rect.x, rect.y, rect.width, rect.height, lightColor, darkColor);
  }

  /**
   * Shows at most one tooltip; the first matching case wins, in the order build mode, clear
   * interior, load, remove, teleport, destabilize.
   */
  private void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY)
  {
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null) {
      return;
    }
    if (this.activeTab == PanelTab.GENERAL && getBuildModeRect().contains(mouseX, mouseY)) {
      Component tooltip = buildModeUnavailableTooltip(barrier);
      if (tooltip != null) {
        guiGraphics.m_280557_(this.f_96547_, tooltip, mouseX, mouseY);
        return;
      }
    }
    if (this.activeTab == PanelTab.GENERAL && getClearInteriorRect().contains(mouseX, mouseY)) {
      Component tooltip = clearInteriorUnavailableTooltip(barrier);
      if (tooltip != null) {
        guiGraphics.m_280557_(this.f_96547_, tooltip, mouseX, mouseY);
        return;
      }
    }
    if (getCreateFromPresetRect().contains(mouseX, mouseY)) {
      Component tooltip = loadUnavailableTooltip();
      if (tooltip != null) {
        guiGraphics.m_280557_(this.f_96547_, tooltip, mouseX, mouseY);
        return;
      }
    }
    if (this.activeTab == PanelTab.ACCESS && getRemoveExceptionRect().contains(mouseX, mouseY)
      && (this.selectedExceptionIndex < 0 || this.selectedExceptionIndex >= barrier.exceptionEntries().size())) {
      guiGraphics.m_280557_(this.f_96547_, Component.m_237113_("Select an access override to remove it."), mouseX, mouseY);
      return;
    }
    if (this.activeTab == PanelTab.GENERAL && !barrier.curtain() && getTeleportRect().contains(mouseX, mouseY)) {
      guiGraphics.m_280677_(this.f_96547_, buildTeleportTooltip(barrier), Optional.empty(), mouseX, mouseY);
      return;
    }
    if (this.snapshot.masterUnlocked() && this.activeTab == PanelTab.GENERAL && !barrier.curtain()
      && getDestabilizeRect().contains(mouseX, mouseY)) {
      guiGraphics.m_280677_(this.f_96547_, buildDestabilizeTooltip(barrier), Optional.empty(), mouseX, mouseY);
    }
  }

  /**
   * Returns null when the button is usable, so that no tooltip is drawn; the reasons are checked
   * in the same order as the button's enable rule.
   */
  private Component buildModeUnavailableTooltip(BarrierControlEntrySnapshot barrier)
  {
    if (!barrier.initialized()) {
      return canCycleBarrierType() ? null
        : Component.m_237113_("Advanced Barrier or Veils is required to change the barrier type.");
    }
    if (barrier.curtain()) {
      return Component.m_237113_("Curtains do not have an editable interior.");
    }
    if (barrier.shellOnly()) {
      return Component.m_237113_("Only Empty Barriers have an editable interior.");
    }
    if (barrier.active()) {
      return Component.m_237113_("Deactivate this barrier before editing its interior.");
    }
    return null;
  }

  private Component clearInteriorUnavailableTooltip(BarrierControlEntrySnapshot barrier)
  {
    if (barrier.curtain()) {
      return Component.m_237113_("Curtains do not have an interior to clear.");
    }
    if (!barrier.initialized()) {
      return Component.m_237113_("Initialize this barrier before editing its interior.");
    }
    if (barrier.active()) {
      return Component.m_237113_("Deactivate this barrier before clearing its interior.");
    }
    if (displayedInteriorBlocks(barrier).isEmpty()) {
      return Component.m_237113_("There are no interior blocks to clear.");
    }
    return null;
  }

  /**
   * Explains why Load is disabled, or returns null when a preset and an uninitialized barrier are
   * both selected.
   */
  private Component loadUnavailableTooltip()
  {
    if (selectedLocalPreset() == null) {
      return Component.m_237113_("Save or select a local preset first.");
    }
    BarrierControlEntrySnapshot barrier = selectedBarrier();
    if (barrier == null) {
      return Component.m_237113_("Select a barrier before loading a preset.");
    }
    if (barrier.initialized()) {
      return Component.m_237113_("Presets can only be loaded into an uninitialized barrier.");
    }
    return null;
  }

  /**
   * The first click arms the action and returns false; a second click on the same action, barrier
   * and exception index before expiry clears the state and returns true. Any mismatch re-arms with
   * a fresh 3 second window.
   */
  private boolean confirmAction(ConfirmableAction action, String barrierId, int exceptionIndex)
  {
    // While the action is pending, even a second click is refused.
    if (isPending(action)) {
      return false;
    }
    long now = System.currentTimeMillis();
    if (this.confirmationAction == action
      && this.confirmationBarrierId.equals(barrierId)
      && this.confirmationExceptionIndex == exceptionIndex
      && now < this.confirmationExpiresAt) {
      clearConfirmation();
      return true;
    }
    this.confirmationAction = action;
    this.confirmationBarrierId = barrierId;
    this.confirmationExceptionIndex = exceptionIndex;
    this.confirmationExpiresAt = now + CONFIRMATION_TIMEOUT_MS;
    return false;
  }

  private void clearConfirmation()
  {
    this.confirmationAction = null;
    this.confirmationBarrierId = "";
    this.confirmationExceptionIndex = -1;
    this.confirmationExpiresAt = 0L;
  }

  private void beginPendingAction(ConfirmableAction action)
  {
    this.pendingAction = action;
    this.pendingExpiresAt = System.currentTimeMillis() + PENDING_TIMEOUT_MS;
  }

  private void clearPendingAction()
  {
    this.pendingAction = null;
    this.pendingExpiresAt = 0L;
  }

  /**
   * Pending is checked against the clock as well, so it lapses even if no snapshot arrives.
   */
  private boolean isPending(ConfirmableAction action)
  {
    return this.pendingAction == action && System.currentTimeMillis() < this.pendingExpiresAt;
  }

  /**
   * Pending takes precedence over Confirm, which shows only while this action is armed and
   * unexpired.
   */
  private String actionLabel(ConfirmableAction action, String defaultLabel, boolean pending)
  {
    if (pending) {
      return "Sending...";
    }
    return this.confirmationAction == action && System.currentTimeMillis() < this.confirmationExpiresAt
      ? "Confirm"
      : defaultLabel;
  }

  /**
   * Bevel frame: top and left edges in the light colour, bottom and right edges in the dark one,
   * each 1px.
   */
  private void drawFrame(GuiGraphics guiGraphics, int x, int y, int width, int height, int lightColor, int darkColor)
  {
    guiGraphics.m_280509_(x, y, x + width, y + 1, lightColor);
    guiGraphics.m_280509_(x, y, x + 1, y + height, lightColor);
    guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, darkColor);
    guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, darkColor);
  }

  /**
   * Returns the y just below the last drawn line, at 10px per line, so callers can stack content
   * after the wrapped text.
   */
  private int drawWrappedText(GuiGraphics guiGraphics, String text, int x, int y, int width, int color)
  {
    int currentY = y;
    for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(text), width)) {
      guiGraphics.m_280648_(this.f_96547_, line, x, currentY, color);
      currentY += 10;
    }
    return currentY;
  }

  /**
   * Needs Master, a non-curtain active barrier, at least one nested domain or barrier, and enough
   * curse energy by the local estimate.
   */
  private boolean canDestabilize(BarrierControlEntrySnapshot barrier)
  {
    return this.snapshot.masterUnlocked()
      && barrier != null
      && !barrier.curtain()
      && barrier.active()
      && hasDestabilizeTargets(barrier)
      && hasEnoughCurseEnergy(barrier.destabilizeCost());
  }

  /**
   * Curtains may always be reshaped; other barriers need Advanced unlocked.
   */
  private boolean canAdjustBarrierShape(BarrierControlEntrySnapshot barrier)
  {
    return barrier != null && (this.snapshot.advancedUnlocked() || barrier.curtain());
  }

  private boolean canCycleBarrierType()
  {
    return this.snapshot.advancedUnlocked() || this.snapshot.veilsUnlocked();
  }

  /**
   * Upper diameter limit used by both the slider drawing and the drag: 176 for curtains, 88
   * otherwise, with 12 as the minimum elsewhere.
   */
  private double getDisplayedMaxDiameter(BarrierControlEntrySnapshot barrier)
  {
    return barrier != null && barrier.curtain() ? 176.0D : 88.0D;
  }

  /**
   * Default layout: (354 - 60 - 74 - 8) / 18 = 11 rows, never fewer than one.
   */
  private int getMaxVisibleExceptionRows()
  {
    return Math.max(1, (contentBottom() - (contentTop() + 74) - 8) / 18);
  }

  private String buildAccessModeSummary(BarrierControlEntrySnapshot barrier)
  {
    if (barrier.defaultPassthrough()) {
      return barrier.exceptionBlacklist()
        ? "Listed entries are blocked. Everything else passes."
        : "Everything passes. Listed entries remain explicit.";
    }
    return barrier.exceptionBlacklist()
      ? "Everything is blocked. Listed entries stay blocked too."
      : "Only listed entries pass through the shell.";
  }

  /**
   * Shell-only barriers are labelled Normal, other non-curtain barriers Empty; a null barrier also
   * reads Normal.
   */
  private String barrierTypeLabel(BarrierControlEntrySnapshot barrier)
  {
    if (barrier == null) {
      return "Normal Barrier";
    }
    if (barrier.curtain()) {
      return "Curtain";
    }
    return barrier.shellOnly() ? "Normal Barrier" : "Empty Barrier";
  }

  private boolean hasDestabilizeTargets(BarrierControlEntrySnapshot barrier)
  {
    return barrier != null && (barrier.destabilizeDomainCount() > 0 || barrier.destabilizeBarrierCount() > 0);
  }

  /**
   * Treats a missing player or capability as enough energy, so the button is only disabled when
   * the capability shows a shortfall; the 0.0001 tolerance lets 99.99995 cover a cost of 100.
   */
  private boolean hasEnoughCurseEnergy(double cost)
  {
    if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
      return true;
    }
    return this.f_96541_.f_91074_
      .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
      .map(vars -> {
        return vars.PlayerCursePower + vars.PlayerCursePowerChange >= cost - 0.0001D;
      })
      .orElse(true);
  }

  /**
   * Always lists counts and cost, then adds only the first failing reason: inactive, no targets,
   * then not enough energy.
   */
  private List<Component> buildDestabilizeTooltip(BarrierControlEntrySnapshot barrier)
  {
    List<Component> lines = new ArrayList<>();
    lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.barrier.destabilize.tooltip"));
    lines.add(Component.m_237113_("Nested Domains: " + barrier.destabilizeDomainCount()));
    lines.add(Component.m_237113_("Nested Barriers: " + barrier.destabilizeBarrierCount()));
    lines.add(Component.m_237113_("Cost: " + formatCost(barrier.destabilizeCost()) + " CE"));
    if (!barrier.active()) {
      lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.barrier.destabilize.tooltip_inactive"));
      return lines;
    }
    if (!hasDestabilizeTargets(barrier)) {
      lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.barrier.destabilize.tooltip_empty"));
      return lines;
    }
    if (!hasEnoughCurseEnergy(barrier.destabilizeCost())) {
      lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.barrier.destabilize.tooltip_no_ce"));
    }
    return lines;
  }

  /**
   * Cost is zero before initialization or while inactive; the final line reports one blocking
   * reason, with Master checked first.
   */
  private List<Component> buildTeleportTooltip(BarrierControlEntrySnapshot barrier)
  {
    List<Component> lines = new ArrayList<>();
    lines.add(Component.m_237113_(
      barrier.initialized() ? "Teleport this barrier to the typed target." : "Set this barrier's anchor target."));
    double cost = getDisplayedTeleportCost(barrier);
    lines.add(Component.m_237113_("Cost: " + formatCost(cost) + " CE"));
    if (!barrier.active()) {
      lines.add(Component.m_237113_("Inactive barriers can be moved for free."));
    }
    if (!this.snapshot.masterUnlocked()) {
      lines.add(Component.m_237113_("Master of Barriers is required."));
    } else if (barrier.shellOnly()) {
      lines.add(Component.m_237113_("Only Empty Barriers can be teleported right now."));
    } else if (barrier.active() && !hasEnoughCurseEnergy(cost)) {
      lines.add(Component.m_237115_("message.jujutsucraft_aurelionite.generic_barrier_no_ce"));
    }
    return lines;
  }

  /**
   * Estimates the cost from the current position to the typed target, with unparseable axes
   * staying put; only initialized, active barriers are charged.
   */
  private double getDisplayedTeleportCost(BarrierControlEntrySnapshot barrier)
  {
    if (barrier == null || !barrier.initialized() || !barrier.active()) {
      return 0.0D;
    }
    double targetX = parseCoordinate(this.teleportXBox, barrier.positionX());
    double targetY = parseCoordinate(this.teleportYBox, barrier.positionY());
    double targetZ = parseCoordinate(this.teleportZBox, barrier.positionZ());
    return BarrierControlService.computeBarrierTeleportCost(
      new Vec3(barrier.positionX(), barrier.positionY(), barrier.positionZ()),
      new Vec3(targetX, targetY, targetZ));
  }

  /**
   * Multiplies the size, HP, pass-through and exception factors, cuts curtains to a tenth, and
   * floors the result at 0.005 before scaling by the level's base upkeep. Default size and HP with
   * pass-through on give 0.1, or 0.01 for a curtain.
   */
  private double getDisplayedBarrierUpkeep(BarrierControlEntrySnapshot barrier)
  {
    if (barrier == null || this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
      return 0.0D;
    }
    double multiplier = getBarrierSizeUpkeepFactor(barrier)
      * getBarrierHpUpkeepFactor(barrier)
      * getBarrierPassthroughUpkeepFactor(barrier)
      * getBarrierExceptionUpkeepFactor(barrier);
    if (barrier.curtain()) {
      multiplier *= 0.10D;
    }
    multiplier = Math.max(multiplier, 0.005D);
    return GenericBarrierService.getBarrierUpkeepAmount(this.f_96541_.f_91073_, multiplier);
  }

  /**
   * Scales with the diameter squared times the height scale: twice the default diameter at height
   * 1.2 gives 4 * 1.2 = 4.8, never below 0.05. The default diameter is floored to avoid dividing
   * by zero.
   */
  private double getBarrierSizeUpkeepFactor(BarrierControlEntrySnapshot barrier)
  {
    double defaultDiameter = Math.max(GenericBarrierService.getDefaultBarrierDiameter(this.f_96541_.f_91073_), 0.0001D);
    double diameterScale = barrier.diameter() / defaultDiameter;
    double heightScale = barrier.heightScale() / 1.0D;
    return Math.max(diameterScale * diameterScale * heightScale, 0.05D);
  }

  /**
   * Adds 1.0 per 1000 HP above the reference total: 3000 HP against a reference of 1500 gives 2.5;
   * the factor floors at 0.05 and is 1.0 when no reference exists.
   */
  private double getBarrierHpUpkeepFactor(BarrierControlEntrySnapshot barrier)
  {
    if (barrier == null) {
      return 1.0D;
    }
    double defaultTotalHp = getDefaultBarrierTotalHp(barrier);
    if (defaultTotalHp <= 0.0001D) {
      return 1.0D;
    }
    return Math.max(1.0D + (barrier.totalBlockHp() - defaultTotalHp) / 1000.0D, 0.05D);
  }

  /**
   * Treats HP as proportional to hardnessTotal, so the reference is the HP at hardness 2.0: 3000
   * HP at hardness 4 gives 1500. Near-zero hardness yields 0, which disables the HP factor.
   */
  private double getDefaultBarrierTotalHp(BarrierControlEntrySnapshot barrier)
  {
    if (barrier == null || barrier.hardnessTotal() <= 0.0001D) {
      return 0.0D;
    }
    return barrier.totalBlockHp() / barrier.hardnessTotal() * 2.0D;
  }

  /**
   * Default pass-through barriers cost a tenth of the upkeep.
   */
  private double getBarrierPassthroughUpkeepFactor(BarrierControlEntrySnapshot barrier)
  {
    return barrier != null && barrier.defaultPassthrough() ? 0.10D : 1.0D;
  }

  /**
   * Exceptions currently add no cost; the factor is fixed at 1.0.
   */
  private double getBarrierExceptionUpkeepFactor(BarrierControlEntrySnapshot barrier)
  {
    return 1.0D;
  }

  /**
   * Actions guarded by the two-click confirmation; all except CLEAR_LOCAL_INTERIOR also enter the
   * pending state once sent.
   */
  private enum ConfirmableAction {
    DELETE_BARRIER,
    COLLAPSE,
    CLEAR_LOCAL_INTERIOR,
    REMOVE_EXCEPTION
  }

  private enum PanelTab {
    GENERAL("General"),
    SHAPE("Shape"),
    POSITION("Position"),
    ACCESS("Access");

    private final String label;

    PanelTab(String label) {
      this.label = label;
    }
  }

  /**
   * Slider currently being dragged; each value maps to one slider rect and one adjust action in
   * updateDraggedSlider.
   */
  private enum DragField {
    NONE,
    DIAMETER,
    HEIGHT,
    HARDNESS_TOTAL,
    HARDNESS_SHARE,
    OFFSET_X,
    OFFSET_Y,
    OFFSET_Z
  }

  /**
   * Screen-space rectangle used for both drawing and hit tests.
   */
  private record Rect(int x, int y, int width, int height) {
    /**
     * Inclusive on all four edges, so a point on a shared border matches whichever rect is tested
     * first.
     */
    private boolean contains(double mouseX, double mouseY) {
      return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
    }

    /**
     * Integer division, so odd widths centre one pixel to the left.
     */
    private int centerX() {
      return this.x + this.width / 2;
    }
  }
}

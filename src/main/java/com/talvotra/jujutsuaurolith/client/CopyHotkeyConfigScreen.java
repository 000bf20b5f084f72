/*
 * Draws a centered panel listing the player's copied techniques. Each one shows its remaining uses
 * and a hotkey button, and the expanded one also shows its moves with cost and their own hotkey
 * buttons. A click on a bind button puts one of two CaptureState objects into capture mode. Clicks
 * and key presses are offered to both capture objects first, and their callbacks send the captured
 * key code, or -1 to clear, to the server. Rendering, click handling and calcTotalHeight all use
 * the same row layout. Each technique takes SLOT_H, and only the expanded technique adds a
 * column-header row plus one SUB_SLOT_H row per move.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.CaptureState;
import com.talvotra.jujutsuaurolith.client.framework.CustomButton;
import com.talvotra.jujutsuaurolith.client.framework.GuiColors;
import com.talvotra.jujutsuaurolith.client.framework.ScrollbarHelper;
import com.talvotra.jujutsuaurolith.client.framework.SoundHelper;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CopyHotkeyConfigScreen extends Screen implements GuiColors {

	private static final int SCREEN_MARGIN = 12;
	private static final int SLOT_H = 22;
	private static final int SUB_SLOT_H = 16;
	private static final int LEFT = 12;

	private static final int HOTKEY_BUTTON_WIDTH = 30;

	private static final int DRAG_HANDLE_WIDTH = 10;

	private List<YutaCopyService.CopyEntry> copies;
	/**
	 * Technique id of the single expanded entry, or -1 when none is; since it holds one id, at
	 * most one entry shows its moves at a time.
	 */
	private int expandedTechId = -1;
	private final ScrollbarHelper scrollbar = new ScrollbarHelper();
	/**
	 * Capture ids here are the technique id in decimal; the callbacks parse it back and send
	 * either the captured key code or -1, which clears the bind.
	 */
	private final CaptureState techCapture = new CaptureState(
			(id, kc) -> AurolithNetwork.sendSetCopyHotkey(Integer.parseInt(id), kc),
			id -> AurolithNetwork.sendSetCopyHotkey(Integer.parseInt(id), -1));
	/**
	 * Capture ids are "techId:select", the same form isMoveCapturing builds; both parts are parsed
	 * back before sending, and -1 clears the bind.
	 */
	private final CaptureState moveCapture = new CaptureState(
			(id, kc) -> { String[] p = id.split(":"); AurolithNetwork.sendBindCopyMoveHotkey(Integer.parseInt(p[0]), Integer.parseInt(p[1]), kc); },
			id -> { String[] p = id.split(":"); AurolithNetwork.sendBindCopyMoveHotkey(Integer.parseInt(p[0]), Integer.parseInt(p[1]), -1); });

	/**
	 * Panel geometry set by layoutPanel; rightEdge is the inner right edge, LEFT pixels in from
	 * the border, where every hotkey button ends.
	 */
	private int panelWidth, panelHeight, cx, cy, rightEdge;

	protected CopyHotkeyConfigScreen() {
		super(Component.m_237113_(getTitleForCurrentTechnique()));
	}

	private static String getTitleForCurrentTechnique() {
		return isGetoPlayer() ? "Extraction Config" : "Copy Config";
	}

	/**
	 * True when either technique variable of the local player equals 18.0, false with no player or
	 * no capability; it is re-read on each call, so render and clicks follow changes while the
	 * screen is open.
	 */
	private static boolean isGetoPlayer() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return false;
		JujutsucraftModVariables.PlayerVariables vars = mc.f_91074_
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		return vars != null && (vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0);
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		copies = CopyClientState.getCopiesForCurrentTechnique();
		layoutPanel();
	}

	private void layoutPanel() {
		// On an 800 by 400 window the preferred size is 400 by 220, passed to fitDimension with
		// the minimums 280 and 160 and the margin; a resulting 400-wide panel gives cx 200 and
		// rightEdge 588.
		int prefW = (int) (this.f_96543_ * 0.50);
		int prefH = (int) (this.f_96544_ * 0.55);
		this.panelWidth = ScreenUtil.fitDimension(this.f_96543_, prefW, 280, SCREEN_MARGIN);
		this.panelHeight = ScreenUtil.fitDimension(this.f_96544_, prefH, 160, SCREEN_MARGIN);
		this.cx = (this.f_96543_ - this.panelWidth) / 2;
		this.cy = (this.f_96544_ - this.panelHeight) / 2;
		this.rightEdge = this.cx + this.panelWidth - LEFT;
	}

	private boolean isTechCapturing(int techId) {
		// Capture ids are strings, so the technique id is formatted the same way as when capture
		// started.
		return techCapture.isCapturing() && techCapture.getCapturingId().equals(Integer.toString(techId));
	}

	private boolean isMoveCapturing(int techId, int nativeSelect) {
		return moveCapture.isCapturing() && moveCapture.getCapturingId().equals(techId + ":" + nativeSelect);
	}

	private boolean isAnyCapturing() {
		return techCapture.isCapturing() || moveCapture.isCapturing();
	}

	private int getContentTop() {
		// The 24-pixel bands at top and bottom hold the title and hint, so the content area is
		// panelHeight - 48 tall, the figure used for every maximum-scroll calculation.
		return this.cy + 24;
	}

	private int getContentBottom() {
		return this.cy + this.panelHeight - 24;
	}

	private int getExpandedHeight(int techId) {
		// A collapsed entry adds nothing; the expanded one adds a column-header row plus one row
		// per move, e.g. 3 moves give (3 + 1) * 16 = 64.
		return techId == this.expandedTechId ? (CopyClientState.getMoveInfos(techId).size() + 1) * SUB_SLOT_H : 0;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		this.m_280273_(g);

		g.m_280509_(this.cx, this.cy, this.cx + this.panelWidth, this.cy + this.panelHeight, -267250663);
		g.m_280509_(this.cx, this.cy, this.cx + this.panelWidth, this.cy + 1, -12959928);
		g.m_280509_(this.cx, this.cy, this.cx + 1, this.cy + this.panelHeight, -12959928);
		g.m_280509_(this.cx, this.cy + this.panelHeight - 1, this.cx + this.panelWidth, this.cy + this.panelHeight, -12959928);
		g.m_280509_(this.cx + this.panelWidth - 1, this.cy, this.cx + this.panelWidth, this.cy + this.panelHeight, -12959928);
		g.m_280488_(this.f_96547_, "Copy Technique Hotkeys", this.cx + LEFT, this.cy + 6, -3091236);
		g.m_280509_(this.cx + LEFT - 4, this.cy + 18, this.cx + this.panelWidth - LEFT + 4, this.cy + 19, 0xFF000000 | 2106408);

		int contentTop = this.getContentTop();
		int contentBottom = this.getContentBottom();

		// Clips row drawing to the content area, widened DRAG_HANDLE_WIDTH to the left so the
		// surehit marker drawn 10 pixels left of the rows stays visible.
		g.m_280588_(this.cx + LEFT - DRAG_HANDLE_WIDTH, contentTop, this.rightEdge, contentBottom);

		// y starts above contentTop by the scroll offset and advances by each entry's full height,
		// including skipped entries, so later rows keep their positions.
		int y = contentTop - this.scrollbar.getOffset();
		for (int i = 0; i < this.copies.size(); i++) {
			int techId = this.copies.get(i).techniqueId;
			String name = YutaCopyService.getTechniqueDisplayName(techId);
			boolean expanded = techId == this.expandedTechId;
			int entryHeight = SLOT_H + this.getExpandedHeight(techId);

			if (y + entryHeight < contentTop || y > contentBottom) {
				y += entryHeight;
				continue;
			}

			boolean hovered = mx >= this.cx + LEFT && mx <= this.rightEdge
					&& my >= y && my < y + SLOT_H;
			int uses = CopyClientState.getRemainingUses(techId);
			// -1 remaining uses shows an infinity sign, any other value its number, each behind a
			// colour code.
			String usesStr = uses == -1 ? "§d\u221e" : "§b" + uses;

			if (hovered) {
				g.m_280509_(this.cx + LEFT, y, this.rightEdge, y + SLOT_H, 813732000);
			}

			boolean isDomainSurehit = techId == CopyClientState.getDomainSurehitTech();
			// The marker is drawn only when isGetoPlayer is false, the same condition under which
			// mouse clicks in that column change the surehit.
			if (!isGetoPlayer()) {
				g.m_280430_(this.f_96547_, Component.m_237113_(isDomainSurehit ? "●" : "○"),
					this.cx + LEFT - 10, y + 3,
					isDomainSurehit ? -5604742 : -12038568);
			}

			int textX = this.cx + LEFT + 2;
			g.m_280430_(this.f_96547_, Component.m_237113_(
					(expanded ? "▼ " : "▶ ") + name), textX, y + 3, expanded ? -9400144 : -3091236);

			g.m_280430_(this.f_96547_, Component.m_237113_(usesStr),
					this.rightEdge - HOTKEY_BUTTON_WIDTH - this.f_96547_.m_92895_(usesStr) - 6,
					y + 3, uses == -1 ? -7829249 : -10172161);

			int bk = CopyClientState.getHotkeyForTechnique(techId);
			boolean capture = this.isTechCapturing(techId);

			int bx = this.rightEdge - HOTKEY_BUTTON_WIDTH;
			boolean btnHover = mx >= bx && mx <= this.rightEdge && my >= y && my < y + SLOT_H;
			if (btnHover || capture) {
				g.m_280509_(bx, y, this.rightEdge, y + SLOT_H, 822083583);
			}
			// While this row is capturing the label is "..."; otherwise a bound key (0 or more)
			// shows its shortened name and an unbound one shows Bind.
			String bindLabel = capture ? "..." : bk >= 0 ? CustomButton.shortenHotkeyLabel(CustomButton.formatHotkeyLabel(bk)) : "Bind";
			g.m_280653_(this.f_96547_, Component.m_237113_(bindLabel),
					bx + HOTKEY_BUTTON_WIDTH / 2, y + 3,
					capture ? -9400144 : (bk >= 0 ? -9400144 : -9801088));
			y += SLOT_H;

			if (expanded) {
				// Columns are laid out from the right: CD ends just left of the bind button with
				// room for "88:88" (at least 24 pixels), and Cost ends 6 pixels left of CD with
				// room for "8888" (at least 28).
				int contentRight = this.rightEdge - HOTKEY_BUTTON_WIDTH - 8;
				int cdRight = contentRight;
				int cdWidth = Math.max(24, this.f_96547_.m_92895_("88:88"));
				int cdLeft = cdRight - cdWidth;
				int costWidth = Math.max(28, this.f_96547_.m_92895_("8888"));
				int costRight = cdLeft - 6;
				int costLeft = costRight - costWidth;

				g.m_280430_(this.f_96547_, Component.m_237113_("Name"), this.cx + LEFT + 14, y + 2, -12038568);
				g.m_280430_(this.f_96547_, Component.m_237113_("Cost"), costRight - this.f_96547_.m_92895_("Cost"), y + 2, -12038568);
				g.m_280430_(this.f_96547_, Component.m_237113_("CD"), cdRight - this.f_96547_.m_92895_("CD"), y + 2, -12038568);
				// The column-header row takes one SUB_SLOT_H, which is why getExpandedHeight
				// counts one row more than there are moves.
				y += SUB_SLOT_H;

				List<CopyClientState.MoveDisplayInfo> moveInfos = CopyClientState.getMoveInfos(techId);
				for (CopyClientState.MoveDisplayInfo info : moveInfos) {
					// Move rows are culled against bounds derived from cy and panelHeight rather
					// than the content edges; skipped rows still advance y.
					if (y + SUB_SLOT_H < this.cy + 16 || y > this.cy + this.panelHeight - LEFT - 2) {
						y += SUB_SLOT_H;
						continue;
					}
					int nativeSelect = info.select();
					String moveName = info.name();
					// Move hotkeys are looked up under "copy:techId:select", while the capture id
					// for the same move has no "copy:" prefix.
					String moveId = "copy:" + techId + ":" + nativeSelect;
					Map<String, Integer> cmMap = CopyClientState.getCopyMoveHotkeys();
					int moveKey = cmMap.getOrDefault(moveId, -1);
					String moveKeyName = moveKey >= 0 ? CustomButton.formatHotkeyLabel(moveKey) : "";

					boolean subHover = mx >= this.cx + LEFT + 6 && mx <= this.rightEdge - HOTKEY_BUTTON_WIDTH
							&& my >= y && my < y + SUB_SLOT_H;
					if (subHover) {
						g.m_280509_(this.cx + LEFT + 6, y, this.rightEdge - HOTKEY_BUTTON_WIDTH, y + SUB_SLOT_H, 404760632);
					}

					g.m_280430_(this.f_96547_, Component.m_237113_(moveName),
							this.cx + LEFT + 10, y + 3, -9801088);

					double cost = info.cost();
					// Cost is a double printed with String.valueOf, so a whole cost appears with a
					// trailing ".0", right-aligned to the Cost column.
					g.m_280430_(this.f_96547_, Component.m_237113_(String.valueOf(cost)),
							costRight - this.f_96547_.m_92895_(String.valueOf(cost)),
							y + 3, -9801088);

					g.m_280430_(this.f_96547_, Component.m_237113_("—"),
							cdRight - this.f_96547_.m_92895_("—"),
							y + 3, -12038568);

					int bx2 = this.rightEdge - HOTKEY_BUTTON_WIDTH;
					boolean onBind = mx >= bx2 && mx <= this.rightEdge && my >= y && my < y + SUB_SLOT_H;
					boolean moveCaptureActive = isMoveCapturing(techId, nativeSelect);
					if (onBind || moveCaptureActive) {
						g.m_280509_(bx2, y, this.rightEdge, y + SUB_SLOT_H, 822083583);
					}
					String mBindLabel = moveCaptureActive ? "..."
							: moveKey >= 0 ? CustomButton.shortenHotkeyLabel(moveKeyName) : "Bind";
					g.m_280653_(this.f_96547_, Component.m_237113_(mBindLabel),
							bx2 + HOTKEY_BUTTON_WIDTH / 2, y + 3,
							moveCaptureActive ? -9400144 : (moveKey >= 0 ? -9400144 : -9801088));
					// The full key name is also printed left of the button, unless capture is
					// showing "..." there.
					if (!moveKeyName.isEmpty() && !moveCaptureActive) {
						g.m_280488_(this.f_96547_, moveKeyName,
								this.rightEdge - HOTKEY_BUTTON_WIDTH - 4 - this.f_96547_.m_92895_(moveKeyName),
								y + 3, -12038568);
					}
					y += SUB_SLOT_H;
				}
			}
		}
		// Clipping ends here so the hint line and scrollbar, which lie outside the content area,
		// are drawn.
		g.m_280618_();

		if (this.isAnyCapturing()) {
			g.m_280488_(this.f_96547_, "Press a key to bind...", this.cx + LEFT, this.cy + this.panelHeight - 14, 16777130);
		} else {
			// The hint names whatever key is currently bound to the select mapping, read again
			// each frame.
			String modKeyName = CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.getKey().m_84875_().getString();
			String hint = "Hold " + modKeyName + " + press a bound key to equip that technique";
			g.m_280430_(this.f_96547_, Component.m_237113_(hint), this.cx + LEFT, this.cy + this.panelHeight - 22, -12038568);
		}

		// Example: 5 entries, one expanded with 3 moves, give 5 * 22 + 64 = 174; with panelHeight
		// 160 the visible height is 112 and the maximum scroll 62, and content that fits yields 0.
		int totalH = calcTotalHeight();
		int availH = this.panelHeight - 48;
		ScrollbarHelper.render(g, this.cx + this.panelWidth - 3, contentTop, contentBottom, totalH,
				Math.max(0, totalH - availH), this.scrollbar.getOffset(), -9400144);

		super.m_88315_(g, mx, my, pt);
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		// If either capture consumes the click, nothing below sees it and only the click sound
		// plays.
		if (techCapture.mouseClicked(button) || moveCapture.mouseClicked(button)) {
			SoundHelper.playClick(f_96541_);
			return true;
		}

		if (button == 0) {
			// Only the left button reaches the 3-pixel scrollbar track at the panel's right edge.
			int maxScroll = Math.max(0, calcTotalHeight() - (this.panelHeight - 48));
			if (this.scrollbar.mouseClicked(mx, my, button, this.cx + this.panelWidth - 3,
					this.getContentTop(), 3, this.getContentBottom() - this.getContentTop(), maxScroll)) {
				return true;
			}
		}

		if (my < this.getContentTop() || my >= this.getContentBottom()) return super.m_6375_(mx, my, button);

		// This pass checks technique header rows only, advancing by each entry's full height as
		// render does; clicks on move rows fall through to the next pass.
		int yPos = this.getContentTop() - this.scrollbar.getOffset();
		for (int i = 0; i < this.copies.size(); i++) {
			if (my >= yPos && my < yPos + SLOT_H) {
				int techId = this.copies.get(i).techniqueId;

				// The 10-pixel column left of the rows is the surehit marker; while the domain
				// expansion effect is active the change is refused with an action-bar message.
				if (!isGetoPlayer() && mx >= this.cx + LEFT - 10 && mx < this.cx + LEFT) {
					if (f_96541_.f_91074_ != null
							&& f_96541_.f_91074_.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
						f_96541_.f_91074_.m_5661_(
								Component.m_237113_("\u00a7cCannot change domain surehit while domain is active"), true);
						SoundHelper.playClick(f_96541_);
						return true;
					}
					// The server is told and the local state updated at once, so the marker moves
					// on the next frame.
					AurolithNetwork.sendSetDomainSurehit(techId);
					CopyClientState.updateDomainSurehit(techId);
					SoundHelper.playClick(f_96541_);
					return true;
				}

				int bx = this.rightEdge - HOTKEY_BUTTON_WIDTH;
				boolean onBind = mx >= bx && mx <= this.rightEdge;

				// A right-click anywhere on the header row clears the hotkey, checked before the
				// bind button and the expand toggle.
				if (button == 1) {
					AurolithNetwork.sendSetCopyHotkey(techId, -1);
					SoundHelper.playClick(f_96541_);
					return true;
				}

				if (onBind) {
					techCapture.startCapture(Integer.toString(techId));
					SoundHelper.playClick(f_96541_);
					return true;
				}

				// Collapsing shrinks the total height, so the offset is clamped to the new
				// maximum; expanding another entry resets it to 0.
				if (techId == this.expandedTechId) {
					this.expandedTechId = -1;
					this.scrollbar.clamp(calcTotalHeight() - (this.panelHeight - 48));
				} else {
					this.expandedTechId = techId;
					this.scrollbar.setOffset(0);
				}
				SoundHelper.playClick(f_96541_);
				return true;
			}
			yPos += SLOT_H + this.getExpandedHeight(this.copies.get(i).techniqueId);
		}

		// Move-row pass: each header adds SLOT_H, and under the expanded one the column-header row
		// is skipped before move rows begin.
		yPos = this.getContentTop() - this.scrollbar.getOffset();
		for (int i = 0; i < this.copies.size(); i++) {
			yPos += SLOT_H;
			int techId = this.copies.get(i).techniqueId;
			if (techId == this.expandedTechId) {
				yPos += SUB_SLOT_H;
				List<CopyClientState.MoveDisplayInfo> moveInfos = CopyClientState.getMoveInfos(techId);
				for (var info : moveInfos) {
					if (my >= yPos && my < yPos + SUB_SLOT_H) {
						int nativeSelect = info.select();
						int bx = this.rightEdge - HOTKEY_BUTTON_WIDTH;
						boolean onBind = mx >= bx && mx <= this.rightEdge;

						if (button == 1) {
							AurolithNetwork.sendBindCopyMoveHotkey(techId, nativeSelect, -1);
							SoundHelper.playClick(f_96541_);
							return true;
						}

						if (onBind) {
							moveCapture.startCapture(techId + ":" + nativeSelect);
							SoundHelper.playClick(f_96541_);
							return true;
						}

						// Clicked elsewhere on the sub-row: consume the click.
						SoundHelper.playClick(f_96541_);
						return true;
					}
					yPos += SUB_SLOT_H;
				}
			}
		}

		// A left-click on empty content collapses any expanded entry and clamps the scroll, yet
		// still reports the click as unhandled.
		if (button == 0) {
			this.expandedTechId = -1;
			this.scrollbar.clamp(calcTotalHeight() - (this.panelHeight - 48));
		}

		return false;
	}

	@Override
	public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
		// A scrollbar drag is handled first; otherwise the drag goes to the base screen.
		if (this.scrollbar.mouseDragged(my, this.getContentTop(), this.getContentBottom() - this.getContentTop(),
				this.calcTotalHeight(), Math.max(0, calcTotalHeight() - (this.panelHeight - 48)))) {
			return true;
		}
		return super.m_7979_(mx, my, button, dx, dy);
	}

	@Override
	public boolean m_6348_(double mx, double my, int button) {
		if (this.scrollbar.mouseReleased()) {
			return true;
		}
		return super.m_6348_(mx, my, button);
	}

	@Override
	public boolean m_7933_(int kc, int sc, int mod) {
		// Both captures get the key before the base screen, so a key bound during capture has no
		// other effect.
		if (techCapture.keyPressed(kc)) return true;
		if (moveCapture.keyPressed(kc)) return true;
		return super.m_7933_(kc, sc, mod);
	}

	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		// Scrolling works anywhere on the screen, since the mouse position is not checked.
		return this.scrollbar.mouseScrolled(delta, Math.max(0, calcTotalHeight() - (this.panelHeight - 48)));
	}

	private int calcTotalHeight() {
		// Uses the same formula as getExpandedHeight, so scroll limits match the drawn layout.
		int h = this.copies.size() * SLOT_H;
		if (this.expandedTechId >= 0) {
			h += (CopyClientState.getMoveInfos(this.expandedTechId).size() + 1) * SUB_SLOT_H;
		}
		return h;
	}

	@Override
	public boolean m_7043_() {
		// Returning false keeps the game running while this screen is open.
		return false;
	}
}

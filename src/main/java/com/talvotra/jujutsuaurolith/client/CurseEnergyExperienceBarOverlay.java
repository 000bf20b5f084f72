/*
 * Replaces the vanilla experience bar with a blue curse-energy bar showing the current value, and
 * draws a stack of move rows with key label, cost, name and remaining time beside it, all from the
 * experience-bar overlay pre-event. Rows come from CyclerClientState each frame. The stack's
 * position is shared static state: it is loaded lazily from a JSON file, moved by left-button drag
 * events while a CyclerScreenRefined is in drag mode, and written back on release. Each frame the
 * position is clamped to the current window.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownDisplayUtil;
import com.talvotra.jujutsuaurolith.skilltree.CursePowerMaxUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered only on the client Forge bus, so every handler below runs on the render thread and
 * the static drag fields need no locking.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CurseEnergyExperienceBarOverlay {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
	private static final ResourceLocation GUI_ICONS_LOCATION = ResourceLocation.parse("minecraft:textures/gui/icons.png");
	private static final int BAR_WIDTH = 182;
	private static final int BAR_HEIGHT = 5;
	private static final int BAR_Y_OFFSET = 32;
	private static final int CE_FILL_DARK = 0xFF003E9E;
	private static final int CE_FILL_MID = 0xFF1678FF;
	private static final int CE_FILL_LIGHT = 0xFF73D9FF;
	private static final int TEXT_COLOR = 0xFFEAF6FF;
	private static final int TEXT_SHADOW_COLOR = 0xFF061120;
	/**
	 * Default stack position: x is 6, and y puts the panel's bottom 38 px above the screen bottom.
	 */
	private static final int STACK_LEFT = 6;
	private static final int STACK_BOTTOM_MARGIN = 38;
	private static final int STACK_ROW_HEIGHT = 12;
	private static final int STACK_PADDING = 3;
	private static final int STACK_BG_COLOR = 0xB0101726;
	private static final int STACK_UNUSABLE_BG_COLOR = 0xB03A1317;
	private static final int STACK_TIME_COLOR = 0xFF8FD3FF;
	private static final int STACK_PENDING_COLOR = 0xFFE6A35C;
	private static final int STACK_KEY_COLOR = 0xFFB4DCFF;
	private static final int STACK_UNUSABLE_TEXT_COLOR = 0xFFFF8B8B;
	private static final int STACK_UNUSABLE_KEY_COLOR = 0xFFFFB0B0;
	private static final int STACK_COST_COLOR = 0xFFD4C87C;
	private static final int STACK_KEY_MIN_WIDTH = 26;
	
	/**
	 * Minimum gap kept between the stack and every screen edge when a saved or dragged position is
	 * clamped.
	 */
	private static final int PANEL_MARGIN = 4;
	
	/**
	 * Set before the file is read, so a missing or broken file is tried only once per session.
	 */
	private static boolean layoutLoaded;
	/**
	 * Integer.MIN_VALUE means no saved position, so the default is used; writeLayout saves nothing
	 * while either coordinate still holds it.
	 */
	private static int savedStackX = Integer.MIN_VALUE;
	private static int savedStackY = Integer.MIN_VALUE;
	private static boolean draggingStack;
	/**
	 * Cursor offset from the panel's top-left corner at press time, so the panel does not jump to
	 * put its corner under the cursor.
	 */
	private static int dragOffsetX;
	private static int dragOffsetY;
	
	private CurseEnergyExperienceBarOverlay() {
	}
	
	@SubscribeEvent
	public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
		// While the cycler overlay is visible, the event is not cancelled, so the vanilla
		// experience bar draws and the stack is hidden.
		if (CyclerClientState.isOverlayVisible()) return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;
		
		// Only the experience-bar slot is cancelled and replaced; the cooldown stack is drawn here
		// too, so it appears only when that overlay is rendered.
		if (!event.getOverlay().id().equals(VanillaGuiOverlay.EXPERIENCE_BAR.id())) return;
		event.setCanceled(true);
		
		renderCurseEnergyBar(event.getGuiGraphics(), minecraft);
		renderCooldownStack(event.getGuiGraphics(), minecraft);
	}
	
	private static void renderCurseEnergyBar(GuiGraphics guiGraphics, Minecraft minecraft) {
		LocalPlayer player = minecraft.f_91074_;
		if (player == null) return;

		JujutsucraftModVariables.PlayerVariables vars =
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (vars == null) return;
		
		double maxCurseEnergy = CursePowerMaxUtil.getEffectiveMax(player);
		if (maxCurseEnergy <= 0.0D) return;
		// The pending change is added before clamping, so the bar previews the value after it;
		// e.g. power 180 plus change 40 with max 200 shows 200.
		double currentCurseEnergy = Mth.m_14008_(vars.PlayerCursePower + vars.PlayerCursePowerChange, 0.0D, maxCurseEnergy);
		
		// E.g. 50 of 200 gives 0.25 * 182 = 45.5, which rounds to 46 filled pixels.
		int filled = (int) Math.round((currentCurseEnergy / maxCurseEnergy) * BAR_WIDTH);
		// Centres the 182 px bar: a width of 427 gives (427 - 182) / 2 = 122 with integer
		// division.
		int left = (minecraft.m_91268_().m_85445_() - BAR_WIDTH) / 2;
		int top = minecraft.m_91268_().m_85446_() - BAR_Y_OFFSET + 3;
		
		RenderSystem.enableBlend();
		// Draws the 182x5 region of the icons texture at u=0, v=64 as the empty bar, then overlays
		// the fill on top of it.
		guiGraphics.m_280163_(GUI_ICONS_LOCATION, left, top, 0.0F, 64.0F, BAR_WIDTH, BAR_HEIGHT, 256, 256);
		if (filled > 0) {
			drawBlueExperienceFill(guiGraphics, left, top, filled);
		}
		RenderSystem.disableBlend();
		
		drawCenteredCeText(guiGraphics, minecraft, left, top, currentCurseEnergy);
	}
	
	private static void drawBlueExperienceFill(GuiGraphics guiGraphics, int left, int top, int filled) {
		// Clamps the fill to the bar width, so an oversized value can never draw past the bar.
		int right = left + Mth.m_14045_(filled, 0, BAR_WIDTH);
		if (right <= left) return;

		// Vanilla-like 5px bar layout with blue gradients and segment seams.
		drawClampedFill(guiGraphics, left + 1, right, top, 1, CE_FILL_LIGHT);
		drawClampedFill(guiGraphics, left, right, top + 1, 1, CE_FILL_MID);
		drawClampedFill(guiGraphics, left, right, top + 2, 2, CE_FILL_MID);
		drawClampedFill(guiGraphics, left + 1, right, top + 4, 1, CE_FILL_DARK);

		// Dark 1 px seams every 10 px starting 9 px in (x = left+9, left+19, ...), drawn only
		// within the filled part and cut at its right edge.
		for (int x = left + 9; x < right; x += 10) {
			guiGraphics.m_280509_(x, top + 1, Math.min(x + 1, right), top + 5, CE_FILL_DARK);
		}
	}

	/**
	 * Fills one row from rowLeft to right and caps it at 182 px from rowLeft; it draws nothing
	 * when the row would be empty.
	 */
	private static void drawClampedFill(GuiGraphics guiGraphics, int rowLeft, int right, int y, int height, int color) {
		int clampedRight = Math.min(right, rowLeft + BAR_WIDTH);
		if (clampedRight <= rowLeft) return;
		guiGraphics.m_280509_(rowLeft, y, clampedRight, y + height, color);
	}
	
	private static void drawCenteredCeText(GuiGraphics guiGraphics, Minecraft minecraft, int left, int top, double currentCurseEnergy) {
		// The value is rounded to a whole number, e.g. 45.6 is shown as 46.
		String ceText = Integer.toString((int) Math.round(currentCurseEnergy));
		Component component = Component.m_237113_(ceText);
		int textX = left + (BAR_WIDTH / 2) - (minecraft.f_91062_.m_92852_(component) / 2);
		int textY = top - 2;
		// Outlined text for readability across dark and bright backgrounds.
		guiGraphics.m_280614_(minecraft.f_91062_, component, textX - 1, textY, TEXT_SHADOW_COLOR, false);
		guiGraphics.m_280614_(minecraft.f_91062_, component, textX + 1, textY, TEXT_SHADOW_COLOR, false);
		guiGraphics.m_280614_(minecraft.f_91062_, component, textX, textY - 1, TEXT_SHADOW_COLOR, false);
		guiGraphics.m_280614_(minecraft.f_91062_, component, textX, textY + 1, TEXT_SHADOW_COLOR, false);
		guiGraphics.m_280614_(minecraft.f_91062_, component, textX, textY, TEXT_COLOR, false);
	}

	/**
	 * Each row's background is only as wide as its own content, so rows have ragged right edges;
	 * the panel rect uses the widest row for clamping and hit testing.
	 */
	private static void renderCooldownStack(GuiGraphics guiGraphics, Minecraft minecraft) {
		List<CyclerClientState.HudOffMoveEntry> entries = CyclerClientState.getHudOffMoveEntries();

		if (entries.isEmpty()) return;
		Rect panelRect = getStackRect(minecraft, entries);
		int y = panelRect.y;
		for (CyclerClientState.HudOffMoveEntry entry : entries) {
			// A pending cooldown takes precedence over the remaining time and is drawn in the
			// pending colour.
			int displayedTicks = entry.pendingCooldownTicks() > 0 ? entry.pendingCooldownTicks() : entry.remainingTicks();
			String timeText = TechniqueCooldownDisplayUtil.formatTicksAsSeconds(displayedTicks);
			boolean isPending = entry.pendingCooldownTicks() > 0;
			String costText = entry.displayCost() > 0 ? String.valueOf(entry.displayCost()) : "";
			Component keyComponent = Component.m_237113_(entry.bindingLabel());
			Component nameComponent = Component.m_237113_(entry.displayName());
			Component timeComponent = Component.m_237113_(timeText);
			Component costComponent = Component.m_237113_(costText);
			int keyWidth = Math.max(STACK_KEY_MIN_WIDTH, minecraft.f_91062_.m_92852_(keyComponent));
			int nameWidth = minecraft.f_91062_.m_92852_(nameComponent);
			int timeWidth = timeText.isEmpty() ? 0 : minecraft.f_91062_.m_92852_(timeComponent);
			int costWidth = costText.isEmpty() ? 0 : minecraft.f_91062_.m_92852_(costComponent);
			// The 6 paddings cover the gaps around the four fields; e.g. key 26, name 40, no cost,
			// time 20 gives 26+40+0+20+18+2 = 106.
			int rowWidth = keyWidth + nameWidth + costWidth + timeWidth + STACK_PADDING * 6 + 2;
			int rowRight = panelRect.x + rowWidth;
			int rowBottom = y + STACK_ROW_HEIGHT;
			int backgroundColor = entry.usable() ? STACK_BG_COLOR : STACK_UNUSABLE_BG_COLOR;
			guiGraphics.m_280509_(panelRect.x, y, rowRight, rowBottom, backgroundColor);
			int textY = y + STACK_PADDING;
			int keyX = panelRect.x + STACK_PADDING;
			int costX = keyX + keyWidth + STACK_PADDING * 2;
			// Without a cost the name starts where the cost would have been, so no empty gap is
			// left.
			int nameX = costX + (costText.isEmpty() ? 0 : costWidth + STACK_PADDING * 2);
			// Time is right-aligned against the row's own right edge, 3 px inside it.
			int timeX = rowRight - STACK_PADDING - timeWidth;
			guiGraphics.m_280614_(minecraft.f_91062_, keyComponent, keyX, textY, entry.usable() ? STACK_KEY_COLOR : STACK_UNUSABLE_KEY_COLOR, false);
			if (!costText.isEmpty()) {
				guiGraphics.m_280614_(minecraft.f_91062_, costComponent, costX, textY, STACK_COST_COLOR, false);
			}
			int nameColor = entry.usable() ? switch (entry.displayType()) {
				case PHYSICAL -> STACK_PENDING_COLOR;
				case TECHNIQUE -> STACK_TIME_COLOR;
				case PUNCH -> 0xFFC4CBD4;
				case DOMAIN -> 0xFF6080D8;
				case NEUTRAL -> 0xFFEAF6FF;
			} : STACK_UNUSABLE_TEXT_COLOR;
			guiGraphics.m_280614_(minecraft.f_91062_, nameComponent, nameX, textY, nameColor, false);
			if (!timeText.isEmpty()) {
				guiGraphics.m_280614_(minecraft.f_91062_, timeComponent, timeX, textY, isPending ? STACK_PENDING_COLOR : STACK_TIME_COLOR, false);
			}
			// Rows are 12 px tall with a 2 px gap, matching computeTotalHeight.
			y += STACK_ROW_HEIGHT + 2;
		}
	}

	@SubscribeEvent
	public static void onScreenMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
		if (event.getButton() != 0) return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (!canDragHudOffMoves(minecraft)) return;
		Rect rect = getStackRect(minecraft, CyclerClientState.getHudOffMoveEntries());
		// The hit test uses inclusive edges, so a click exactly on the right or bottom edge still
		// starts a drag.
		if (!rect.contains(event.getMouseX(), event.getMouseY())) return;
		draggingStack = true;
		dragOffsetX = (int) Math.round(event.getMouseX()) - rect.x;
		dragOffsetY = (int) Math.round(event.getMouseY()) - rect.y;
		// Cancelling keeps the screen underneath from also handling the click that grabs the
		// panel.
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onScreenMouseDragged(ScreenEvent.MouseDragged.Pre event) {
		if (!draggingStack || event.getMouseButton() != 0) return;
		Minecraft minecraft = Minecraft.m_91087_();
		// Dragging ends if drag mode is left or the stack empties mid-drag, and the position is
		// not saved then.
		if (!canDragHudOffMoves(minecraft)) {
			draggingStack = false;
			return;
		}
		List<CyclerClientState.HudOffMoveEntry> entries = CyclerClientState.getHudOffMoveEntries();
		if (entries.isEmpty()) {
			draggingStack = false;
			return;
		}
		int rowWidth = computeMaxRowWidth(minecraft, entries);
		int totalHeight = computeTotalHeight(entries);
		int maxX = Math.max(PANEL_MARGIN, minecraft.m_91268_().m_85445_() - rowWidth - PANEL_MARGIN);
		int maxY = Math.max(PANEL_MARGIN, minecraft.m_91268_().m_85446_() - totalHeight - PANEL_MARGIN);
		// Writes straight into the saved fields, so the next frame draws at the new spot even
		// before release, clamped by the same rules as getStackRect.
		savedStackX = Mth.m_14045_((int) Math.round(event.getMouseX()) - dragOffsetX, PANEL_MARGIN, maxX);
		savedStackY = Mth.m_14045_((int) Math.round(event.getMouseY()) - dragOffsetY, PANEL_MARGIN, maxY);
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onScreenMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
		if (!draggingStack || event.getButton() != 0) return;
		draggingStack = false;
		// Persists only on release, not on every drag step.
		writeLayout();
		event.setCanceled(true);
	}

	private static boolean canDragHudOffMoves(Minecraft minecraft) {
		if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return false;
		boolean inDragMode = (minecraft.f_91080_ instanceof CyclerScreenRefined cs && cs.isInDragMode())
			|| (minecraft.f_91080_ instanceof CyclerScreenRefined csr && csr.isInDragMode());
		// The stack can be dragged only while it would be drawn: a player exists, the f_92062_
		// option is off, the cycler overlay is hidden and there are entries.
		return inDragMode && !CyclerClientState.isOverlayVisible() && !CyclerClientState.getHudOffMoveEntries().isEmpty();
	}

	/**
	 * Recomputed on each call from the current entries and window size; clamping does not change
	 * the saved values, so a resize or shrink does not lose the stored position.
	 */
	private static Rect getStackRect(Minecraft minecraft, List<CyclerClientState.HudOffMoveEntry> entries) {
		ensureLayoutLoaded();
		int totalHeight = computeTotalHeight(entries);
		int rowWidth = computeMaxRowWidth(minecraft, entries);
		int defaultX = STACK_LEFT;
		int defaultY = minecraft.m_91268_().m_85446_() - STACK_BOTTOM_MARGIN - totalHeight;
		int left = savedStackX == Integer.MIN_VALUE ? defaultX : savedStackX;
		int top = savedStackY == Integer.MIN_VALUE ? defaultY : savedStackY;
		// Math.max keeps the bound at or above the margin, so a panel wider or taller than the
		// screen is pinned at 4 rather than given an inverted range.
		int maxX = Math.max(PANEL_MARGIN, minecraft.m_91268_().m_85445_() - rowWidth - PANEL_MARGIN);
		int maxY = Math.max(PANEL_MARGIN, minecraft.m_91268_().m_85446_() - totalHeight - PANEL_MARGIN);
		left = Mth.m_14045_(left, PANEL_MARGIN, maxX);
		top = Mth.m_14045_(top, PANEL_MARGIN, maxY);
		return new Rect(left, top, rowWidth, totalHeight);
	}

	private static int computeTotalHeight(List<CyclerClientState.HudOffMoveEntry> entries) {
		// n rows plus n-1 gaps: 3 entries give 3*12 + 2*2 = 40, and an empty list gives 0.
		return entries.size() * STACK_ROW_HEIGHT + Math.max(entries.size() - 1, 0) * 2;
	}

	/**
	 * Must repeat renderCooldownStack's width formula exactly, or the hit box and clamp would not
	 * match the drawn rows.
	 */
	private static int computeMaxRowWidth(Minecraft minecraft, List<CyclerClientState.HudOffMoveEntry> entries) {
		int maxWidth = 0;
		for (CyclerClientState.HudOffMoveEntry entry : entries) {
			int displayedTicks = entry.pendingCooldownTicks() > 0 ? entry.pendingCooldownTicks() : entry.remainingTicks();
			String timeText = TechniqueCooldownDisplayUtil.formatTicksAsSeconds(displayedTicks);
			String costText = entry.displayCost() > 0 ? String.valueOf(entry.displayCost()) : "";
			int keyWidth = Math.max(STACK_KEY_MIN_WIDTH, minecraft.f_91062_.m_92852_(Component.m_237113_(entry.bindingLabel())));
			int nameWidth = minecraft.f_91062_.m_92852_(Component.m_237113_(entry.displayName()));
			int timeWidth = timeText.isEmpty() ? 0 : minecraft.f_91062_.m_92852_(Component.m_237113_(timeText));
			int costWidth = costText.isEmpty() ? 0 : minecraft.f_91062_.m_92852_(Component.m_237113_(costText));
			maxWidth = Math.max(maxWidth, keyWidth + nameWidth + costWidth + timeWidth + STACK_PADDING * 6 + 2);
		}
		return maxWidth;
	}

	private static void ensureLayoutLoaded() {
		if (layoutLoaded) return;
		layoutLoaded = true;
		Path path = getLayoutPath();
		if (!Files.exists(path)) return;

		try (Reader reader = Files.newBufferedReader(path)) {
			LayoutData data = GSON.fromJson(reader, LayoutData.class);
			// An empty file makes Gson return null, and the defaults stay in place.
			if (data == null) return;
			savedStackX = data.x;
			savedStackY = data.y;
		} catch (IOException | RuntimeException ignored) {
			// Invalid config is non-fatal; we fall back to defaults.
		}
	}

	/**
	 * Loads first, so a save never runs against state that has not been read from the file yet.
	 */
	private static void writeLayout() {
		ensureLayoutLoaded();
		if (savedStackX == Integer.MIN_VALUE || savedStackY == Integer.MIN_VALUE) return;
		Path path = getLayoutPath();

		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path)) {
				GSON.toJson(new LayoutData(savedStackX, savedStackY), writer);
			}
		} catch (IOException ignored) {
			// Saving is best effort and should not disrupt gameplay.
		}
	}

	/**
	 * Resolves config/jujutsucraft_aurelionite/hud_off_moves.json under the directory held by
	 * f_91069_.
	 */
	private static Path getLayoutPath() {
		return Minecraft.m_91087_().f_91069_.toPath()
			.resolve("config")
			.resolve("jujutsucraft_aurelionite")
			.resolve("hud_off_moves.json");
	}

	private record LayoutData(int x, int y) {
	}

	private record Rect(int x, int y, int width, int height) {
		private boolean contains(double mouseX, double mouseY) {
			return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
		}
	}
}

/*
 * Draws a guard health bar above the left HUD stack after the vanilla hotbar overlay, using
 * current and maximum guard HP from GuardHealthClientState. onRenderGui filters the event and the
 * state, renderGuardBar turns the HP ratio into a pixel width and draws four rectangles, and
 * computeGuardBarTop places the bar from Forge's left height, read through ForgeGuiAccessor and
 * never below computeMinimumLeftHudHeight.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.mixin.client.ForgeGuiAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GuardHealthOverlay {
    private static final int BAR_WIDTH = 82;
    private static final int BAR_HEIGHT = 3;
    private static final int HIGHLIGHT_HEIGHT = 1;
    private static final int VANILLA_LEFT_HUD_MARGIN = 91;
    private static final int BAR_GAP_ABOVE_STACK = 4;
    private static final int HUD_ROW_HEIGHT = 10;
    private static final int OUTLINE_COLOR = 0xFF140A05;
    private static final int BACKGROUND_COLOR = 0xCC2A160D;
    private static final int FILL_COLOR = 0xFFE08B2D;
    private static final int FILL_HIGHLIGHT_COLOR = 0xFFFFD089;

    private GuardHealthOverlay() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91074_.m_7500_()) {
            return;
        }

        // Post fires for every overlay, and matching HOTBAR draws the bar once per frame, after
        // the hotbar.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }

        final double maxGuardHp = GuardHealthClientState.getMaxGuardHp();
        // A max of zero or less leaves nothing to show and also keeps the later division by
        // maxGuardHp away from zero.
        if (maxGuardHp <= 0.0) {
            return;
        }

        renderGuardBar(event.getGuiGraphics(), minecraft, GuardHealthClientState.getCurrentGuardHp(), maxGuardHp);
    }

    private static void renderGuardBar(GuiGraphics guiGraphics, Minecraft minecraft, double currentGuardHp, double maxGuardHp) {
        final int guiWidth = minecraft.m_91268_().m_85445_();
        final int guiHeight = minecraft.m_91268_().m_85446_();
        final int left = guiWidth / 2 - VANILLA_LEFT_HUD_MARGIN;
        final int top = computeGuardBarTop(minecraft, guiHeight);
        // The ratio is clamped to 0..1 and then scaled to 82 pixels: 30 of 60 HP gives 41, 90 of
        // 60 gives 82, and negative HP gives 0.
        final int filled = (int) Math.round(Math.max(0.0, Math.min(currentGuardHp / maxGuardHp, 1.0)) * BAR_WIDTH);

        // The outline box is one pixel larger on every side and drawn before the background, so
        // only a one-pixel border of it stays visible.
        guiGraphics.m_280509_(left - 1, top - 1, left + BAR_WIDTH + 1, top + BAR_HEIGHT + 1, OUTLINE_COLOR);
        guiGraphics.m_280509_(left, top, left + BAR_WIDTH, top + BAR_HEIGHT, BACKGROUND_COLOR);
        // The fill and its one-pixel top highlight are drawn only when some width is filled.
        if (filled > 0) {
            guiGraphics.m_280509_(left, top, left + filled, top + BAR_HEIGHT, FILL_COLOR);
            guiGraphics.m_280509_(left, top, left + filled, top + HIGHLIGHT_HEIGHT, FILL_HIGHLIGHT_COLOR);
        }
    }

    private static int computeGuardBarTop(Minecraft minecraft, int guiHeight) {
        final int minimumLeftHudHeight = computeMinimumLeftHudHeight(minecraft.f_91074_);
        if (minecraft.f_91065_ instanceof ForgeGui forgeGui) {
            final int leftHeight = Math.max(((ForgeGuiAccessor) forgeGui).aurolith$getLeftHeight(), minimumLeftHudHeight);
            // Example: guiHeight 240 and leftHeight 39 give 240 - 39 - 10 - 3 - 4 = 184.
            return guiHeight - leftHeight - HUD_ROW_HEIGHT - BAR_HEIGHT - BAR_GAP_ABOVE_STACK;
        }

        // Without a ForgeGui there is no left height to read, so only the computed minimum is
        // used.
        return guiHeight - minimumLeftHudHeight - HUD_ROW_HEIGHT - BAR_HEIGHT - BAR_GAP_ABOVE_STACK;
    }

    private static int computeMinimumLeftHudHeight(Player player) {
        if (player == null) {
            return 39;
        }

        // Rows come from the sum of the two player values at 20 per row, so a sum of 20 gives 1
        // row and 60 gives 3.
        final int healthRows = Mth.m_14167_((player.m_21233_() + player.m_6103_()) / 2.0F / 10.0F);
        // Row height drops one pixel for each row past two, floored at 3: 3 rows give 9 and 1 row
        // gives 11.
        final int rowHeight = Math.max(HUD_ROW_HEIGHT - (healthRows - 2), 3);
        int baseHeight = 39;
        // Each row past the first adds rowHeight, so 3 rows give 39 + 2 * 9 = 57 and 1 row stays
        // at 39.
        baseHeight += Math.max(healthRows - 1, 0) * rowHeight;
        return baseHeight;
    }
}

/*
 * Draws a second debug panel showing the Ryu pool and the figures derived from its multiplier,
 * read from RyuPoolClientState. It draws only after the vanilla debug-text overlay, and only while
 * a sync has arrived in the last three seconds. Details appear only when the local technique value
 * rounds to 12 and both the domain-expansion effect and the synced domain flag are on; otherwise a
 * single inactive line is shown.
 */
package com.talvotra.jujutsuaurolith.client;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus
		.FORGE, value = Dist.CLIENT)
public final class RyuPoolDebugOverlay {
	/** Placed below {@link GuardDebugOverlay}'s panel so both panels can show simultaneously without overlapping. */
	private static final int LEFT = 8;
	private static final int TOP = 110;
	private static final int LINE_HEIGHT = 10;
	private static final int TEXT_COLOR = 0xFF5AD1C8;
	private static final int DIM_COLOR = 0xFF9A9A9A;
	private static final int BACKGROUND_COLOR = 0xA0101010;

	private RyuPoolDebugOverlay() {}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
			return;
		}
		if (!RyuPoolClientState.isFresh()) {
			return;
		}
		if (!event.getOverlay().id().equals(VanillaGuiOverlay.DEBUG_TEXT.id())) {
			return;
		}

		// If the capability is absent the value is -1, which never rounds to 12, so the panel
		// falls back to the inactive line.
		double technique = mc.f_91074_
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> c.PlayerCurseTechnique)
				.orElse(-1.0);
		boolean isRyu = Math.round(technique) == 12;
		boolean domain = mc.f_91074_
				.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) && RyuPoolClientState
				.isDomainActive();

		String[] lines;
		if (!isRyu || !domain) {
			lines = new String[]{"ryu pool: inactive (need Ryu CT + domain)"};
		}
		else {
			double pool = RyuPoolClientState.getPool();
			double mult = RyuPoolClientState.getMult();

			// All figures scale with mult: for mult 0.5 this shows x1.50, +9.0 expl and +0.9 proj
			// (0.875 rounded half-up), and the last line reads 1x→2x.
			lines = new String[]{
					"ryu pool: " + String.format("%.1f", pool) + " CE",
					"GB1 max: x" + String.format("%.2f", 1.0 + mult) + "  +" + String.format("%.1f", 18.0 * mult) + " expl / +" + String.format("%.1f", 1.75 * mult) + " proj",
					"domain: ON \u00b7 taxed: " + RyuPoolClientState.getTaxedCount() + " \u00b7 scales 1x\u2192" + String.format("%.0f", 1.0 + mult) + "x with charge"
			};
		}

		GuiGraphics graphics = event.getGuiGraphics();
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, mc.f_91062_.m_92895_(line));
		}
		int height = lines.length * LINE_HEIGHT + 6;
		// Unlike the guard panel, the box top follows TOP (107 here), so a single inactive line
		// gives a box from y 107 to 123.
		graphics.m_280509_(5, TOP - 3, LEFT + width + 3, TOP + height - 3, BACKGROUND_COLOR);

		for (int i = 0; i < lines.length; i++) {
			graphics.m_280488_(mc.f_91062_, lines[i], LEFT, TOP + i * LINE_HEIGHT, i == 0 ?
					TEXT_COLOR : DIM_COLOR);
		}
	}
}

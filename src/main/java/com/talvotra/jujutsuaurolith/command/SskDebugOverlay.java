/*
 * Draws a client-side debug panel in the top-left corner after the GUI overlay renders, but only
 * while SskDebugCommand.overlayEnabled is set. It reads the local player's persistent "skill" and
 * "cnt6" values and classifies the skill as barrage or not. It then derives a bonus-damage
 * fraction and multiplies it by the player's max health. It prints the inputs, the rate, where the
 * rate came from and the resulting damage as four text rows.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side HUD overlay showing live SSK state.
 * Renders only when {@link SskDebugCommand#overlayEnabled} is true.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", value = Dist.CLIENT)
public final class SskDebugOverlay {

    private SskDebugOverlay() {}

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // This static flag is the only switch, so the overlay costs nothing per frame while it is
        // off.
        if (!SskDebugCommand.overlayEnabled) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // The second field checked is the font passed to every draw call below, so rendering stops
        // if either the player or the font is missing.
        if (player == null || mc.f_91062_ == null) return;

        GuiGraphics g = event.getGuiGraphics();

        double skillRaw = player.getPersistentData().m_128459_("skill");
        double cnt6 = player.getPersistentData().m_128459_("cnt6");
        // The suffix is the last two digits of the rounded absolute skill id, e.g. 3105 gives 5
        // and -1402 gives 2.
        long suffix = Math.abs(Math.round(skillRaw)) % 100L;

        // 3105 counts as barrage only through the exact match, since its suffix is 5; any id
        // ending in 02 or 93 also counts.
        boolean isBarrage = skillRaw == 3105.0
                || suffix == 2L
                || suffix == 93L;

        // Barrage skills use the gamerule fraction when it is set; otherwise the fraction scales with cnt6
        float fraction;
        if (isBarrage) {
            float grFraction = AurolithGameRules.sskBarragFraction(player.m_9236_());
            // A gamerule value of zero or less falls back to the same cnt6 scale as non-barrage
            // skills.
            fraction = grFraction > 0.0f
                    ? grFraction
                    : 0.025F
                    + (float) Math.min(cnt6, 5.0)
                    / 5.0F
                    * 0.025F;
        } else {
            // The fraction scales linearly from 0.025 at cnt6 0 to 0.05 at cnt6 5 or above, e.g.
            // cnt6 2.5 gives 0.025 + 0.5 * 0.025 = 0.0375. The value is only capped above, so a
            // negative cnt6 drops it below 0.025.
            fraction = 0.025F
                    + (float) Math.min(cnt6, 5.0)
                    / 5.0F
                    * 0.025F;
        }

        float maxHp = player.m_21233_();
        // With 20 max health and a fraction of 0.0375 this shows about 0.8 damage, and the rate
        // line shows 3.75%.
        float bonusDamage = maxHp * fraction;
        double ratePct = (double) fraction * 100.0;

        // The gamerule is read again so the source label matches the branch that chose the
        // fraction.
        float gameruleOverride = isBarrage ? AurolithGameRules.sskBarragFraction(player.m_9236_()) : 0.0f;
        String rateSource = isBarrage && gameruleOverride > 0.0f
                ? "§6barrag(gr)"
                : isBarrage ? "§6barrag" : "§bcnt6-scale";

        // Rows are 10 pixels apart at x 4, and the § codes inside the strings recolor parts of
        // each line.
        g.m_280614_(mc.f_91062_, Component.m_237113_("§7[§bSSK§7]"), 4, 4, 0xE0E0E0, false);
        g.m_280614_(mc.f_91062_, Component.m_237113_(String.format(
                "skill §b%.0f  suffix §b%d  cnt6 §b%.3f", skillRaw, suffix, cnt6)), 4, 14, 0xE0E0E0, false);
        g.m_280614_(mc.f_91062_, Component.m_237113_(String.format(
                "rate %s §7(§f%.2f%%§7)", rateSource, ratePct)), 4, 24, 0xE0E0E0, false);
        g.m_280614_(mc.f_91062_, Component.m_237113_(String.format(
                "fraction §b%.4f  §7~§f%.1f §7damage", fraction, bonusDamage)), 4, 34, 0xE0E0E0, false);
    }
}

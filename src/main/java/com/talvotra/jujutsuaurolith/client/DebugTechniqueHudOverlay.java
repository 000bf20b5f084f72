/*
 * Draws a debug text panel at the bottom right of the HUD after the game GUI renders, while the
 * public visible flag is set. It combines values pushed in through updateData with the player's
 * current technique and selection, which are read from the capability each frame. It also derives
 * a charge percentage and a damage multiplier from cnt6. Logging out hides the panel and zeroes
 * the pushed values.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.HudLayout;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.util.TechniqueNames;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows live technique debug values in an on-screen panel.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class DebugTechniqueHudOverlay {
    /**
     * Toggled from outside; onRenderGui checks it before any other work.
     */
    public static boolean visible = false;

    private static double syncSkill = 0;
    private static double syncCnt5 = 0;
    private static double syncCnt6 = 0;
    private static double syncAtkBase = 0;
    private static String syncMoveId = "";

    private DebugTechniqueHudOverlay() {}

    /**
     * Values persist until the next call or logout, and a null move id is stored as "" so the Move
     * line prints without "null".
     */
    public static void updateData(double skill, double cnt5, double cnt6, double atkBase, String moveId) {
        syncSkill = skill;
        syncCnt5 = cnt5;
        syncCnt6 = cnt6;
        syncAtkBase = atkBase;
        syncMoveId = moveId != null ? moveId : "";
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        visible = false;
        syncSkill = 0; syncCnt5 = 0; syncCnt6 = 0; syncAtkBase = 0; syncMoveId = "";
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!visible) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drawing is also skipped when there is no player, when the options flag f_92062_ is set,
        // or when any screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        if (mc.f_91080_ != null) {
            return;
        }

        LocalPlayer player = mc.f_91074_;
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // Live technique state from capability
        int ct = 0, select = -1;
        Optional<JujutsucraftModVariables.PlayerVariables> opt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve();
        if (opt.isPresent()) {
            // The SecondTechnique flag picks which stored technique id is shown; both are doubles
            // rounded to int, and 0 prints as "none". Without the capability, CT shows 0 and
            // Select shows -1.
            ct = (int) Math.round(opt.get().SecondTechnique ? opt.get().PlayerCurseTechnique2 : opt.get().PlayerCurseTechnique);
            select = (int) Math.round(opt.get().PlayerSelectCurseTechnique);
        }

        // Live calculated values from server
        double skill = syncSkill;
        double cnt5 = syncCnt5;
        double cnt6 = syncCnt6;
        double atkBase = syncAtkBase;

        // Client-side fallback while full manifestation is active
        if (skill == 0 && player.m_21023_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get())) {
            skill = 511.0;
        }

        // Calculated chargePct from cnt6
        double chargePct = Math.min(Math.max((cnt6 / 5.0) * 100.0, 0), 100.0);
        double chargeDamageMul = 1.0 + (Math.max(cnt6, 0) * 0.1);

        String ctName = ct > 0 ? getTechniqueName(ct) : "none";
        List<String> lines = List.of(
                "CT: [" + ct + "] " + ctName,
                "Select: " + select,
                "Skill: " + (int) skill,
                "Move: " + syncMoveId,
                "cnt5: " + String.format(Locale.ROOT, "%.1f", cnt5),
                "Charge: " + String.format(Locale.ROOT, "%.0f%%", chargePct) + " (" + String.format(Locale.ROOT, "%.1f", cnt6) + "/5.0 assumed)",
                "Charge x: " + String.format(Locale.ROOT, "%.2f", chargeDamageMul),
                "ATK Base: " + String.format(Locale.ROOT, "%.2f", atkBase)
        );

        // The box size follows the text: it is as wide as the widest line plus 5 pixels of padding
        // on each side. Each line takes the font height plus 2, and 6 extra pixels of height leave
        // 4 above the first line and 2 below the last.
        int lineH = mc.f_91062_.f_92710_ + 2;
        double baseW = 0;
        for (String l : lines) {
            double w = mc.f_91062_.m_92895_(l);
            if (w > baseW) baseW = w;
        }
        int boxW = (int) baseW + 10;
        int boxH = lines.size() * lineH + 6;

        HudLayout.Position position = HudLayout.resolve(HudLayout.Anchor.BOTTOM_RIGHT, sw, sh, boxW, boxH, 4);
        int x = position.x(), y = position.y();
        event.getGuiGraphics().m_280509_(x, y, x + boxW, y + boxH, 0xCC111111);
        // A one-pixel lighter strip is drawn over the top edge of the dark background.
        event.getGuiGraphics().m_280509_(x, y, x + boxW, y + 1, 0xFF555555);

        int ty = y + 4;
        for (String l : lines) {
            event.getGuiGraphics().m_280614_(mc.f_91062_, Component.m_237113_(l), x + 5, ty, 0xFFD0D4DC, false);
            ty += lineH;
        }
    }

    private static String getTechniqueName(int id) {
        return TechniqueNames.displayName(id);
    }
}

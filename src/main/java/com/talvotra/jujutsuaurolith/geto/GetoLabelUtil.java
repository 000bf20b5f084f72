package com.talvotra.jujutsuaurolith.geto;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class GetoLabelUtil {

    private GetoLabelUtil() {}

    /**
     * Check if the local player currently has Geto's technique equipped,
     * i.e. technique id 18 as primary or secondary cursed technique.
     */
    public static boolean isGetoTechniqueActive() {
        // Client-only: it reads the local player through Minecraft, so it must not run on a
        // dedicated server.
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // With no local player yet, such as before joining a world, the result is false.
        if (player == null) return false;
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return false;
        // Technique ids are stored as doubles, so 18 is compared as 18.0.
        return vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0;
    }

    /**
     * Returns the correct label for the technique slot group based on whether
     * Geto's technique is active.
     */
    public static String getTechniqueLabel() {
        return isGetoTechniqueActive() ? "Extracted Techniques" : "Copy Hotkeys";
    }
}

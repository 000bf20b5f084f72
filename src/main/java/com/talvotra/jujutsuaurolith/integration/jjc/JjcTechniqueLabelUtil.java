/*
 * Turns a player's active JujutsuCraft technique id into a display string. getActiveTechniqueLabel
 * reads the second slot when SecondTechnique is set and the first slot otherwise. It rounds that
 * value to an int and passes it to getTechniqueLabel, which is a fixed switch table.
 */
package com.talvotra.jujutsuaurolith.integration.jjc;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;

public final class JjcTechniqueLabelUtil {
    private JjcTechniqueLabelUtil() {
    }

    /**
     * A player without the capability gets a default PlayerVariables, so the label then comes from
     * its default fields instead of the call failing.
     */
    public static String getActiveTechniqueLabel(Player player) {
        JujutsucraftModVariables.PlayerVariables playerVariables = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                null
        ).orElse(new JujutsucraftModVariables.PlayerVariables());

        // Math.round maps the stored double to the nearest int, so 4.0 gives 4 and 4.6 gives 5,
        // and values slightly off a whole number still land on a case.
        int techniqueId = (int) Math.round(playerVariables.SecondTechnique
                ? playerVariables.PlayerCurseTechnique2
                : playerVariables.PlayerCurseTechnique);
        return getTechniqueLabel(techniqueId);
    }

    /**
     * Ids 0 to 47 each have a fixed label, and both -1 and -99 give the no-innate-technique label.
     * Any other id falls through to a generic label built from the number, so 60 yields "Technique
     * 60".
     */
    public static String getTechniqueLabel(int techniqueId) {
        return switch (techniqueId) {
            case 0 -> "Potential";
            case 1 -> "Sukuna";
            case 2 -> "Gojo";
            case 3 -> "Toge Inumaki";
            case 4 -> "Jogo";
            case 5 -> "Yuta Okkotsu";
            case 6 -> "Megumi Fushiguro";
            case 7 -> "Hajime Kashimo";
            case 8 -> "Dagon";
            case 9 -> "Yuki Tsukumo";
            case 10 -> "Choso";
            case 11 -> "Mei Mei";
            case 12 -> "Ryu Ishigori";
            case 13 -> "Kento Nanami";
            case 14 -> "Hanami";
            case 15 -> "Mahito";
            case 16 -> "Mahoraga";
            case 17 -> "Fumihiko Takaba";
            case 18 -> "Suguru Geto";
            case 19 -> "Naoya Zenin";
            case 20 -> "Aoi Todo";
            case 21 -> "Yuji Itadori";
            case 22 -> "Jinichi Zenin";
            case 23 -> "Kurourushi";
            case 24 -> "Uraume";
            case 25 -> "Smallpox Deity";
            case 26 -> "Ogi Zenin";
            case 27 -> "Hiromi Higuruma";
            case 28 -> "Angel";
            case 29 -> "Kinji Hakari";
            case 30 -> "Miguel";
            case 31 -> "Atsuya Kusakabe";
            case 32 -> "Chojuro Zenin";
            case 33 -> "Masamichi Yaga";
            case 34 -> "Nobara Kugisaki";
            case 35 -> "Junpei Yoshino";
            case 36 -> "Momo Nishimiya";
            case 37 -> "Dhruv Lakdawalla";
            case 38 -> "Takako Uro";
            case 39 -> "Yorozu";
            case 40 -> "Takuma Ino";
            case 41 -> "Kaori Itadori";
            case 42 -> "Unset";
            case 43 -> "Rozetsu";
            case 44 -> "Reggie Star";
            case 45 -> "Hazenoki";
            case 46 -> "Ranta Zenin";
            case 47 -> "Crystal Curse";
            case -1, -99 -> "No Innate Technique";
            default -> "Technique " + techniqueId;
        };
    }
}

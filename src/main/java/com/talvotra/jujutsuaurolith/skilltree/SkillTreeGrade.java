/*
 * Maps a player level to a grade abbreviation, checking thresholds from the highest down so the
 * first match wins.
 */
package com.talvotra.jujutsuaurolith.skilltree;

public final class SkillTreeGrade {
    private SkillTreeGrade() {
    }

    public static String abbreviation(int playerLevel) {
        if (playerLevel >= 20) {
            return "SG";
        }
        if (playerLevel >= 13) {
            return "G1";
        }
        if (playerLevel >= 11) {
            return "sG1";
        }
        if (playerLevel >= 9) {
            return "G2";
        }
        if (playerLevel >= 7) {
            return "sG2";
        }
        if (playerLevel >= 4) {
            return "G3";
        }
        if (playerLevel >= 2) {
            return "G4";
        }
        // Levels below 2, including negative ones, fall through to here; a level of 12 would stop
        // earlier, at sG1.
        return "UNG";
    }
}

/*
 * Maps a numeric technique id to a human-readable label with one switch. Ids that are not listed
 * fall through to a generated placeholder, so the method never returns null. This covers the gaps
 * 5, 21, 31, 33 and 42 as well as negative or large values.
 */
package com.talvotra.jujutsuaurolith.util;

public final class TechniqueNames {
	/**
	 * The class holds only a static lookup, and the private constructor prevents instances.
	 */
	private TechniqueNames() {}

	public static String displayName(int techniqueId) {
		return switch (techniqueId) {
			case 1 -> "Shrine";
			case 2 -> "Limitless";
			case 3 -> "Cursed Speech";
			case 4 -> "Disaster Flames";
			case 6 -> "Ten Shadows";
			case 7 -> "Mythical Beast Amber";
			case 8 -> "Disaster Tides";
			case 9 -> "Star Rage";
			case 10 -> "Blood Manipulation";
			case 11 -> "Black Bird Manipulation";
			case 12 -> "Curse Energy Discharge";
			case 13 -> "Ratio Technique";
			case 14 -> "Disaster Plants";
			case 15 -> "Idle Transfiguration";
			case 16 -> "Makora's Vow of Alignment";
			case 17 -> "Comedian";
			case 18 -> "Cursed Spirit Manipulation";
			case 19 -> "Projection Sorcery";
			case 20 -> "Boogie Woogie";
			case 22 -> "Missile Fists";
			case 23 -> "Cursed Cockroaches";
			case 24 -> "Ice Formation";
			case 25 -> "Gravestone Technique";
			case 26 -> "Blazing Courage";
			case 27 -> "Deadly Sentencing";
			case 28 -> "Technique Extinguishment";
			case 29 -> "Private Pure Love Train";
			case 30 -> "Prayer Song";
			case 32 -> "Earth Manipulation";
			case 34 -> "Resonance";
			case 35 -> "Moon Dregs";
			case 36 -> "Cursed Tool Manipulation";
			case 37 -> "Shikigami Manipulation";
			case 38 -> "Sky Manipulation";
			case 39 -> "Construction";
			case 40 -> "Auspicious Beasts Summon";
			case 41 -> "Anti-Gravity System";
			case 43 -> "Cursed Technique Snatch";
			case 44 -> "Contractual Re-Creation";
			case 45 -> "Explosive Flesh";
			case 46 -> "Paralyzing Gaze";
			case 47 -> "Crystal Curse";
			// Unlisted ids still get a label, e.g. 21 yields "Technique #21", so callers can
			// display any id without a null check.
			default -> "Technique #" + techniqueId;
		};
	}
}

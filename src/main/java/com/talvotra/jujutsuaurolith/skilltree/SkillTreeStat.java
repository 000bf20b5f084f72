/*
 * Defines the five trainable stats with an id, a display color and whether the stat is
 * technique-specific, plus the point caps; the id builds the translation keys and is what fromId
 * matches.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import java.util.Locale;

public enum SkillTreeStat {
	BARRIER("barrier", 0x6E8FB7, false),
	PHYSICAL("physical", 0xA55A5A, false),
	CURSE_ENERGY("curse_energy", 0x6B66B3, false),
	INNATE_TECHNIQUE("innate_technique", 0xB08A4A, true),
	REVERSE_CURSE_TECHNIQUE("reverse_curse_technique", 0x5E9E8B, false);

	public static final int MAX_POINTS = 100;
	public static final int MAX_PRESTIGE = 10;
	public static final int POINTS_PER_PRESTIGE = 5;
	/**
	 * 100 + 10 × 5 = 150.
	 */
	public static final int ABSOLUTE_MAX_POINTS = MAX_POINTS + (MAX_PRESTIGE * POINTS_PER_PRESTIGE);

	private final String id;
	private final int color;
	private final boolean techniqueSpecific;

	SkillTreeStat(String id, int color, boolean techniqueSpecific) {
		this.id = id;
		this.color = color;
		this.techniqueSpecific = techniqueSpecific;
	}

	public String id() {
		return this.id;
	}

	public int color() {
		return this.color;
	}

	public boolean techniqueSpecific() {
		return this.techniqueSpecific;
	}

	/**
	 * BARRIER gives "skilltree.jujutsucraft_aurelionite.stat.barrier", which the two methods below
	 * extend with ".desc" or ".specialization".
	 */
	public String translationKey() {
		return "skilltree.jujutsucraft_aurelionite.stat." + this.id;
	}

	public String descriptionTranslationKey() {
		return this.translationKey() + ".desc";
	}

	public String specializationTranslationKey() {
		return this.translationKey() + ".specialization";
	}

	/**
	 * Trims and lowercases before matching, so " Barrier " resolves to BARRIER; null or an
	 * unmatched id throws IllegalArgumentException instead of returning null.
	 */
	public static SkillTreeStat fromId(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Unknown skill tree stat: null");
		}
		String normalized = id.trim().toLowerCase(Locale.ROOT);
		for (SkillTreeStat stat : SkillTreeStat.values()) {
			if (stat.id.equals(normalized)) {
				return stat;
			}
		}
		throw new IllegalArgumentException("Unknown skill tree stat: " + id);
	}
}

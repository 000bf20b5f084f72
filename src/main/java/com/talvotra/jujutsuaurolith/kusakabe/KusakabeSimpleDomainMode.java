package com.talvotra.jujutsuaurolith.kusakabe;

/**
 * Kusakabe's Simple Domain modes. Falling Blossom Emotion needs no unlock tag
 * ({@link #unlockTag()} is null); Batto and Evening Moon are gated by their skill-tree tags.
 */
public enum KusakabeSimpleDomainMode {
	/**
	 * Kusakabe's ordinary Simple Domain; needs no unlock tag.
	 */
	FALLING_BLOSSOM_EMOTION(0, "mode.jujutsucraft_aurelionite.kusakabe_sd.fbe", null),
	/** Batto Sword Drawing - gated by {@code jujutsucraft_aurelionite.kusakabe_batto}. */
	BATTO_SWORD_DRAWING(1, "mode.jujutsucraft_aurelionite.kusakabe_sd.batto", "jujutsucraft_aurelionite.kusakabe_batto"),
	/**
	 * Evening Moon Sword Drawing - gated by
	 * {@code jujutsucraft_aurelionite.kusakabe_evening_moon}.
	 */
	EVENING_MOON_SWORD_DRAWING(2, "mode.jujutsucraft_aurelionite.kusakabe_sd.evening_moon", "jujutsucraft_aurelionite.kusakabe_evening_moon");

	/**
	 * Ids are written to persistent data, so existing values must stay stable. Id 0 is also what a
	 * missing key reads as.
	 */
	private final int id;
	private final String translationKey;
	private final String unlockTag;

	KusakabeSimpleDomainMode(int id, String translationKey, String unlockTag) {
		this.id = id;
		this.translationKey = translationKey;
		this.unlockTag = unlockTag;
	}

	/** Numeric id of this mode, as stored in persistent data. */
	public int id() {
		return id;
	}

	/** Lang key for this mode's name. */
	public String translationKey() {
		return translationKey;
	}

	/**
	 * Skill-tree tag that must be owned before this mode may be cast, or null for a mode that
	 * is always available.
	 */
	public String unlockTag() {
		return unlockTag;
	}

	/**
	 * Falling Blossom is the mode the alt-move handler declines.
	 */
	public boolean isFallingBlossomEmotion() {
		return this == FALLING_BLOSSOM_EMOTION;
	}

	/**
	 * False only for Falling Blossom Emotion.
	 */
	public boolean requiresUnlockTag() {
		return unlockTag != null;
	}

	/** Resolves a stored mode id, falling back to FBE for an unknown value. */
	public static KusakabeSimpleDomainMode fromId(int id) {
		// Linear scan over the three modes. Unknown or missing ids resolve to Falling Blossom,
		// never null.
		for (KusakabeSimpleDomainMode mode : values()) {
			if (mode.id == id) {
				return mode;
			}
		}
		return FALLING_BLOSSOM_EMOTION;
	}
}

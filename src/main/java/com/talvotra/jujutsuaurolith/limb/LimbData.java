/*
 * Keeps one entity's limb condition: a LimbState and a regrowth fraction for each LimbType, held
 * in two EnumMaps, plus a sever cooldown and a blood drip timer counted in ticks. The constructor,
 * resetAll, deserializeNBT and copyFrom each write an entry for every LimbType, so the maps stay
 * complete. The setters clamp their input, and the tick methods count down one step per call. The
 * derived queries treat any state other than INTACT as missing. serializeNBT and deserializeNBT
 * save and load the same keys through a CompoundTag.
 */
package com.talvotra.jujutsuaurolith.limb;

import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * Per-entity limb tracking data.
 *
 * <p>Tracks the state, regeneration progress, sever cooldown and blood drip timer for every limb type.</p>
 */
public class LimbData {
	private static final String TAG_STATES = "limb_states";
	private static final String TAG_REGEN_PROGRESS = "limb_regen_progress";
	private static final String TAG_SEVER_COOLDOWN = "limb_sever_cooldown";
	private static final String TAG_BLOOD_DRIP = "limb_blood_drip";

	// Per-limb state
	private final EnumMap<LimbType, LimbState> states = new EnumMap<>(LimbType.class);
	private final EnumMap<LimbType, Float> regenProgress = new EnumMap<>(LimbType.class);

	// Sever cooldown in ticks
	private int severCooldown;
	// Blood drip timer in ticks
	private int bloodDripTimer;

	/**
	 * Filling both maps up front means every later loop over LimbType.values() finds an entry for
	 * each limb.
	 */
	public LimbData() {
		// Initialize all limbs as INTACT
		for (LimbType type : LimbType.values()) {
			this.states.put(type, LimbState.INTACT);
			this.regenProgress.put(type, 0f);
		}
		this.severCooldown = 0;
		this.bloodDripTimer = 0;
	}

	// ---- Getters / Setters ----

	public LimbState getState(LimbType type) {
		// With no entry, a limb reads as INTACT, so the missing-limb queries do not count it.
		return this.states.getOrDefault(type, LimbState.INTACT);
	}

	public void setState(LimbType type, LimbState state) {
		this.states.put(type, state);
	}

	public float getRegenProgress(LimbType type) {
		return this.regenProgress.getOrDefault(type, 0f);
	}

	public void setRegenProgress(LimbType type, float progress) {
		// Progress is kept between 0 and 1; for example, 1.4 is stored as 1 and -0.2 as 0.
		this.regenProgress.put(type, Math.max(0f, Math.min(1f, progress)));
	}

	public int getSeverCooldown() {
		return this.severCooldown;
	}

	public void setSeverCooldown(int ticks) {
		// Negative input is stored as 0, so setting -5 leaves no cooldown.
		this.severCooldown = Math.max(0, ticks);
	}

	public void tickSeverCooldown() {
		// The guard stops the countdown at 0, so repeated calls never make it negative.
		if (this.severCooldown > 0) {
			this.severCooldown--;
		}
	}

	public int getBloodDripTimer() {
		return this.bloodDripTimer;
	}

	public void setBloodDripTimer(int ticks) {
		this.bloodDripTimer = Math.max(0, ticks);
	}

	public void tickBloodDrip() {
		if (this.bloodDripTimer > 0) {
			this.bloodDripTimer--;
		}
	}

	// ---- Derived queries ----

	/**
	 * Number of arms that are not intact.
	 */
	public int missingArmCount() {
		// Any state other than INTACT counts, REVERSING included, so the result is between 0 and
		// 2.
		int count = 0;
		if (this.getState(LimbType.LEFT_ARM) != LimbState.INTACT)
			count++;
		if (this.getState(LimbType.RIGHT_ARM) != LimbState.INTACT)
			count++;
		return count;
	}

	/**
	 * Number of legs that are not intact.
	 */
	public int missingLegCount() {
		int count = 0;
		if (this.getState(LimbType.LEFT_LEG) != LimbState.INTACT)
			count++;
		if (this.getState(LimbType.RIGHT_LEG) != LimbState.INTACT)
			count++;
		return count;
	}

	/**
	 * True if any limb is not intact.
	 */
	public boolean hasAnyMissing() {
		for (LimbType type : LimbType.values()) {
			if (this.getState(type) != LimbState.INTACT)
				return true;
		}
		return false;
	}

	/**
	 * True if any limb is in reversing state.
	 */
	public boolean hasAnyReversing() {
		for (LimbType type : LimbType.values()) {
			if (this.getState(type) == LimbState.REVERSING)
				return true;
		}
		return false;
	}

	// ---- Serialization ----

	public CompoundTag serializeNBT() {
		CompoundTag tag = new CompoundTag();
		for (LimbType type : LimbType.values()) {
			// Each limb's state id is saved under its serialized name, and its progress under that
			// name plus "_progress". deserializeNBT reads the same keys, so changing a serialized
			// name would cut it off from saved data.
			tag.m_128405_(type.getSerializedName(), this.states.getOrDefault(type, LimbState.INTACT).getId());
			tag.m_128350_(type.getSerializedName() + "_progress", this.regenProgress.getOrDefault(type, 0f));
		}
		tag.m_128405_(TAG_SEVER_COOLDOWN, this.severCooldown);
		tag.m_128405_(TAG_BLOOD_DRIP, this.bloodDripTimer);
		return tag;
	}

	public void deserializeNBT(CompoundTag tag) {
		for (LimbType type : LimbType.values()) {
			// fromId turns the stored id back into a LimbState.
			this.states.put(type, LimbState.fromId(tag.m_128451_(type.getSerializedName())));
			this.regenProgress.put(type, tag.m_128457_(type.getSerializedName() + "_progress"));
		}
		this.severCooldown = tag.m_128451_(TAG_SEVER_COOLDOWN);
		this.bloodDripTimer = tag.m_128451_(TAG_BLOOD_DRIP);
	}

	/**
	 * Resets all limbs to intact.
	 */
	public void resetAll() {
		// Puts the same values in place as the constructor.
		for (LimbType type : LimbType.values()) {
			this.states.put(type, LimbState.INTACT);
			this.regenProgress.put(type, 0f);
		}
		this.severCooldown = 0;
		this.bloodDripTimer = 0;
	}

	/**
	 * Copies all data from another LimbData instance.
	 */
	public void copyFrom(LimbData other) {
		for (LimbType type : LimbType.values()) {
			// Reading through the getters means the other instance's fallbacks (INTACT, 0) apply
			// to any limb it lacks.
			this.states.put(type, other.getState(type));
			this.regenProgress.put(type, other.getRegenProgress(type));
		}
		this.severCooldown = other.getSeverCooldown();
		this.bloodDripTimer = other.getBloodDripTimer();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("LimbData{");
		for (LimbType type : LimbType.values()) {
			sb.append(type.getSerializedName()).append('=').append(this.getState(type));
			if (this.getState(type) == LimbState.REVERSING) {
				// Only REVERSING limbs show progress, as a whole percent; for example, 0.25
				// appears as "@25%". Locale.ROOT keeps the output the same whatever the system
				// locale.
				sb.append('@').append(String.format(Locale.ROOT, "%.0f%%", this.getRegenProgress(type) * 100));
			}
			sb.append(", ");
		}
		sb.append("cd=").append(this.severCooldown);
		sb.append(", drip=").append(this.bloodDripTimer);
		sb.append('}');
		return sb.toString();
	}
}

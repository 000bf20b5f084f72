package com.talvotra.jujutsuaurolith.yuta;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AdvancementOtherProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Core service for the Yuta Copy system.
 * Handles advancement checks, copy data storage, and copy CRUD operations.
 *
 * Copy data format (stored in player NBT "yuta_copies"):
 * ListTag of CompoundTags, each with:
 *   - "id": technique identifier string (e.g., "2" for technique ID 2)
 *   - "techniqueId": game technique ID as integer
 *   - "uses": remaining uses as integer (-1 = unlimited)
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YutaCopyService {

	private static final String COPIES_KEY = "yuta_copies";
	private static final String GETO_EXTRACTIONS_KEY = "geto_extractions";
	private static final ResourceLocation SKILL_COPY_ADVANCEMENT =
			ResourceLocation.parse("jujutsucraft:skill_copy");

	// Technique ID -> native jujutsucraft advancement paths
	private static final Map<Integer, List<String>> NATIVE_ADVANCEMENTS = Map.ofEntries(
			Map.entry(1, List.of("skill_open")),                                                // Shrine
			Map.entry(2, List.of("skill_infinity", "skill_cursed_technique_reversal_red", "skill_hollow_technique_purple")), // Limitless
			Map.entry(4, List.of("skill_disaster_flames", "skill_flame_laser", "skill_lava_waves", "skill_maximum_meteor")),
			Map.entry(8, List.of("skill_death_swarm", "skill_bathynomus_giganteus")),        // Disaster Tides
			Map.entry(9, List.of("skill_garuda_soccer", "skill_garuda")),                    // Star Rage
			Map.entry(10, List.of("skill_convergence", "skill_piercing_blood", "skill_supernova", "skill_flowing_red_scale", "skill_blood_wave", "battle_eso")), // Blood Manipulation
			Map.entry(11, List.of("skill_bird_strike")),                                     // Black Bird Manipulation
			Map.entry(13, List.of("skill_collapse")),                                        // Ratio Technique
			Map.entry(14, List.of("skill_huge_roots")),                                      // Disaster Plants
			Map.entry(15, List.of("skill_soul_multiplicity", "skill_polymorphic_soul_isomer",
					"skill_instant_spirit_bodyof_distorted_killing")), // Idle Transfiguration
			Map.entry(18, List.of("reverse_cursed_technique_1", "skill_maximum_uzumaki")), // Cursed Spirit Manipulation
			Map.entry(19, List.of("skill_explodethe_air")),                                  // Projection Sorcery
			Map.entry(21, List.of("skill_divergent_fist", "skill_dismantle_itadori",
					"skill_piercing_blood_itadori", "skill_supernova_itadori",
					"skill_deep_concentration")),
			Map.entry(24, List.of("skill_frost_calm", "skill_icefall")),                     // Ice Formation
			Map.entry(41, List.of("reverse_cursed_technique_1")),                            // Anti-Gravity System
			Map.entry(43, List.of("battle_megumi_fushiguro"))                                // Cursed Technique Snatch
	);

	// Technique ID -> advancement granted while the technique is temporarily set on the player
	private static final Map<Integer, String> IDENTIFIER_ADVANCEMENTS = Map.ofEntries(
			Map.entry(1, "skill_open"),
			Map.entry(2, "skill_infinity"),
			Map.entry(3, "skill_copy_cursed_speech"),
			Map.entry(4, "skill_disaster_flames"),
			Map.entry(6, "skill_ten_shadows_technique"),
			Map.entry(7, "skill_high_speed"),
			Map.entry(8, "skill_death_swarm"),
			Map.entry(9, "skill_garuda"),
			Map.entry(10, "skill_convergence"),
			Map.entry(11, "skill_bird_strike"),
			Map.entry(13, "skill_collapse"),
			Map.entry(14, "skill_huge_roots"),
			Map.entry(15, "skill_soul_multiplicity"),
			Map.entry(16, "skill_mahoraga"),
			Map.entry(17, "skill_copy_dhruv_lakdawalla"),
			Map.entry(18, "reverse_cursed_technique_1"),
			Map.entry(19, "skill_explodethe_air"),
			Map.entry(20, "skill_strike_strengthening"),
			Map.entry(21, "skill_divergent_fist"),
			Map.entry(24, "skill_frost_calm"),
			Map.entry(26, "skill_nanami"),
			Map.entry(30, "skill_copy_takako_uro"),
			Map.entry(38, "skill_copy_takako_uro"),
			Map.entry(41, "reverse_cursed_technique_1"),
			Map.entry(43, "battle_megumi_fushiguro")
	);

	private static final String TAG_ID = "id";
	private static final String TAG_TECHNIQUE_ID = "techniqueId";
	private static final String TAG_USES = "uses";

	// -1 = unlimited uses
	private static final int UNLIMITED = -1;

	/**
	 * A uses value of -1 means unlimited. Any other value is the remaining count.
	 */
	public static class CopyEntry {
		public final String id;
		public final int techniqueId;
		public final int uses;

		public CopyEntry(String id, int techniqueId, int uses) {
			this.id = id;
			this.techniqueId = techniqueId;
			this.uses = uses;
		}

		public CopyEntry(String id, int techniqueId) {
			this(id, techniqueId, UNLIMITED);
		}
	}

	/**
	 * Set.of rejects duplicate ids when the class loads. Only the Geto extraction path consults
	 * this set before storing.
	 */
	private static final Set<Integer> COPYABLE_TECHNIQUE_IDS = Set.of(
			1, 2, 3, 4, 6, 7,
			8, 9, 10, 11, 12,
			13, 14, 15, 16, 17,
			19, 20,
			22, 23, 24, 25,
			26, 27, 28, 29, 30,
			32, 34, 35, 36, 37,
			38, 39, 40, 41,
			43, 44, 45, 46
	);

	public static boolean isCopyableTechnique(int techniqueId) {
		return COPYABLE_TECHNIQUE_IDS.contains(techniqueId);
	}

	private YutaCopyService() {}

	/**
	 * Check whether the player has the "jujutsucraft:skill_copy" advancement.
	 */
	public static boolean hasSkillCopyAdvancement(ServerPlayer player) {
		Advancement adv = player.f_8924_.m_129889_()
				.m_136041_(SKILL_COPY_ADVANCEMENT);
		// An advancement id that does not resolve on this server counts as not having the
		// advancement.
		return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
	}

	/**
	 * Get all copied techniques for a player. Returns empty list if no advancement.
	 */
	public static List<CopyEntry> getCopies(ServerPlayer player) {
		// This empty list is immutable, while the list returned with the advancement is a new
		// mutable one. Callers should not rely on being able to modify the result.
		if (!hasSkillCopyAdvancement(player)) return List.of();
		return getCopiesFromPlayer(player);
	}

	/**
	 * Get copies directly from player NBT. No advancement check.
	 */
	public static List<CopyEntry> getCopiesFromPlayer(Player player) {
		// Type 10 requests a list of compound tags. A missing key, or one holding another type,
		// yields an empty list, so a player with no copies reads as an empty result.
		ListTag list = player.getPersistentData().m_128437_(COPIES_KEY, 10);
		List<CopyEntry> copies = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.m_128728_(i);
			copies.add(new CopyEntry(
					tag.m_128461_(TAG_ID),
					tag.m_128451_(TAG_TECHNIQUE_ID),
					tag.m_128441_(TAG_USES) ? tag.m_128451_(TAG_USES) : UNLIMITED
			));
		}
		return copies;
	}

	/**
	 * Check if copy data already exists for a specific technique.
	 */
	public static boolean hasCopy(ServerPlayer player, int techniqueId) {
		return hasCopyForKey(player, COPIES_KEY, techniqueId);
	}

	/**
	 * Check if copy data exists for a technique in EITHER the Yuta copies or Geto extractions list.
	 */
	public static boolean hasAnyCopy(ServerPlayer player, int techniqueId) {
		return hasCopyForKey(player, COPIES_KEY, techniqueId)
				|| hasCopyForKey(player, GETO_EXTRACTIONS_KEY, techniqueId);
	}

	private static boolean hasCopyForKey(ServerPlayer player, String key, int techniqueId) {
		String id = String.valueOf(techniqueId);
		ListTag list = player.getPersistentData().m_128437_(key, 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.m_128728_(i);
			// Matching is on the string "id", not the integer "techniqueId". Technique 2 matches
			// only an entry whose id is exactly "2".
			if (tag.m_128461_(TAG_ID).equals(id)) return true;
		}
		return false;
	}

	/**
	 * Add a copy with unlimited uses.
	 * No-op if the player lacks the advancement or already has an unlimited copy.
	 * An existing limited copy becomes unlimited.
	 */
	public static void addCopy(ServerPlayer player, int techniqueId) {
		addCopy(player, techniqueId, UNLIMITED);
	}

	/**
	 * Add a copy with a specific number of uses.
	 * No-op if the player lacks the advancement.
	 * If copy already exists, ADDS uses to existing count (or sets unlimited if new is unlimited).
	 */
	public static void addCopy(ServerPlayer player, int techniqueId, int uses) {
		addCopyWithBypass(player, techniqueId, uses, false);
	}

	/**
	 * Add a copy, optionally bypassing the advancement check.
	 * If bypassAdvancement is true, the copy is stored even without the skill_copy advancement.
	 */
	private static void addCopyWithBypass(ServerPlayer player, int techniqueId, int uses, boolean bypassAdvancement) {
		// With the bypass off, players lacking the advancement are silently ignored and nothing is
		// synced.
		if (!bypassAdvancement && !hasSkillCopyAdvancement(player)) return;

		ListTag list = player.getPersistentData().m_128437_(COPIES_KEY, 10);
		String id = String.valueOf(techniqueId);

		// Check if copy already exists
		for (int i = 0; i < list.size(); i++) {
			CompoundTag existing = list.m_128728_(i);
			if (existing.m_128461_(TAG_ID).equals(id)) {
				// An entry without a "uses" tag counts as unlimited here, the same default the
				// read path uses. An unlimited copy absorbs any later grant unchanged.
				int existingUses = existing.m_128441_(TAG_USES) ? existing.m_128451_(TAG_USES) : UNLIMITED;
				if (existingUses == UNLIMITED) {
					return; // Already unlimited, nothing to add
				}
				// Add provided uses to existing count
				if (uses == UNLIMITED) {
					existing.m_128405_(TAG_USES, UNLIMITED);
				} else {
					// Limited grants stack. For example, 3 stored uses plus a grant of 2 gives 5.
					// An unlimited grant replaces the count with -1 instead of adding it.
					existing.m_128405_(TAG_USES, existingUses + uses);
				}
				// Writing the list back matters when the key was absent: the list fetched for a
				// missing key is a fresh empty one, not yet part of the player's data.
				player.getPersistentData().m_128365_(COPIES_KEY, list);
				AurolithNetwork.syncCopyData(player);
				return;
			}
		}

		// New copy
		CompoundTag entry = new CompoundTag();
		entry.m_128359_(TAG_ID, id);
		entry.m_128405_(TAG_TECHNIQUE_ID, techniqueId);
		entry.m_128405_(TAG_USES, uses);
		list.add(entry);
		player.getPersistentData().m_128365_(COPIES_KEY, list);
		AurolithNetwork.syncCopyData(player);

		// Trigger the technique-specific advancement only when the advancement check was not bypassed
		if (!bypassAdvancement) {
			awardCopyAdvancement(player, techniqueId);
		}
	}

	/**
	 * Remove a copy by its ID. Safe if the copy doesn't exist.
	 */
	public static void removeCopy(ServerPlayer player, String id) {
		ListTag list = player.getPersistentData().m_128437_(COPIES_KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			if (list.m_128728_(i).m_128461_(TAG_ID).equals(id)) {
				// Only the first matching entry is removed. The data is synced even when nothing
				// matched.
				list.remove(i);
				break;
			}
		}
		player.getPersistentData().m_128365_(COPIES_KEY, list);
		AurolithNetwork.syncCopyData(player);
	}

	/**
	 * Consume one use of a copy. Removes the copy entirely if uses reach 0.
	 * Does nothing if the copy has unlimited uses (-1).
	 */
	public static void consumeCopyUse(ServerPlayer player, int techniqueId) {
		String id = String.valueOf(techniqueId);
		ListTag list = player.getPersistentData().m_128437_(COPIES_KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.m_128728_(i);
			if (!tag.m_128461_(TAG_ID).equals(id)) continue;

			int uses = tag.m_128441_(TAG_USES) ? tag.m_128451_(TAG_USES) : UNLIMITED;
			if (uses == UNLIMITED) return; // Unlimited — no decrement

			// Any stored count at or below 1, other than -1, removes the entry on this use.
			if (uses <= 1) {
				// Last use — remove the copy entirely
				list.remove(i);
				player.m_213846_(Component.m_237113_(
						"\u00A7cCopy of " + getTechniqueDisplayName(techniqueId) + " has been fully consumed and lost."));
			} else {
				tag.m_128405_(TAG_USES, uses - 1);
				player.m_213846_(Component.m_237113_(
						"\u00A77A use of \u00A7d" + getTechniqueDisplayName(techniqueId)
								+ "\u00A77 was consumed. Remaining: \u00A7b" + (uses - 1)));
			}
			player.getPersistentData().m_128365_(COPIES_KEY, list);
			AurolithNetwork.syncCopyData(player);
			// Only the first entry with this id is handled. Later duplicates are left untouched.
			return;
		}
	}

	// ======================== GETO EXTRACTIONS ========================
	// Extractions are added with 1 use and have no unlimited option.
	// Stored separately from regular copies.

	/**
	 * Get all Geto extractions for a player.
	 */
	public static List<CopyEntry> getGetoExtractions(ServerPlayer player) {
		ListTag list = player.getPersistentData().m_128437_(GETO_EXTRACTIONS_KEY, 10);
		List<CopyEntry> extractions = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.m_128728_(i);
			extractions.add(new CopyEntry(
					tag.m_128461_(TAG_ID),
					tag.m_128451_(TAG_TECHNIQUE_ID),
					tag.m_128441_(TAG_USES) ? tag.m_128451_(TAG_USES) : 1
			));
		}
		return extractions;
	}

	/**
	 * Check if Geto has extracted a specific technique.
	 */
	public static boolean hasGetoExtraction(ServerPlayer player, int techniqueId) {
		return hasCopyForKey(player, GETO_EXTRACTIONS_KEY, techniqueId);
	}

	/**
	 * Add a Geto extraction. Always 1 use, no unlimited.
	 * No-op if the technique is not copyable or already extracted.
	 * @return true if added, false otherwise
	 */
	public static boolean addGetoExtraction(ServerPlayer player, int techniqueId) {
		// Unlike regular copies, extractions are checked against the copyable set before they are
		// stored.
		if (!isCopyableTechnique(techniqueId)) return false;
		ListTag list = player.getPersistentData().m_128437_(GETO_EXTRACTIONS_KEY, 10);
		String id = String.valueOf(techniqueId);

		// Check for duplicates
		for (int i = 0; i < list.size(); i++) {
			CompoundTag existing = list.m_128728_(i);
			// A repeated extraction is rejected rather than merged, so extraction uses never
			// exceed 1 through this method.
			if (existing.m_128461_(TAG_ID).equals(id)) return false;
		}

		// New extraction: 1 use
		CompoundTag entry = new CompoundTag();
		entry.m_128359_(TAG_ID, id);
		entry.m_128405_(TAG_TECHNIQUE_ID, techniqueId);
		entry.m_128405_(TAG_USES, 1);
		list.add(entry);
		player.getPersistentData().m_128365_(GETO_EXTRACTIONS_KEY, list);
		AurolithNetwork.syncCopyData(player);
		return true;
	}

	/**
	 * Consume one use of a Geto extraction, removing it when the last use is spent.
	 */
	public static void consumeGetoExtractionUse(ServerPlayer player, int techniqueId) {
		String id = String.valueOf(techniqueId);
		ListTag list = player.getPersistentData().m_128437_(GETO_EXTRACTIONS_KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.m_128728_(i);
			if (!tag.m_128461_(TAG_ID).equals(id)) continue;

			int uses = tag.m_128441_(TAG_USES) ? tag.m_128451_(TAG_USES) : 1;
			// A missing "uses" tag is treated as 1, so such an extraction is removed on its first
			// use.
			if (uses <= 1) {
				list.remove(i);
				player.m_213846_(Component.m_237113_(
						"\u00A77Extraction of \u00A7d" + getTechniqueDisplayName(techniqueId)
								+ "\u00A77 has been consumed."));
			} else {
				tag.m_128405_(TAG_USES, uses - 1);
				player.m_213846_(Component.m_237113_(
						"\u00A77A use of \u00A7d" + getTechniqueDisplayName(techniqueId)
								+ "\u00A77 was consumed. Remaining: \u00A7b" + (uses - 1)));
			}
			player.getPersistentData().m_128365_(GETO_EXTRACTIONS_KEY, list);
			AurolithNetwork.syncCopyData(player);
			return;
		}
	}

	/**
	 * Award the jujutsucraft copy advancement for a copied technique.
	 * Only Cursed Speech has one.
	 */
	private static void awardCopyAdvancement(ServerPlayer player, int techniqueId) {
		ResourceLocation advancementId = switch (techniqueId) {
			case 3 -> ResourceLocation.parse("jujutsucraft:skill_copy_cursed_speech");
			default -> null;
		};
		if (advancementId == null) return;

		// An advancement id that does not resolve is skipped without error.
		Advancement adv = player.f_8924_.m_129889_().m_136041_(advancementId);
		if (adv == null) return;

		AdvancementProgress progress = player.m_8960_().m_135996_(adv);
		// Criteria are granted only while the advancement is incomplete, so copying again does not
		// award it a second time.
		if (!progress.m_8193_()) {
			for (String criteria : progress.m_8219_()) {
				player.m_8960_().m_135988_(adv, criteria);
			}
		}
	}

	/**
	 * Award the jujutsucraft advancement mapped to a technique.
	 * Temporarily sets the player's technique, awards the remaining criteria,
	 * runs AdvancementOtherProcedure, then restores the original technique.
	 */
	public static void syncTechniqueAdvancements(ServerPlayer player, int techId) {
		String identifier = IDENTIFIER_ADVANCEMENTS.get(techId);
		if (identifier == null) return;

		ResourceLocation id = ResourceLocation.parse("jujutsucraft:" + identifier);
		Advancement adv = player.f_8924_.m_129889_().m_136041_(id);
		if (adv == null) return;

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(cap -> {
					// The technique value is saved first and restored after the procedure. Without
					// the restore, the player would keep the borrowed technique.
					double savedCT = cap.PlayerCurseTechnique;
					cap.PlayerCurseTechnique = techId;
					// The player variables are synced before the procedure runs, so it sees the
					// temporarily set technique. They are synced again after the restore so the
					// client ends on the original value.
					cap.syncPlayerVariables(player);

					// Award all remaining criteria of the advancement
					AdvancementProgress progress = player.m_8960_().m_135996_(adv);
					// Only criteria that are still incomplete are granted, so an advancement that
					// is already done makes this loop do nothing.
					for (String criteria : progress.m_8219_()) {
						player.m_8960_().m_135988_(adv, criteria);
					}

					AdvancementOtherProcedure.execute(player);

					// Restore original CT and sync
					cap.PlayerCurseTechnique = savedCT;
					cap.syncPlayerVariables(player);
				});
	}

	/**
	 * Get a human-readable name for a technique ID.
	 */
	public static String getTechniqueDisplayName(int techniqueId) {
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
			// Any id without a name falls back to a generic label. For example, 99 becomes
			// "Technique #99".
			default -> "Technique #" + techniqueId;
		};
	}

	// ======================== HOTKEY BINDING ========================
	// Stores a mapping of techniqueId -> key code.
	// One key per technique. Binding the same key to a different technique removes
	// it from the previous one.
	// Stored as a CompoundTag under "aurolith:copy_hotkeys" -> { "techId" -> keyCode }.

	private static final String HOTKEYS_TAG = "aurolith:copy_hotkeys";

	/**
	 * Bind a key code to a copied technique.
	 * If the key is already bound to another technique, it is removed from that one.
	 * If the technique already has a key, the old key is replaced by the new one.
	 * Pass a negative keyCode to unbind.
	 */
	public static void setCopyHotkey(Player player, int techniqueId, int keyCode) {
		CompoundTag hotkeys = player.getPersistentData().m_128469_(HOTKEYS_TAG);
		// A negative keyCode, such as -1, unbinds the technique. Binding it again later starts
		// from an empty slot.
		if (keyCode < 0) {
			hotkeys.m_128473_(String.valueOf(techniqueId));
		} else {
			// Remove this key from any other technique that currently uses it
			java.util.ArrayList<String> toRemove = new java.util.ArrayList<>();
			for (String key : hotkeys.m_128431_()) {
				// The technique's own entry is skipped, so rebinding a technique to its current
				// key keeps it. The put below then overwrites any older key for that technique.
				if (!key.equals(String.valueOf(techniqueId)) && hotkeys.m_128451_(key) == keyCode) {
					toRemove.add(key);
				}
			}
			for (String key : toRemove) {
				hotkeys.m_128473_(key);
			}
			hotkeys.m_128405_(String.valueOf(techniqueId), keyCode);
		}
		// The compound fetched for a missing key is a new empty one, so it must be put back for
		// the first binding to persist.
		player.getPersistentData().m_128365_(HOTKEYS_TAG, hotkeys);
		// Only a server-side player triggers a sync. On any other player the change stays local.
		if (player instanceof ServerPlayer sp) {
			AurolithNetwork.syncCopyData(sp);
		}
	}

	/**
	 * Get the key code bound to the given technique, or -1 if none.
	 */
	public static int getCopyHotkey(Player player, int techniqueId) {
		CompoundTag hotkeys = player.getPersistentData().m_128469_(HOTKEYS_TAG);
		// The presence check is what makes an unbound technique return -1. Reading a missing key
		// directly would give 0.
		if (hotkeys.m_128441_(String.valueOf(techniqueId))) {
			return hotkeys.m_128451_(String.valueOf(techniqueId));
		}
		return -1;
	}

	/**
	 * Get all key-technique hotkey mappings for a player.
	 * Returns a map of { techniqueId -> keyCode }.
	 */
	public static Map<Integer, Integer> getAllCopyHotkeys(Player player) {
		Map<Integer, Integer> result = new HashMap<>();
		CompoundTag hotkeys = player.getPersistentData().m_128469_(HOTKEYS_TAG);
		for (String key : hotkeys.m_128431_()) {
			try {
				// Keys that are not numeric are skipped instead of failing the whole map.
				int techId = Integer.parseInt(key);
				result.put(techId, hotkeys.m_128451_(key));
			} catch (NumberFormatException ignored) {}
		}
		return result;
	}

	// --- Death/respawn persistence ---

	/**
	 * Copy copies, extractions and hotkeys from the original player's persistent data
	 * to the respawned player.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!(event.getEntity() instanceof ServerPlayer newPlayer)) return;

		// Only restore copy data if the player actually has the advancement
		boolean hasCopy = hasSkillCopyAdvancement(newPlayer);

		if (hasCopy) {
			ListTag copies = event.getOriginal().getPersistentData().m_128437_(COPIES_KEY, 10);
			if (!copies.isEmpty()) {
				// A copy of the old player's list is stored, so the new player's data does not
				// share a tag with the old player. Copies are carried over only when the respawned
				// player still holds the advancement.
				newPlayer.getPersistentData().m_128365_(COPIES_KEY, copies.m_6426_());
			}
		}

		// Restore Geto extractions (no advancement needed)
		ListTag extractions = event.getOriginal().getPersistentData().m_128437_(GETO_EXTRACTIONS_KEY, 10);
		// Extractions carry over without any advancement check. An empty list is not written.
		if (!extractions.isEmpty()) {
			newPlayer.getPersistentData().m_128365_(GETO_EXTRACTIONS_KEY, extractions.m_6426_());
		}

		// Copy hotkeys — preserve button bindings across death/respawn
		CompoundTag hotkeys = event.getOriginal().getPersistentData().m_128469_(HOTKEYS_TAG);
		if (!hotkeys.m_128456_()) {
			newPlayer.getPersistentData().m_128365_(HOTKEYS_TAG, hotkeys.m_6426_());
		}

		// The sync runs whether or not anything was carried over, so the client receives the
		// respawned player's current state.
		AurolithNetwork.syncCopyData(newPlayer);
	}

	/**
	 * Re-sync copy data when a player logs in (or re-logs).
	 * Syncs if the player has the copy advancement or any Geto extractions.
	 */
	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// A player without the advancement is synced only when they hold extractions. One with
		// neither gets no sync on login.
		if (!hasSkillCopyAdvancement(player)) {
			// Also sync Geto extractions even without Yuta advancement
			if (!getGetoExtractions(player).isEmpty()) {
				AurolithNetwork.syncCopyData(player);
			}
			return;
		}
		AurolithNetwork.syncCopyData(player);
	}

}

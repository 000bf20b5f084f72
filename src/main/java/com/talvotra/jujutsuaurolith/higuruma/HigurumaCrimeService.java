/*
 * Every 200 counted ticks at the end of a server player's tick, and on login, the player's
 * statistics and advancements are read, a fixed priority chain picks the first matching verdict,
 * and the formatted message is stored under "crime3" in the player's persistent data along with a
 * boolean tracked flag. A separate per-thread flag works alongside this. beginJudgementEvaluation
 * resets it, observeCrime3Lookup sets it when a tag carries the tracked flag and a non-blank
 * value, shouldSuppressGenericPlayerCrime reads it, and endJudgementEvaluation removes it.
 */
package com.talvotra.jujutsuaurolith.higuruma;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class HigurumaCrimeService {
	private static final String CRIME3_KEY = "crime3";
	/**
	 * The namespaced key holds a boolean that tells whether the "crime3" text was written by this
	 * class.
	 */
	private static final String TRACKED_CRIME3_KEY = "jujutsucraft_aurelionite:tracked_crime3";
	private static final int UPDATE_INTERVAL_TICKS = 200;
	private static final int RAID_WIN_THRESHOLD = 1;
	private static final int TRADE_THRESHOLD = 12;
	private static final int TALK_THRESHOLD = 24;
	private static final int DROP_THRESHOLD = 96;
	private static final int DEATH_THRESHOLD = 1;
	private static final int PLAY_TIME_THRESHOLD = 72_000;
	private static final int IRON_GOLEM_KILL_THRESHOLD = 3;
	private static final DateTimeFormatter YEAR_FORMAT = DateTimeFormatter.ofPattern("yyyy");
	private static final DateTimeFormatter MONTH_FORMAT = DateTimeFormatter.ofPattern("MM");
	private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("dd");
	/**
	 * The flag is per thread and starts false, so a lookup on one server thread cannot mark
	 * suppression for another thread. It stays set until endJudgementEvaluation removes it.
	 */
	private static final ThreadLocal<Boolean> SUPPRESS_GENERIC_PLAYER_CRIME =
			ThreadLocal.withInitial(() -> Boolean.FALSE);

	private HigurumaCrimeService() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}
		// The refresh runs only when the player's counter is an exact multiple of
		// UPDATE_INTERVAL_TICKS, so the stat scan happens once per 200 counted ticks instead of on
		// every tick.
		if (player.f_19797_ % UPDATE_INTERVAL_TICKS != 0) {
			return;
		}
		refreshTrackedCrime(player);
	}

	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			refreshTrackedCrime(player);
		}
	}

	public static void beginJudgementEvaluation() {
		// The flag is reset rather than removed, so a value left over from an earlier evaluation
		// on this thread cannot leak into the next one.
		SUPPRESS_GENERIC_PLAYER_CRIME.set(Boolean.FALSE);
	}

	public static void endJudgementEvaluation() {
		SUPPRESS_GENERIC_PLAYER_CRIME.remove();
	}

	/**
	 * The value is returned unchanged in every case; the only effect is setting the flag. Null
	 * tags, untracked tags and blank values leave the flag as it was.
	 */
	public static String observeCrime3Lookup(CompoundTag tag, String value) {
		if (tag == null || !tag.m_128471_(TRACKED_CRIME3_KEY) || value == null || value.isBlank()) {
			return value;
		}
		SUPPRESS_GENERIC_PLAYER_CRIME.set(Boolean.TRUE);
		return value;
	}

	public static boolean shouldSuppressGenericPlayerCrime() {
		return Boolean.TRUE.equals(SUPPRESS_GENERIC_PLAYER_CRIME.get());
	}

	private static void refreshTrackedCrime(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		String trackedCrime = buildTrackedCrime(player);
		// A blank result means no trigger matched. The key is cleared to an empty string and the
		// flag is set to false, so an earlier verdict does not survive once the player no longer
		// qualifies.
		if (trackedCrime.isBlank()) {
			data.m_128359_(CRIME3_KEY, "");
			data.m_128379_(TRACKED_CRIME3_KEY, false);
			return;
		}
		data.m_128359_(CRIME3_KEY, trackedCrime);
		data.m_128379_(TRACKED_CRIME3_KEY, true);
	}

	private static String buildTrackedCrime(ServerPlayer player) {
		if (player == null) {
			return "";
		}

		int raidWins = getCustomStat(player, Stats.f_12950_);
		int raidTriggers = getCustomStat(player, Stats.f_12980_);
		int trades = getCustomStat(player, Stats.f_12941_);
		int talks = getCustomStat(player, Stats.f_12940_);
		int drops = getCustomStat(player, Stats.f_12927_);
		int deaths = getCustomStat(player, Stats.f_12935_);
		int playTime = getCustomStat(player, Stats.f_144255_);
		int ironGolemKills = getKilledStat(player, new ResourceLocation("minecraft", "iron_golem"));

		// EN: Pick the first matching "sin" trigger and translate it into Higuruma's verdict.
		// PT-BR: Seleciona o primeiro gatilho de "pecado" compatível e o traduz no veredito de Higuruma.
		if (raidWins >= RAID_WIN_THRESHOLD && raidTriggers >= 1) {
			// Only the first matching check wins. For example, a player with 1 death and 100 drops
			// gets higuruma26, because the death check comes before the drop check.
			return buildCrimeMessage("jujutsu.message.higuruma16");
		}
		if (trades >= TRADE_THRESHOLD && talks >= TALK_THRESHOLD) {
			return buildCrimeMessage("jujutsu.message.higuruma17");
		}
		if (hasAdvancement(player, "minecraft:nether/summon_wither")) {
			return buildCrimeMessage("jujutsu.message.higuruma24");
		}
		if (hasAdvancement(player, "minecraft:story/enter_the_nether")) {
			return buildCrimeMessage("jujutsu.message.higuruma23");
		}
		if (ironGolemKills >= IRON_GOLEM_KILL_THRESHOLD) {
			return buildCrimeMessage("jujutsu.message.higuruma22");
		}
		if (deaths >= DEATH_THRESHOLD) {
			return buildCrimeMessage("jujutsu.message.higuruma26");
		}
		if (drops >= DROP_THRESHOLD) {
			return buildCrimeMessage("jujutsu.message.higuruma27");
		}
		// This check requires zero trades, so a player who has made even one trade never reaches
		// this verdict.
		if (playTime >= PLAY_TIME_THRESHOLD && trades == 0) {
			return buildCrimeMessage("jujutsu.message.higuruma25");
		}
		return "";
	}

	private static int getCustomStat(ServerPlayer player, ResourceLocation stat) {
		return player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(stat));
	}

	private static int getKilledStat(ServerPlayer player, ResourceLocation entityId) {
		// An unregistered id yields 0 instead of passing null to the stat lookup.
		if (ForgeRegistries.ENTITY_TYPES.getValue(entityId) == null) {
			return 0;
		}
		return player.m_8951_().m_13015_(Stats.f_12986_.m_12902_((EntityType) ForgeRegistries.ENTITY_TYPES.getValue(entityId)));
	}

	private static boolean hasAdvancement(ServerPlayer player, String id) {
		// An advancement id the server does not know gives null here, and the method then returns
		// false.
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	private static String buildCrimeMessage(String guiltTranslationKey) {
		LocalDate now = LocalDate.now();
		// The date pattern comes from a translation key. Its yyyy and dd tokens become digits,
		// while MM becomes the text for a month key: month 03 gives key text.month.03.
		String pattern = Component.m_237115_("jujutsu.message.higuruma_date").getString();
		String resolvedDate = pattern
				.replace("yyyy", now.format(YEAR_FORMAT))
				.replace("MM", Component.m_237115_("text.month." + now.format(MONTH_FORMAT)).getString())
				.replace("dd", now.format(DAY_FORMAT));

		// The higuruma10 template text has its [guilt] placeholder filled from the chosen key and
		// its [date] placeholder filled with the resolved date. LocalDate.now() uses the system
		// default time zone.
		return Component.m_237115_("jujutsu.message.higuruma10").getString()
				.replace("[guilt]", Component.m_237115_(guiltTranslationKey).getString())
				.replace("[date]", resolvedDate);
	}
}

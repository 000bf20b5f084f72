/*
 * Runs Kusakabe's two sword-drawing Simple Domain moves on the server. tryUseSelectedMove checks
 * mastery, a running move, the cooldown, other skills in use and curse power, then charges the
 * cost and calls startMove. startMove stores the mode id, a skill id and cleared target and Z
 * flags in the player's persistent data, and applies the cooldown, Simple Domain and an open-ended
 * cursed technique effect. Each END-phase player tick counts the cooldown down and, while a mode
 * is stored, keeps Simple Domain topped up and ends the move when its conditions fail. finishMove
 * undoes the keys and effects that startMove sets, so the two must change together.
 */
package com.talvotra.jujutsuaurolith.kusakabe;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcCursePowerUtil;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSimpleDomainService;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.SimpleDomainEffectStartedappliedProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KusakabeSimpleDomainAltHandler {
	/**
	 * Persistent int key holding the running mode's id; only the Batto and Evening Moon ids count
	 * as a running move.
	 */
	private static final String ACTIVE_MODE_KEY = "jujutsucraft_aurelionite:kusakabe_sd_active_mode";
	private static final String ALT_MOVE_COOLDOWN_KEY = "jujutsucraft_aurelionite:kusakabe_sd_cooldown";
	private static final String SIMPLE_DOMAIN_MASTERY_ADVANCEMENT = "jujutsucraft:mastery_simple_domain";
	/**
	 * 200 ticks, or 10 seconds at 20 ticks per second, counted down by one on each player tick.
	 */
	private static final int ALT_MOVE_COOLDOWN_TICKS = 200;
	private static final ResourceLocation HOLLOW_WICKER_BASKET_TAG =
			ResourceLocation.parse("jujutsucraft:can_use_hollow_wicker_basket");
	// Lower bound for the Simple Domain duration applied during these moves.
	private static final int MIN_MOVE_SIMPLE_DOMAIN_DURATION_TICKS = 600;

	private KusakabeSimpleDomainAltHandler() {
	}

	/**
	 * Returns false only for Falling Blossom Emotion, which this class does not handle. True means
	 * the request was consumed, whether the move started or was refused, with or without a
	 * message. A running move or a live cooldown refuses silently.
	 */
	public static boolean tryUseSelectedMove(ServerPlayer player, KusakabeSimpleDomainMode mode) {
		if (mode.isFallingBlossomEmotion()) {
			return false;
		}

		if (!hasAdvancement(player, SIMPLE_DOMAIN_MASTERY_ADVANCEMENT)) {
			sendMessage(player, "jujutsu.message.not_mastered");
			return true;
		}

		if (isMoveActive(player)) {
			return true;
		}

		if (getAltMoveCooldown(player) > 0) {
			return true;
		}

		// Refuse while another skill or cursed technique is in use.
		if (player.getPersistentData().m_128459_("skill") != 0.0 || player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
			sendMessage(player, "jujutsu.message.dont_use");
			return true;
		}

		// Six Eyes can lower the cost; the check comes before any spending so a refused cast
		// charges nothing.
		double cost = getSimpleDomainCost(player);
		if (!canSpendCursePower(player, cost)) {
			sendMessage(player, "jujutsu.message.dont_use");
			return true;
		}

		spendCursePower(player, cost);
		startMove(player, mode);
		return true;
	}

	/**
	 * Returns false when no move is running. removeSimpleDomain lets the caller end the move but
	 * keep the Simple Domain effect.
	 */
	public static boolean cancelActiveMove(ServerPlayer player, boolean removeSimpleDomain) {
		if (!isMoveActive(player)) {
			return false;
		}

		if (removeSimpleDomain) {
			player.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
		}
		// Removes the 20-tick effect that applySimpleDomainStartup applied, in case the move ends
		// before it runs out.
		player.m_21195_(MobEffects.f_19597_);

		finishMove(player);
		return true;
	}

	/**
	 * Unlike startMove, this stores no mode, charges no curse power and sets no cooldown; it only
	 * applies the startup effects and animation.
	 */
	public static void applyCyclerMoveSimpleDomainStartup(ServerPlayer player, KusakabeSimpleDomainMode mode) {
		if (player == null || mode == null || mode.isFallingBlossomEmotion()) {
			return;
		}

		// Reset the target and the Z confirmation before the startup.
		player.getPersistentData().m_128359_("TARGET1", "");
		player.getPersistentData().m_128379_("PRESS_Z", false);
		applySimpleDomainStartup(player, mode);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
			return;
		}

		if (!(event.player instanceof ServerPlayer player)) {
			return;
		}

		// Runs before the active-mode check so the cooldown keeps counting down between moves.
		tickAltMoveCooldown(player);
		KusakabeSimpleDomainMode mode = getActiveMode(player);
		if (mode == null) {
			return;
		}

		// A dead or removed player has the move cleared at once.
		if (!player.m_6084_() || player.m_213877_()) {
			finishMove(player);
			return;
		}

		// Topped up before the next check so an effect that was about to lapse still counts as
		// owned.
		maintainActiveSimpleDomainEffect(player, mode);

		// The move only ends for lack of Simple Domain while its mode's counter says the domain is
		// still needed.
		if (!hasOwnedSimpleDomain(player) && requiresSimpleDomainToContinue(player, mode)) {
			finishMove(player);
			return;
		}

		// The combat cooldown effect is stripped on every tick the move runs.
		if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) {
			player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		}

		redrawActiveSimpleDomainBoundary(player);

		// The move ends once its skill id or the cursed technique effect is gone.
		double skill = player.getPersistentData().m_128459_("skill");
		// Other code ending the skill, by zeroing its id or removing the effect, ends the move
		// here.
		if (skill == 0.0 || !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
			finishMove(player);
		}
	}

	private static void startMove(ServerPlayer player, KusakabeSimpleDomainMode mode) {
		// Clear counters left over from earlier skills.
		ResetCounterProcedure.execute(player);
		player.getPersistentData().m_128405_(ACTIVE_MODE_KEY, mode.id());
		// Skill id of the move: 3105 for Batto, 3107 otherwise.
		player.getPersistentData().m_128347_("skill", mode == KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING ? 3105.0 : 3107.0);
		player.getPersistentData().m_128359_("TARGET1", "");
		// Start without a stale Z confirmation.
		player.getPersistentData().m_128379_("PRESS_Z", false);
		applyAltMoveCooldown(player);
		applySimpleDomainStartup(player, mode);
		// Integer.MAX_VALUE duration keeps the effect until finishMove removes it; the tick
		// handler ends the move if it disappears.
		player.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
				Integer.MAX_VALUE,
				0,
				false,
				false));
	}

	/**
	 * Clears every key and effect regardless of whether a move is running, so it may be called
	 * more than once.
	 */
	private static void finishMove(ServerPlayer player) {
		player.getPersistentData().m_128473_(ACTIVE_MODE_KEY);
		player.getPersistentData().m_128347_("skill", 0.0);
		player.getPersistentData().m_128473_("TARGET1");
		player.getPersistentData().m_128473_("PRESS_Z");
		player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		ResetCounterProcedure.execute(player);
	}

	/**
	 * Unlike KusakabeSimpleDomainMode.fromId, which falls back to Falling Blossom Emotion, this
	 * returns null for any other id so only the two sword-drawing modes count as running.
	 */
	private static KusakabeSimpleDomainMode getActiveMode(ServerPlayer player) {
		int id = player.getPersistentData().m_128451_(ACTIVE_MODE_KEY);
		if (id == KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING.id()) {
			return KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING;
		}
		if (id == KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING.id()) {
			return KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING;
		}
		return null;
	}

	public static boolean isMoveActive(ServerPlayer player) {
		return getActiveMode(player) != null;
	}

	/**
	 * An instance at amplifier 0 is not counted as owned; the move always applies amplifier 1 or
	 * more.
	 */
	private static boolean hasOwnedSimpleDomain(ServerPlayer player) {
		MobEffectInstance effect = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
		return effect != null && effect.m_19564_() > 0;
	}

	/**
	 * Reapplies with the full duration, at least 600 ticks, so the effect never lapses during the
	 * move; for example, with 99 ticks left it is renewed.
	 */
	private static void maintainActiveSimpleDomainEffect(ServerPlayer player, KusakabeSimpleDomainMode mode) {
		int targetAmplifier = getSimpleDomainAmplifier(player, mode);
		int targetDuration = Math.max(
				SkillTreeSimpleDomainService.getSkillTreeSimpleDomainDurationTicks(player),
				MIN_MOVE_SIMPLE_DOMAIN_DURATION_TICKS);
		MobEffectInstance current = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());

		// Reapply when missing, at another amplifier, or with under 100 ticks left.
		if (current == null || current.m_19564_() != targetAmplifier || current.m_19557_() < 100) {
			player.m_7292_(new MobEffectInstance(
					JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(),
					targetDuration,
					targetAmplifier,
					true,
					true));
		}
	}

	private static void redrawActiveSimpleDomainBoundary(ServerPlayer player) {
		MobEffectInstance domain = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
		if (domain == null || domain.m_19564_() <= 0) {
			return;
		}

		// Redraws once every 5 game ticks, at times such as 1, 6 and 11, and only for an amplifier
		// above 0.
		if (player.m_9236_().m_46467_() % 5 != 1) {
			return;
		}

		SimpleDomainEffectStartedappliedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
				player.m_20189_(), player);
	}

	/**
	 * Batto needs the domain while cnt7 is 0 or below; Evening Moon needs it while cnt1 is 20 or
	 * below. With cnt1 at 21, for example, Evening Moon goes on without a Simple Domain.
	 */
	private static boolean requiresSimpleDomainToContinue(ServerPlayer player, KusakabeSimpleDomainMode mode) {
		if (mode == KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING) {
			return player.getPersistentData().m_128459_("cnt7") <= 0.0;
		}
		return player.getPersistentData().m_128459_("cnt1") <= 20.0;
	}

	private static void applySimpleDomainStartup(ServerPlayer player) {
		applySimpleDomainStartup(player, getActiveMode(player));
	}

	/**
	 * Uses the same amplifier and duration rules as maintainActiveSimpleDomainEffect. The
	 * animation attributes are written first so they are in place when PlayAnimationProcedure
	 * runs.
	 */
	private static void applySimpleDomainStartup(ServerPlayer player, KusakabeSimpleDomainMode mode) {
		int amplifier = getSimpleDomainAmplifier(player, mode);
		int duration = Math.max(
				SkillTreeSimpleDomainService.getSkillTreeSimpleDomainDurationTicks(player),
				MIN_MOVE_SIMPLE_DOMAIN_DURATION_TICKS);
		player.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(),
				duration,
				amplifier,
				true,
				true));
		// A 20-tick effect at amplifier 30 with no particles or icon.
		player.m_7292_(new MobEffectInstance(
				MobEffects.f_19597_,
				20,
				30,
				false,
				false,
				false));
		if (player.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get()) != null) {
			player.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get()).m_22100_(-16.0);
		}
		if (player.m_21051_(JujutsucraftModAttributes.ANIMATION_2.get()) != null) {
			player.m_21051_(JujutsucraftModAttributes.ANIMATION_2.get()).m_22100_(
					usesSimpleDomainAltPose(player) ? 1.0 : 0.0);
		}
		PlayAnimationProcedure.execute(player.m_9236_(), player);
	}

	/**
	 * A missing capability falls back to a new PlayerVariables, so the technique checks then see
	 * its default values.
	 */
	private static boolean usesSimpleDomainAltPose(ServerPlayer player) {
		JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		double techSlot0 = variables.PlayerCurseTechnique;
		double techSlot1 = variables.PlayerCurseTechnique2;
		// Entity types, effects and techniques that use the alternate Simple Domain pose.
		return player.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, HOLLOW_WICKER_BASKET_TAG))
				|| player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())
				|| techSlot0 == 1.0 || techSlot1 == 1.0
				|| techSlot0 == 7.0 || techSlot1 == 7.0
				|| techSlot0 == 12.0 || techSlot1 == 12.0
				|| techSlot0 == 24.0 || techSlot1 == 24.0;
	}

	/**
	 * The mode is not used; both moves get the same amplifier.
	 */
	private static int getSimpleDomainAmplifier(ServerPlayer player, KusakabeSimpleDomainMode mode) {
		// At least amplifier 1, or the skill tree's amplifier if higher.
		return Math.max(SkillTreeSimpleDomainService.getSkillTreeSimpleDomainAmplifier(player), 1);
	}

	/**
	 * Base cost 200, halved once more per Six Eyes level and rounded: amplifier 0 gives 100,
	 * amplifier 1 gives 50, amplifier 2 gives 25.
	 */
	private static double getSimpleDomainCost(ServerPlayer player) {
		double cost = 200.0;
		MobEffectInstance sixEyes = player.m_21124_(JujutsucraftModMobEffects.SIX_EYES.get());
		if (sixEyes != null) {
			cost = Math.round(cost * Math.pow(0.5, sixEyes.m_19564_() + 1));
		}
		return cost;
	}

	/**
	 * When m_7500_ holds the check always passes and spendCursePower charges nothing. Otherwise
	 * the effective former value must exceed 50 and current curse power must cover the whole cost.
	 */
	private static boolean canSpendCursePower(ServerPlayer player, double cost) {
		if (player.m_7500_()) {
			return true;
		}
		JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return JjcCursePowerUtil.effectiveCursePowerFormer(variables.PlayerCursePowerFormer) > 50.0 && variables.PlayerCursePower >= cost;
	}

	private static void spendCursePower(ServerPlayer player, double cost) {
		if (player.m_7500_()) {
			return;
		}
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
			// Clamped at 0, then synced to the client.
			variables.PlayerCursePower = Math.max(0.0, variables.PlayerCursePower - cost);
			variables.syncPlayerVariables(player);
		});
	}

	/**
	 * Returns false when the server has no advancement with this id.
	 */
	private static boolean hasAdvancement(ServerPlayer player, String id) {
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	private static void applyAltMoveCooldown(ServerPlayer player) {
		player.getPersistentData().m_128405_(ALT_MOVE_COOLDOWN_KEY, ALT_MOVE_COOLDOWN_TICKS);
	}

	private static int getAltMoveCooldown(ServerPlayer player) {
		return Math.max(0, player.getPersistentData().m_128451_(ALT_MOVE_COOLDOWN_KEY));
	}

	/**
	 * Counts down by one per call; at 1 it writes 0, and on the next call the key is removed.
	 */
	private static void tickAltMoveCooldown(ServerPlayer player) {
		int remaining = getAltMoveCooldown(player);
		if (remaining <= 0) {
			player.getPersistentData().m_128473_(ALT_MOVE_COOLDOWN_KEY);
			return;
		}
		player.getPersistentData().m_128405_(ALT_MOVE_COOLDOWN_KEY, remaining - 1);
	}

	private static void sendMessage(ServerPlayer player, String translationKey) {
		// The true flag shows the message in the action bar rather than in chat.
		player.m_5661_(Component.m_237115_(translationKey), true);
	}
}

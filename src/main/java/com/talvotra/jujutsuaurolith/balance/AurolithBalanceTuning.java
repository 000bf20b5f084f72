/*
 * Holds the mod's balance numbers as private constants and hands them out through static getters,
 * so combat, guard, drain, domain and technique code can read tuning values without touching the
 * fields. Three lookups (sharedMoveCooldownTicks, sharedMoveBaseCost, sharedMoveSkill) map the
 * same fifteen string move ids to a cooldown, a cost and a skill threshold, each with its own
 * fallback for unknown ids. withTechniqueCooldownTicks builds a new MobEffectInstance with only
 * its duration changed. Every field is final and nothing is written after class load, so no call
 * order matters and calls from any thread read the same values.
 */
package com.talvotra.jujutsuaurolith.balance;

import net.minecraft.world.effect.MobEffectInstance;

public final class AurolithBalanceTuning {
    // =========================
    // SHARED MOVES: COOLDOWNS
    // =========================
    private static final int DAMAGE_TAKEN_COMBAT_COOLDOWN_TICKS = 8;
    /**
     * Cooldowns here count game ticks at the standard 20 per second, so 100 is 5 seconds, 150 is
     * 7.5 and 200 is 10.
     */
    private static final int SHARED_JUMPING_ATTACK_COOLDOWN_TICKS = 100;
    private static final int SHARED_STRONG_OVERHEAD_COOLDOWN_TICKS = 150;
    private static final int SHARED_FOUR_CONSECUTIVE_ATTACKS_COOLDOWN_TICKS = 50;
    private static final int SHARED_OVERHEAD_ATTACK_COOLDOWN_TICKS = 100;
    private static final int SHARED_SPEED_ATTACK_COOLDOWN_TICKS = 100;
    private static final int SHARED_TACKLE_COOLDOWN_TICKS = 200;
    private static final int SHARED_FLYING_KICK_COOLDOWN_TICKS = 100;
    private static final int SHARED_STRIKE_COOLDOWN_TICKS = 100;
    /**
     * At 25 ticks (1.25 seconds) this is the shortest shared-move cooldown; divergent fist can be
     * reused four times in the 100 ticks most other shared moves wait.
     */
    private static final int SHARED_DIVERGENT_FIST_COOLDOWN_TICKS = 25;
    private static final int SHARED_WEAPON_STRIKE_COOLDOWN_TICKS = 100;
    private static final int SHARED_SLASH_ATTACK_COOLDOWN_TICKS = 150;
    /**
     * 1200 ticks is 60 seconds, the longest cooldown among the shared moves.
     */
    private static final int SHARED_TRUE_STRIKE_COOLDOWN_TICKS = 1200;
    /**
     * 20 * 30 is folded at compile time to 600 ticks, 30 seconds. No getter of its own exists; it
     * is reachable only through sharedMoveCooldownTicks with the id "shared:plus_ultra".
     */
    private static final int SHARED_FLOW_STATE_COOLDOWN_TICKS = 20 * 30;

    // =========================
    // SHARED MOVES: BASE CE COST
    // =========================
    private static final double SHARED_JUMPING_ATTACK_BASE_COST = 50.0;
    /**
     * Costs are doubles and are returned unchanged by sharedMoveBaseCost; an id not listed there
     * falls back to 100.0, the same as the two 100.0 entries here.
     */
    private static final double SHARED_STRONG_OVERHEAD_BASE_COST = 100.0;
    private static final double SHARED_FOUR_CONSECUTIVE_ATTACKS_BASE_COST = 100.0;
    private static final double SHARED_OVERHEAD_ATTACK_BASE_COST = 50.0;
    private static final double SHARED_SPEED_ATTACK_BASE_COST = 50.0;
    private static final double SHARED_TACKLE_BASE_COST = 50.0;
    /**
     * At 400 flying kick costs more than any shared move except true strike at 500.
     */
    private static final double SHARED_FLYING_KICK_BASE_COST = 400.0;
    private static final double SHARED_STRIKE_BASE_COST = 200.0;
    private static final double SHARED_DIVERGENT_FIST_BASE_COST = 50.0;
    private static final double SHARED_WEAPON_STRIKE_BASE_COST = 50.0;
    private static final double SHARED_SLASH_ATTACK_BASE_COST = 200.0;
    private static final double SHARED_TRUE_STRIKE_BASE_COST = 500.0;
    private static final double SHARED_FLOW_STATE_BASE_COST = 250.0;

    // =========================
    // SHARED MOVES: REQUIRED SKILL
    // =========================
    private static final double SHARED_JUMPING_ATTACK_SKILL = 4203.0;
    /**
     * Skill thresholds are returned as is by sharedMoveSkill. They are not ordered, and overhead
     * attack and weapon strike share 4205, so a threshold does not identify a move.
     */
    private static final double SHARED_STRONG_OVERHEAD_SKILL = 1615.0;
    private static final double SHARED_FOUR_CONSECUTIVE_ATTACKS_SKILL = 2106.0;
    private static final double SHARED_OVERHEAD_ATTACK_SKILL = 4205.0;
    private static final double SHARED_SPEED_ATTACK_SKILL = 4206.0;
    private static final double SHARED_TACKLE_SKILL = 4204.0;
    private static final double SHARED_FLYING_KICK_SKILL = 2904.0;
    private static final double SHARED_STRIKE_SKILL = 703.0;
    private static final double SHARED_DIVERGENT_FIST_SKILL = 2105.0;
    private static final double SHARED_WEAPON_STRIKE_SKILL = 4205.0;
    private static final double SHARED_SLASH_ATTACK_SKILL = 1107.0;
    private static final double SHARED_TRUE_STRIKE_SKILL = 1619.0;
    private static final double SHARED_FLOW_STATE_SKILL = 2015.0;

    // =========================
    // KUSAKABE: BATTO
    // =========================
    private static final int KUSAKABE_BATTO_COOLDOWN_TICKS = 20 * 10;
    /**
     * Both sword drawings use 20 * 10 = 200 ticks, 10 seconds, and the same 200.0 base cost; they
     * are read only through the three id lookups below.
     */
    private static final int KUSAKABE_EVENING_MOON_COOLDOWN_TICKS = 20 * 10;
    private static final double KUSAKABE_BATTO_BASE_COST = 200.0;
    private static final double KUSAKABE_EVENING_MOON_BASE_COST = 200.0;

    // =========================
    // KUSAKABE: BATTO REQUIRED SKILL
    // =========================
    private static final double KUSAKABE_BATTO_SKILL = 3105.0;
    private static final double KUSAKABE_EVENING_MOON_SKILL = 3107.0;

    /**
     * 4 ticks is 0.2 seconds, the shortest timing value in this class.
     */
    private static final int NORMAL_PERFECT_GUARD_TICKS = 4;
    private static final int NORMAL_GUARD_REUSE_COOLDOWN_TICKS = 20;
    private static final int NORMAL_GUARD_RELEASE_COOLDOWN_TICKS = 40;
    private static final int GUARD_COOLDOWN_FROM_DAMAGE_TICKS = 8;
    private static final int GUARD_COOLDOWN_FROM_DEALT_DAMAGE_TICKS = 20;
    /**
     * The chain budget of 40 ticks is 2 seconds and the gap of 20 ticks is 1 second.
     */
    private static final int PERFECT_GUARD_CHAIN_BUDGET_TICKS = 40;
    private static final int PERFECT_GUARD_CHAIN_GAP_TICKS = 20;
    private static final double DEFAULT_BACKSTEP_LIMIT = 1.0D;

    /**
     * The falloff is a double and the minimum ratio a float; mixing them in one expression widens
     * the float, and 0.6F as a double is about 0.6000000238, not exactly 0.6.
     */
    private static final double TRUE_STRIKE_FALLOFF_PER_BLOCK = 0.99D;
    private static final float TRUE_STRIKE_MIN_DAMAGE_RATIO = 0.6F;
    private static final int METEOR_SLOWNESS_TICKS = 5;
    /**
     * Effect amplifiers in MobEffectInstance count from zero, so 6 is level VII slowness; 5 ticks
     * is a quarter of a second.
     */
    private static final int METEOR_SLOWNESS_AMPLIFIER = 6;
    /**
     * Drain amounts and intervals are paired only by name, each through its own getter. Read as an
     * amount per interval, 10 every 20 ticks is 10 per second.
     */
    private static final double TRUE_SPHERE_CURSE_POWER_DRAIN_AMOUNT = 10.0D;
    private static final int TRUE_SPHERE_CURSE_POWER_DRAIN_INTERVAL_TICKS = 20;
    private static final double BODY_FORM_CURSE_POWER_DRAIN_AMOUNT = 10.0D;
    private static final int BODY_FORM_CURSE_POWER_DRAIN_INTERVAL_TICKS = 20;
    /**
     * 45 every 20 ticks is 4.5 times the generic body-form drain of 10 at the same interval.
     */
    private static final double MAHITO_BODY_FORM_CURSE_POWER_DRAIN_AMOUNT = 45.0D;
    private static final int MAHITO_BODY_FORM_CURSE_POWER_DRAIN_INTERVAL_TICKS = 20;
    private static final double INSECT_ARMOR_CURSE_POWER_DRAIN_AMOUNT = 20.0D;
    private static final int INSECT_ARMOR_CURSE_POWER_DRAIN_INTERVAL_TICKS = 20;
    private static final double LIQUID_METAL_DRAIN_AMOUNT = 20.0D;
    private static final int LIQUID_METAL_DRAIN_INTERVAL_TICKS = 20;
    /**
     * Both Kaori drains use a 10-tick interval, twice as often as the others, so 10 every 10 ticks
     * is 20 per second and 20 every 10 ticks is 40 per second.
     */
    private static final double KAORI_SELF_AG_DRAIN_AMOUNT = 10.0D;
    private static final int KAORI_SELF_AG_DRAIN_INTERVAL_TICKS = 10;
    private static final double KAORI_REVERSAL_SELF_DRAIN_AMOUNT = 20.0D;
    private static final int KAORI_REVERSAL_SELF_DRAIN_INTERVAL_TICKS = 10;

    /**
     * Armor and toughness bonuses are doubles, returned unchanged by their getters.
     */
    private static final double MAHITO_BODY_FORM_ARMOR_BONUS = 20.0D;
    private static final double MAHITO_BODY_FORM_TOUGHNESS_BONUS = 8.0D;
    private static final int MAHITO_OPENING_END_ROD_COUNT = 50;
    private static final int MAHITO_OPENING_FIREWORK_COUNT = 50;
    private static final double MAHITO_OPENING_PARTICLE_SPREAD = 1.0D;
    private static final double MAHITO_OPENING_PARTICLE_SPEED = 1.0D;
    private static final float MAHITO_OPENING_SOUND_VOLUME = 1.5F;
    private static final float MAHITO_OPENING_SOUND_PITCH = 0.75F;
    private static final int MAHITO_OPENING_FREEZE_RADIUS = 16;
    /**
     * 80 ticks of darkness is 4 seconds and 40 ticks of slowness is 2 seconds; amplifier 9 counts
     * from zero, so it is level X.
     */
    private static final int MAHITO_OPENING_DARKNESS_TICKS = 80;
    private static final int MAHITO_OPENING_SLOW_TICKS = 40;
    private static final int MAHITO_OPENING_SLOW_AMPLIFIER = 9;
    /**
     * 40 ticks is 2 seconds.
     */
    private static final int MAHITO_ARMOR_DELAY_TICKS = 40;

    /**
     * 24000 ticks is 20 minutes at 20 ticks per second, the length of one full Minecraft day-night
     * cycle.
     */
    private static final int JACKPOT_SIMPLE_DOMAIN_DURATION_TICKS = 24000;

    private static final int HAKARI_DOORS_COOLDOWN_TICKS = 120;
    /**
     * Startup, active and recovery are 4, 40 and 10 ticks, 54 ticks in all if run back to back,
     * well under the 360-tick (18 second) cooldown.
     */
    private static final int HAKARI_DOOR_COUNTER_STARTUP_TICKS = 4;
    private static final int HAKARI_DOOR_COUNTER_ACTIVE_TICKS = 40;
    private static final int HAKARI_DOOR_COUNTER_RECOVERY_TICKS = 10;
    private static final int HAKARI_DOOR_COUNTER_COOLDOWN_TICKS = 360;
    private static final double HAKARI_DOOR_COUNTER_BASE_COST = 300.0D;
    private static final int HAKARI_DOOR_COUNTER_STUN_TICKS = 80;

    /**
     * 3600 ticks is 3 minutes.
     */
    private static final int DOMAIN_COOLDOWN_TICKS = 3600;

    /**
     * Both multipliers are 0.5, so they halve whatever value they scale, for example 3600 ticks to
     * 1800.
     */
    private static final double INCOMPLETE_DOMAIN_COST_MULTIPLIER = 0.5D;
    private static final double INCOMPLETE_DOMAIN_COOLDOWN_MULTIPLIER = 0.5D;

    // =========================
    // ISHIGORI
    // =========================
    private static final double ISHIGORI_CE_TAX_MULTIPLIER = 2.0D;
    private static final double ISHIGORI_GRANITE_BLAST_BASE_COST = 200.0D;
    private static final double ISHIGORI_DEFAULT_MOB_CAST_COST = 100.0D;
    private static final double ISHIGORI_MAX_DAMAGE_MULT = 3.0D;

    /**
     * The pool cap returned by ishigoriPoolCap is 400.0, eight times this per-particle amount of
     * 50.
     */
    private static final double ISHIGORI_CE_PER_PARTICLE = 50.0D;
    private static final int ISHIGORI_MAX_GROUND_RISE_PER_TICK = 16;
    private static final int ISHIGORI_EMIT_PERIOD_TICKS = 2;
    /**
     * Ground rise is limited to 16 per tick, emission runs every 2 ticks, and the radius is a
     * whole number of blocks.
     */
    private static final int ISHIGORI_GROUND_RISE_RADIUS_BLOCKS = 1;
    // Flight: distance-scaled duration, min/max clamp
    private static final double ISHIGORI_INFLOW_TICKS_PER_BLOCK = 0.06D;
    /**
     * Min and max are returned separately; nothing here clamps a value or checks that min stays
     * below max.
     */
    private static final int ISHIGORI_INFLOW_DURATION_MIN = 40;
    private static final int ISHIGORI_INFLOW_DURATION_MAX = 110;

    // =========================
    // HOST TECHNIQUE OVERRIDES
    // =========================
    /**
     * Replace the 30.0 base damage literal of the host's True Sphere and Lightning Strike
     * procedures. Both still hold the host value; a raised one is set here.
     */
    private static final double TRUE_SPHERE_BASE_DAMAGE = 30.0D;
    /**
     * Lightning Strike has its own field with the same 30.0 as True Sphere, so changing one leaves
     * the other as it is.
     */
    private static final double LIGHTNING_STRIKE_BASE_DAMAGE = 30.0D;
    /**
     * 200 ticks is 10 seconds, the break-move cooldown the crystal explosion and smallpox breath
     * cooldown mixins also write.
     */
    private static final int CRYSTAL_BREATH_COOLDOWN_TICKS = 200;
    /**
     * A field separate from the crystal breath one, so the two 200-tick cooldowns can be changed
     * independently.
     */
    private static final int SMALLPOX_BREAK_MOVE_COOLDOWN_TICKS = 200;

    /**
     * The private constructor and final class leave only static access; no instance is ever made.
     */
    private AurolithBalanceTuning() {
    }

    /**
     * Each simple getter returns its constant unchanged, so a caller reads a value through one
     * call and never sees the private fields.
     */
    public static int damageTakenCombatCooldownTicks() {
        return DAMAGE_TAKEN_COMBAT_COOLDOWN_TICKS;
    }

    public static int jumpingAttackCooldownTicks() {
        return SHARED_JUMPING_ATTACK_COOLDOWN_TICKS;
    }

    public static int strongOverheadCooldownTicks() {
        return SHARED_STRONG_OVERHEAD_COOLDOWN_TICKS;
    }

    public static int fourConsecutiveAttacksCooldownTicks() {
        return SHARED_FOUR_CONSECUTIVE_ATTACKS_COOLDOWN_TICKS;
    }

    public static int overheadAttackCooldownTicks() {
        return SHARED_OVERHEAD_ATTACK_COOLDOWN_TICKS;
    }

    public static int speedAttackCooldownTicks() {
        return SHARED_SPEED_ATTACK_COOLDOWN_TICKS;
    }

    public static int tackleCooldownTicks() {
        return SHARED_TACKLE_COOLDOWN_TICKS;
    }

    public static int flyingKickCooldownTicks() {
        return SHARED_FLYING_KICK_COOLDOWN_TICKS;
    }

    public static int strikeCooldownTicks() {
        return SHARED_STRIKE_COOLDOWN_TICKS;
    }

    public static int divergentFistCooldownTicks() {
        return SHARED_DIVERGENT_FIST_COOLDOWN_TICKS;
    }

    public static int weaponStrikeCooldownTicks() {
        return SHARED_WEAPON_STRIKE_COOLDOWN_TICKS;
    }

    public static int slashAttackCooldownTicks() {
        return SHARED_SLASH_ATTACK_COOLDOWN_TICKS;
    }

    public static int trueStrikeCooldownTicks() {
        return SHARED_TRUE_STRIKE_COOLDOWN_TICKS;
    }

    /**
     * Maps a move id to its cooldown in ticks; an id with no case, or a null or blank one, gets
     * 100 ticks. The id set matches sharedMoveBaseCost and sharedMoveSkill, so a new move needs a
     * case in all three or it silently takes their defaults.
     */
    public static int sharedMoveCooldownTicks(String moveId) {
        // A switch on a null String throws NullPointerException, so null is caught before the
        // switch; blank ids get the same 100 a default would give.
        if (moveId == null || moveId.isBlank()) {
            return 100;
        }
        // String cases compare with equals, so matching is exact and case-sensitive:
        // "Shared:Tackle" or a trailing space falls to the default.
        return switch (moveId) {
            // The twelve "shared:" moves with getters go through them, giving the same value as
            // reading their fields.
            case "shared:jumping_attack" -> jumpingAttackCooldownTicks();
            case "shared:strong_overhead" -> strongOverheadCooldownTicks();
            case "shared:four_consecutive_attacks" -> fourConsecutiveAttacksCooldownTicks();
            case "shared:overhead_attack" -> overheadAttackCooldownTicks();
            case "shared:speed_attack" -> speedAttackCooldownTicks();
            case "shared:tackle" -> tackleCooldownTicks();
            case "shared:flying_kick" -> flyingKickCooldownTicks();
            case "shared:strike" -> strikeCooldownTicks();
            case "shared:divergent_fist" -> divergentFistCooldownTicks();
            case "shared:weapon_strike" -> weaponStrikeCooldownTicks();
            case "shared:slash_attack" -> slashAttackCooldownTicks();
            case "shared:true_strike" -> trueStrikeCooldownTicks();
            // This id reads the flow-state constants in all three lookups, 600 ticks here.
            case "shared:plus_ultra" -> SHARED_FLOW_STATE_COOLDOWN_TICKS;
            case "kusakabe:batto_sword_drawing" -> KUSAKABE_BATTO_COOLDOWN_TICKS;
            case "kusakabe:evening_moon_sword_drawing" -> KUSAKABE_EVENING_MOON_COOLDOWN_TICKS;
            // 100 ticks is also what four of the listed moves use, so a default is
            // indistinguishable from a real entry by value.
            default -> 100;
        };
    }

    /**
     * Maps a move id to its base cost with the same fifteen ids as sharedMoveCooldownTicks; null,
     * blank and unknown ids cost 100.0.
     */
    public static double sharedMoveBaseCost(String moveId) {
        if (moveId == null || moveId.isBlank()) {
            return 100.0D;
        }
        return switch (moveId) {
            case "shared:jumping_attack" -> SHARED_JUMPING_ATTACK_BASE_COST;
            case "shared:strong_overhead" -> SHARED_STRONG_OVERHEAD_BASE_COST;
            case "shared:four_consecutive_attacks" -> SHARED_FOUR_CONSECUTIVE_ATTACKS_BASE_COST;
            case "shared:overhead_attack" -> SHARED_OVERHEAD_ATTACK_BASE_COST;
            case "shared:speed_attack" -> SHARED_SPEED_ATTACK_BASE_COST;
            case "shared:tackle" -> SHARED_TACKLE_BASE_COST;
            case "shared:flying_kick" -> SHARED_FLYING_KICK_BASE_COST;
            case "shared:strike" -> SHARED_STRIKE_BASE_COST;
            case "shared:divergent_fist" -> SHARED_DIVERGENT_FIST_BASE_COST;
            case "shared:weapon_strike" -> SHARED_WEAPON_STRIKE_BASE_COST;
            case "shared:slash_attack" -> SHARED_SLASH_ATTACK_BASE_COST;
            case "shared:true_strike" -> SHARED_TRUE_STRIKE_BASE_COST;
            case "shared:plus_ultra" -> SHARED_FLOW_STATE_BASE_COST;
            case "kusakabe:batto_sword_drawing" -> KUSAKABE_BATTO_BASE_COST;
            case "kusakabe:evening_moon_sword_drawing" -> KUSAKABE_EVENING_MOON_BASE_COST;
            default -> 100.0D;
        };
    }

    /**
     * Required skill points per move; unknown moves require none.
     */
    public static double sharedMoveSkill(String moveId) {
        // Null and blank ids need no skill, matching the default below, so an unlisted move is
        // never gated by skill.
        if (moveId == null || moveId.isBlank()) {
            return 0.0D;
        }
        return switch (moveId) {
            case "shared:jumping_attack" -> SHARED_JUMPING_ATTACK_SKILL;
            case "shared:strong_overhead" -> SHARED_STRONG_OVERHEAD_SKILL;
            case "shared:four_consecutive_attacks" -> SHARED_FOUR_CONSECUTIVE_ATTACKS_SKILL;
            case "shared:overhead_attack" -> SHARED_OVERHEAD_ATTACK_SKILL;
            case "shared:speed_attack" -> SHARED_SPEED_ATTACK_SKILL;
            case "shared:tackle" -> SHARED_TACKLE_SKILL;
            case "shared:flying_kick" -> SHARED_FLYING_KICK_SKILL;
            case "shared:strike" -> SHARED_STRIKE_SKILL;
            case "shared:divergent_fist" -> SHARED_DIVERGENT_FIST_SKILL;
            case "shared:weapon_strike" -> SHARED_WEAPON_STRIKE_SKILL;
            case "shared:slash_attack" -> SHARED_SLASH_ATTACK_SKILL;
            case "shared:true_strike" -> SHARED_TRUE_STRIKE_SKILL;
            case "shared:plus_ultra" -> SHARED_FLOW_STATE_SKILL;
            case "kusakabe:batto_sword_drawing" -> KUSAKABE_BATTO_SKILL;
            case "kusakabe:evening_moon_sword_drawing" -> KUSAKABE_EVENING_MOON_SKILL;
            default -> 0.0D;
        };
    }

    /**
     * Guard getters return their constants unchanged; the chain budget and gap are 10 and 5 times
     * the 4-tick perfect guard window.
     */
    public static int normalPerfectGuardTicks() {
        return NORMAL_PERFECT_GUARD_TICKS;
    }

    public static int perfectGuardChainBudgetTicks() {
        return PERFECT_GUARD_CHAIN_BUDGET_TICKS;
    }

    public static int perfectGuardChainGapTicks() {
        return PERFECT_GUARD_CHAIN_GAP_TICKS;
    }

    public static int normalGuardReuseCooldownTicks() {
        return NORMAL_GUARD_REUSE_COOLDOWN_TICKS;
    }

    public static int normalGuardReleaseCooldownTicks() {
        return NORMAL_GUARD_RELEASE_COOLDOWN_TICKS;
    }

    public static int guardCooldownFromDamageTicks() {
        return GUARD_COOLDOWN_FROM_DAMAGE_TICKS;
    }

    public static int guardCooldownFromDealtDamageTicks() {
        return GUARD_COOLDOWN_FROM_DEALT_DAMAGE_TICKS;
    }

    /**
     * Returns 1.0 as a double.
     */
    public static double defaultBackstepLimit() {
        return DEFAULT_BACKSTEP_LIMIT;
    }

    public static double trueStrikeFalloffPerBlock() {
        return TRUE_STRIKE_FALLOFF_PER_BLOCK;
    }

    public static float trueStrikeMinDamageRatio() {
        return TRUE_STRIKE_MIN_DAMAGE_RATIO;
    }

    public static int meteorSlownessTicks() {
        return METEOR_SLOWNESS_TICKS;
    }

    public static int meteorSlownessAmplifier() {
        return METEOR_SLOWNESS_AMPLIFIER;
    }

    public static double trueSphereCursePowerDrainAmount() {
        return TRUE_SPHERE_CURSE_POWER_DRAIN_AMOUNT;
    }

    public static int trueSphereCursePowerDrainIntervalTicks() {
        return TRUE_SPHERE_CURSE_POWER_DRAIN_INTERVAL_TICKS;
    }

    public static double bodyFormCursePowerDrainAmount() {
        return BODY_FORM_CURSE_POWER_DRAIN_AMOUNT;
    }

    public static int bodyFormCursePowerDrainIntervalTicks() {
        return BODY_FORM_CURSE_POWER_DRAIN_INTERVAL_TICKS;
    }

    public static double mahitoBodyFormCursePowerDrainAmount() {
        return MAHITO_BODY_FORM_CURSE_POWER_DRAIN_AMOUNT;
    }

    public static int mahitoBodyFormCursePowerDrainIntervalTicks() {
        return MAHITO_BODY_FORM_CURSE_POWER_DRAIN_INTERVAL_TICKS;
    }

    public static double mahitoBodyFormArmorBonus() {
        return MAHITO_BODY_FORM_ARMOR_BONUS;
    }

    public static double mahitoBodyFormToughnessBonus() {
        return MAHITO_BODY_FORM_TOUGHNESS_BONUS;
    }

    public static int mahitoArmorDelayTicks() {
        return MAHITO_ARMOR_DELAY_TICKS;
    }

    public static int mahitoOpeningEndRodCount() {
        return MAHITO_OPENING_END_ROD_COUNT;
    }

    public static int mahitoOpeningFireworkCount() {
        return MAHITO_OPENING_FIREWORK_COUNT;
    }

    public static double mahitoOpeningParticleSpread() {
        return MAHITO_OPENING_PARTICLE_SPREAD;
    }

    public static double mahitoOpeningParticleSpeed() {
        return MAHITO_OPENING_PARTICLE_SPEED;
    }

    public static float mahitoOpeningSoundVolume() {
        return MAHITO_OPENING_SOUND_VOLUME;
    }

    public static float mahitoOpeningSoundPitch() {
        return MAHITO_OPENING_SOUND_PITCH;
    }

    public static int mahitoOpeningFreezeRadius() {
        return MAHITO_OPENING_FREEZE_RADIUS;
    }

    public static int mahitoOpeningDarknessTicks() {
        return MAHITO_OPENING_DARKNESS_TICKS;
    }

    public static int mahitoOpeningSlowTicks() {
        return MAHITO_OPENING_SLOW_TICKS;
    }

    public static int mahitoOpeningSlowAmplifier() {
        return MAHITO_OPENING_SLOW_AMPLIFIER;
    }

    public static double insectArmorCursePowerDrainAmount() {
        return INSECT_ARMOR_CURSE_POWER_DRAIN_AMOUNT;
    }

    public static int insectArmorCursePowerDrainIntervalTicks() {
        return INSECT_ARMOR_CURSE_POWER_DRAIN_INTERVAL_TICKS;
    }

    public static double liquidMetalDrainAmount() {
        return LIQUID_METAL_DRAIN_AMOUNT;
    }

    public static int liquidMetalDrainIntervalTicks() {
        return LIQUID_METAL_DRAIN_INTERVAL_TICKS;
    }

    public static double kaoriSelfAgCursePowerDrainAmount() {
        return KAORI_SELF_AG_DRAIN_AMOUNT;
    }

    public static int kaoriSelfAgCursePowerDrainIntervalTicks() {
        return KAORI_SELF_AG_DRAIN_INTERVAL_TICKS;
    }

    public static double kaoriReversalSelfCursePowerDrainAmount() {
        return KAORI_REVERSAL_SELF_DRAIN_AMOUNT;
    }

    public static int kaoriReversalSelfCursePowerDrainIntervalTicks() {
        return KAORI_REVERSAL_SELF_DRAIN_INTERVAL_TICKS;
    }

    public static int jackpotSimpleDomainDurationTicks() {
        return JACKPOT_SIMPLE_DOMAIN_DURATION_TICKS;
    }

    public static int hakariDoorsCooldownTicks() {
        return HAKARI_DOORS_COOLDOWN_TICKS;
    }

    public static int hakariDoorCounterStartupTicks() {
        return HAKARI_DOOR_COUNTER_STARTUP_TICKS;
    }

    public static int hakariDoorCounterActiveTicks() {
        return HAKARI_DOOR_COUNTER_ACTIVE_TICKS;
    }

    public static int hakariDoorCounterRecoveryTicks() {
        return HAKARI_DOOR_COUNTER_RECOVERY_TICKS;
    }

    public static int hakariDoorCounterCooldownTicks() {
        return HAKARI_DOOR_COUNTER_COOLDOWN_TICKS;
    }

    public static double hakariDoorCounterBaseCost() {
        return HAKARI_DOOR_COUNTER_BASE_COST;
    }

    public static int hakariDoorCounterStunTicks() {
        return HAKARI_DOOR_COUNTER_STUN_TICKS;
    }

    public static int domainCooldownTicks() {
        return DOMAIN_COOLDOWN_TICKS;
    }

    public static double incompleteDomainCostMultiplier() {
        return INCOMPLETE_DOMAIN_COST_MULTIPLIER;
    }

    public static double incompleteDomainCooldownMultiplier() {
        return INCOMPLETE_DOMAIN_COOLDOWN_MULTIPLIER;
    }

    /**
     * Returns 2.0, which doubles any amount it is multiplied into.
     */
    public static double ishigoriCeTaxMultiplier() {
        return ISHIGORI_CE_TAX_MULTIPLIER;
    }

    public static double ishigoriGraniteBlastBaseCost() {
        return ISHIGORI_GRANITE_BLAST_BASE_COST;
    }

    public static double ishigoriDefaultMobCastCost() {
        return ISHIGORI_DEFAULT_MOB_CAST_COST;
    }

    public static double ishigoriMaxDamageMult() {
        return ISHIGORI_MAX_DAMAGE_MULT;
    }

    /**
     * The only getter whose value is written inline instead of in a named field, so changing the
     * cap means editing this method.
     */
    public static double ishigoriPoolCap() {
        return 400.0D;
    }

    public static double ishigoriCePerParticle() {
        return ISHIGORI_CE_PER_PARTICLE;
    }

    public static int ishigoriMaxGroundRisePerTick() {
        return ISHIGORI_MAX_GROUND_RISE_PER_TICK;
    }

    public static int ishigoriEmitPeriodTicks() {
        return ISHIGORI_EMIT_PERIOD_TICKS;
    }

    public static int ishigoriGroundRiseRadiusBlocks() {
        return ISHIGORI_GROUND_RISE_RADIUS_BLOCKS;
    }

    /**
     * 0.06 ticks per block means 100 blocks add only 6 ticks.
     */
    public static double ishigoriInflowTicksPerBlock() {
        return ISHIGORI_INFLOW_TICKS_PER_BLOCK;
    }

    public static int ishigoriInflowDurationMin() {
        return ISHIGORI_INFLOW_DURATION_MIN;
    }

    public static int ishigoriInflowDurationMax() {
        return ISHIGORI_INFLOW_DURATION_MAX;
    }

    /**
     * Returns the 30.0 held in TRUE_SPHERE_BASE_DAMAGE.
     */
    public static double trueSphereBaseDamage() {
        return TRUE_SPHERE_BASE_DAMAGE;
    }

    public static double lightningStrikeBaseDamage() {
        return LIGHTNING_STRIKE_BASE_DAMAGE;
    }

    public static int crystalBreathCooldownTicks() {
        return CRYSTAL_BREATH_COOLDOWN_TICKS;
    }

    public static int smallpoxBreakMoveCooldownTicks() {
        return SMALLPOX_BREAK_MOVE_COOLDOWN_TICKS;
    }

    /**
     * A copy of the cooldown instance with only the duration replaced; effect, amplifier and the
     * three display flags carry over.
     */
    public static MobEffectInstance withTechniqueCooldownTicks(MobEffectInstance current, int ticks) {
        // Calls on current run straight away, so a null current throws NullPointerException. The
        // new ticks value is passed through unchecked, so zero or negative values reach the
        // constructor as is.
        return new MobEffectInstance(
                current.m_19544_(),
                ticks,
                current.m_19564_(),
                current.m_19571_(),
                current.m_19572_(),
                current.m_19575_()
        );
    }
}

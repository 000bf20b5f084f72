/*
 * Declares the mod's world-level game rules as public static keys and gives reader methods for
 * most of them. Each key pairs the name used with /gamerule, a category that groups it in the rule
 * list, and a default value. Each reader takes a Level, looks its key up in that level's game
 * rules when called and returns the current value, so a change made in a running world shows on
 * the next read. For the one integer rule, the reader turns the stored count into a float
 * fraction.
 */
package com.talvotra.jujutsuaurolith.rule;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Holds the mod's game rules, all boolean but one integer. Each key is registered by this class's
 * static initializer, so a rule exists once the class has been loaded.
 */
public final class AurolithGameRules {
    /**
     * Starts true, so grade benefits are off in a fresh world until the rule is set to false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> DISABLE_GRADE_BENEFITS = GameRules.m_46189_(
        "disableGradeBenefits",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> ENABLE_SKILL_TREE = GameRules.m_46189_(
        "enableSkillTree",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );
    public static final GameRules.Key<GameRules.BooleanValue> BLOCK_TECHNIQUE_CHANGER_ITEM_GRANTS = GameRules.m_46189_(
        "blockTechniqueChangerItemGrants",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );
    /**
     * Filed under MOBS rather than PLAYER, as are the friendly-fire rule and the NPC and drop limb
     * rules; the category only changes where the rule is listed.
     */
    public static final GameRules.Key<GameRules.BooleanValue> DISABLE_MOB_RCT = GameRules.m_46189_(
        "disableMobRct",
        GameRules.Category.MOBS,
        GameRules.BooleanValue.m_46250_(false)
    );
    /**
     * A separate key from ALWAYS_PERFECT_GUARD further down, read by a different method, so the
     * two rules are set independently.
     */
    public static final GameRules.Key<GameRules.BooleanValue> INFINITE_PERFECT_GUARD = GameRules.m_46189_(
        "infinitePerfectGuard",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );
    public static final GameRules.Key<GameRules.BooleanValue> ALWAYS_SUCCESSFUL_WEAPON_IMBUE = GameRules.m_46189_(
        "alwaysSuccessfulWeaponImbue",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );
    public static final GameRules.Key<GameRules.BooleanValue> SHOW_WEAPON_IMBUE_STATS = GameRules.m_46189_(
        "showWeaponImbueStats",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );
    public static final GameRules.Key<GameRules.BooleanValue> SHOW_KUROURUSHI_INFESTATION_BAR = GameRules.m_46189_(
        "showKurourushiInfestationBar",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_JJC_MOB_FRIENDLY_FIRE = GameRules.m_46189_(
        "allowJjcMobFriendlyFire",
        GameRules.Category.MOBS,
        GameRules.BooleanValue.m_46250_(false)
    );
    /**
     * One of four non-limb rules that start true, with the grade-benefit, extension-technique and
     * modulo-Yuji rules.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MBA_NONLETHAL_BURNOUT = GameRules.m_46189_(
        "mbaNonlethalBurnout",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_JJSK_EXTENSION_TECHNIQUE = GameRules.m_46189_(
        "allowJjskExtensionTechnique",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> JJSK_MODULO_YUJI = GameRules.m_46189_(
        "jjskModuloYuji",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    /**
     * The nine limb rules from here on all start true, and this class has no reader method for any
     * of them, so reading one means passing the key to a level's game rules directly.
     */
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_SEVERING = GameRules.m_46189_(
        "limbSevering",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_DEBUFFS = GameRules.m_46189_(
        "limbDebuffs",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_REGENERATION = GameRules.m_46189_(
        "limbRegeneration",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_NPC_SEVERING = GameRules.m_46189_(
        "limbNpcSevering",
        GameRules.Category.MOBS,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_DROPS = GameRules.m_46189_(
        "limbDrops",
        GameRules.Category.MOBS,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_HEAL_REGROW = GameRules.m_46189_(
        "limbHealRegrow",
        GameRules.Category.MOBS,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_EXTERNAL_RCT_REGROW = GameRules.m_46189_(
        "limbExternalRctRegrow",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_NPC_ITEM_DROPS = GameRules.m_46189_(
        "limbNpcItemDrops",
        GameRules.Category.MOBS,
        GameRules.BooleanValue.m_46250_(true)
    );
    public static final GameRules.Key<GameRules.BooleanValue> LIMB_DROP_HELD_ITEMS = GameRules.m_46189_(
        "limbDropHeldItems",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(true)
    );
    /**
     * Gates the Ryu domain tax: while false, IshigoriCePoolService.resolveTax returns null for
     * every occupant, so taxMultiplier stays at 1.0.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALTERNATE_SURE_HIT = GameRules.m_46189_(
        "alternateSureHit",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );

    /**
     * Defaults to false. While it is on, every living entity under the GUARD effect counts as
     * perfectly guarding.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALWAYS_PERFECT_GUARD = GameRules.m_46189_(
        "alwaysPerfectGuard",
        GameRules.Category.PLAYER,
        GameRules.BooleanValue.m_46250_(false)
    );
    /**
     * Integer rule in hundredths of a percent, read as a fraction: 250 is 0.025, 2.50% of max
     * health. The default 0 leaves the SSK barrage fraction unset.
     */
    public static final GameRules.Key<GameRules.IntegerValue> SSK_BARRAG_FRACTION = GameRules.m_46189_(
        "sskBarragFraction",
        GameRules.Category.PLAYER,
        GameRules.IntegerValue.m_46312_(0)
    );

    /**
     * Private so the class is never instantiated; everything in it is static.
     */
    private AurolithGameRules() {
    }

    /**
     * Has no body, but calling it forces the class to load, which runs the static field
     * initializers and so registers every key above before any reader is used.
     */
    public static void init() {
    }

    /**
     * Like every boolean reader below, it reads the rule live from the given level's game rules
     * and caches nothing; the level must not be null since it is dereferenced at once.
     */
    public static boolean disableGradeBenefits(Level level) {
        return level.m_46469_().m_46207_(DISABLE_GRADE_BENEFITS);
    }

    public static boolean enableSkillTree(Level level) {
        return level.m_46469_().m_46207_(ENABLE_SKILL_TREE);
    }

    public static boolean blockTechniqueChangerItemGrants(Level level) {
        return level.m_46469_().m_46207_(BLOCK_TECHNIQUE_CHANGER_ITEM_GRANTS);
    }

    public static boolean disableMobRct(Level level) {
        return level.m_46469_().m_46207_(DISABLE_MOB_RCT);
    }

    public static boolean infinitePerfectGuard(Level level) {
        return level.m_46469_().m_46207_(INFINITE_PERFECT_GUARD);
    }

    public static boolean alwaysSuccessfulWeaponImbue(Level level) {
        return level.m_46469_().m_46207_(ALWAYS_SUCCESSFUL_WEAPON_IMBUE);
    }

    public static boolean showWeaponImbueStats(Level level) {
        return level.m_46469_().m_46207_(SHOW_WEAPON_IMBUE_STATS);
    }

    public static boolean showKurourushiInfestationBar(Level level) {
        return level.m_46469_().m_46207_(SHOW_KUROURUSHI_INFESTATION_BAR);
    }

    public static boolean allowJjcMobFriendlyFire(Level level) {
        return level.m_46469_().m_46207_(ALLOW_JJC_MOB_FRIENDLY_FIRE);
    }

    public static boolean mbaNonlethalBurnout(Level level) {
        return level.m_46469_().m_46207_(MBA_NONLETHAL_BURNOUT);
    }

    public static boolean allowJjskExtensionTechnique(Level level) {
        return level.m_46469_().m_46207_(ALLOW_JJSK_EXTENSION_TECHNIQUE);
    }

    public static boolean jjskModuloYuji(Level level) {
        return level.m_46469_().m_46207_(JJSK_MODULO_YUJI);
    }

    /**
     * Consulted first by IshigoriCePoolService.resolveTax; a false result ends the tax check
     * before any domain caster is looked at.
     */
    public static boolean alternateSureHit(Level level) {
        return level.m_46469_().m_46207_(ALTERNATE_SURE_HIT);
    }

    public static boolean alwaysPerfectGuard(Level level) {
        return level.m_46469_().m_46207_(ALWAYS_PERFECT_GUARD);
    }

    /**
     * Divides by a float literal so the division is done in floating point; with an int divisor
     * 250 would give 0. A stored 10000 returns 1.0, the default 0 returns 0.0, and a negative
     * stored value comes back negative since nothing clamps it.
     */
    public static float sskBarragFraction(Level level) {
        return level.m_46469_().m_46215_(SSK_BARRAG_FRACTION) / 10000.0F;
    }
}

/*
 * Defines the fixed catalogue of skill-tree nodes, each carrying its tree, level cap, structural
 * parent, per-level stat requirements, a concealment flag and a default per-level currency cost.
 * Unlock prerequisites come from unlockParent, which returns parent except for a few physical
 * nodes that have no prerequisite and for HEALING_OUTPUT, which is placed under HEALING. tier and
 * the cached MAX_TIER are derived by walking that unlock chain. nodeCost checks a static per-level
 * override table before falling back to the default cost, and static lookups find nodes by id or
 * by tree and mark which ones are moves.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum SkillTreeNode {
    // ── Barrier Tree ─────────────────────────────────────────────────────────
    SIMPLE_BARRIER("simple_barrier", SkillTreeStat.BARRIER, 1, null, SkillTreeStat.BARRIER, 10, false, List.of(CurrencyCost.skillPoint(1))),
    /**
     * Each parent is a constant declared above its child, so it is already constructed when passed
     * in here, and every parent chain ends at a root declared earlier.
     */
    ADVANCED_BARRIER_TECHNIQUES("advanced_barrier_techniques", SkillTreeStat.BARRIER, 1, SIMPLE_BARRIER, SkillTreeStat.BARRIER, 10, false, List.of(CurrencyCost.skillPoint(1))),
    MASTER_OF_BARRIERS("master_of_barriers", SkillTreeStat.BARRIER, 1, ADVANCED_BARRIER_TECHNIQUES, SkillTreeStat.BARRIER, 10, false, List.of(CurrencyCost.skillPoint(1))),
    OPEN_STYLE_BARRIER("open_style_barrier", SkillTreeStat.BARRIER, 1, MASTER_OF_BARRIERS, SkillTreeStat.BARRIER, 10, false, List.of(CurrencyCost.skillPoint(1))),
    VEILS("veils", SkillTreeStat.BARRIER, 1, null, SkillTreeStat.BARRIER, 10, false, List.of(CurrencyCost.skillPoint(1))),
    SIMPLE_DOMAIN("simple_domain", SkillTreeStat.BARRIER, 1, null, SkillTreeStat.BARRIER, 10, false, List.of(CurrencyCost.insight(1))),
    /**
     * Up to 4 levels at 10 BARRIER points per level, so level 4 needs 40; it is also concealed
     * until unlocked, as are both sword-drawing nodes below it.
     */
    NEW_SHADOW_STYLE("new_shadow_style", SkillTreeStat.BARRIER, 4, SIMPLE_DOMAIN, SkillTreeStat.BARRIER, 10, true, List.of(CurrencyCost.insight(1))),
    BATTO_SWORD_DRAWING("batto_sword_drawing", SkillTreeStat.BARRIER, 1, NEW_SHADOW_STYLE, SkillTreeStat.BARRIER, 10, true, List.of(CurrencyCost.insight(1))),
    EVENING_MOON_SWORD_DRAWING("evening_moon_sword_drawing", SkillTreeStat.BARRIER, 1, NEW_SHADOW_STYLE, SkillTreeStat.BARRIER, 10, true, List.of(CurrencyCost.insight(1))),

    // ── Physical Tree ─────────────────────────────────────────────────────────
    FOUR_CONSECUTIVE_ATTACKS("four_consecutive_attacks", SkillTreeStat.PHYSICAL, 1, null, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    OVERHEAD_ATTACK("overhead_attack", SkillTreeStat.PHYSICAL, 1, FOUR_CONSECUTIVE_ATTACKS, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    JUMPING_ATTACK("jumping_attack", SkillTreeStat.PHYSICAL, 1, OVERHEAD_ATTACK, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    STRONG_OVERHEAD("strong_overhead", SkillTreeStat.PHYSICAL, 1, JUMPING_ATTACK, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    SPEED_ATTACK("speed_attack", SkillTreeStat.PHYSICAL, 1, FOUR_CONSECUTIVE_ATTACKS, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    FLYING_KICK("flying_kick", SkillTreeStat.PHYSICAL, 1, SPEED_ATTACK, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    STRIKE("strike", SkillTreeStat.PHYSICAL, 1, FOUR_CONSECUTIVE_ATTACKS, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    TACKLE("tackle", SkillTreeStat.PHYSICAL, 1, FLYING_KICK, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    WEAPON_STRIKE("weapon_strike", SkillTreeStat.PHYSICAL, 1, FOUR_CONSECUTIVE_ATTACKS, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    SLASH_ATTACK("slash_attack", SkillTreeStat.PHYSICAL, 1, WEAPON_STRIKE, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    TRUE_STRIKE("true_strike", SkillTreeStat.PHYSICAL, 1, SLASH_ATTACK, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    STUN_CLEANSE("stun_cleanse", SkillTreeStat.PHYSICAL, 1, null, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),
    FERVOR_OF_BATTLE("fervor_of_battle", SkillTreeStat.PHYSICAL, 1, STUN_CLEANSE, SkillTreeStat.PHYSICAL, 10, false, List.of(CurrencyCost.skillPoint(1))),

    // ── Cursed Energy Tree ────────────────────────────────────────────────────
    OUTPUT("output", SkillTreeStat.CURSE_ENERGY, 10, null, SkillTreeStat.CURSE_ENERGY, 10, false, List.of(CurrencyCost.insight(1))),
    CONTROL("control", SkillTreeStat.CURSE_ENERGY, 5, null, SkillTreeStat.CURSE_ENERGY, 10, false, List.of(CurrencyCost.insight(1))),
    DIVERGENT_FIST("divergent_fist", SkillTreeStat.CURSE_ENERGY, 1, null, SkillTreeStat.CURSE_ENERGY, 10, true, List.of(CurrencyCost.skillPoint(1))),
    /**
     * Only node using the ten-argument constructor: each level needs 100 CURSE_ENERGY and 100
     * PHYSICAL, so level 1 requires both stats at 100.
     */
    PLUS_ULTRA("plus_ultra", SkillTreeStat.CURSE_ENERGY, 1, DIVERGENT_FIST, SkillTreeStat.CURSE_ENERGY, 100, true, SkillTreeStat.PHYSICAL, 100, List.of(CurrencyCost.skillPoint(1))),
    REDUCED_COST("reduced_cost", SkillTreeStat.CURSE_ENERGY, 3, CONTROL, SkillTreeStat.CURSE_ENERGY, 10, false, List.of(CurrencyCost.insight(1))),
    FASTER_CE_REGEN("faster_ce_regen", SkillTreeStat.CURSE_ENERGY, 10, CONTROL, SkillTreeStat.CURSE_ENERGY, 10, false, List.of(CurrencyCost.insight(1))),

    // ── Reverse Cursed Technique Tree ────────────────────────────────────────
    HEALING("healing", SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 2, null, SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 10, false, List.of(CurrencyCost.insight(1))),
    AUTO_RCT("auto_rct", SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 1, HEALING, SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 10, true, List.of(CurrencyCost.insight(1))),
    HEALING_EFFICIENCY("healing_efficiency", SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 3, AUTO_RCT, SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 10, false, List.of(CurrencyCost.insight(1))),
    /**
     * Declared with no parent, but unlockParent still makes HEALING its prerequisite.
     */
    HEALING_OUTPUT("healing_output", SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 1, null, SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 10, false, List.of(CurrencyCost.skillPoint(1))),
    BURNOUT_HEAL("burnout_heal", SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 1, HEALING, SkillTreeStat.REVERSE_CURSE_TECHNIQUE, 10, false, List.of(CurrencyCost.skillPoint(1))),

    // ── Innate Technique Tree ────────────────────────────────────────────────
    LAYOUT_INNATE_DOMAIN("layout_innate_domain", SkillTreeStat.INNATE_TECHNIQUE, 1, null, SkillTreeStat.INNATE_TECHNIQUE, 10, false, List.of(CurrencyCost.skillPoint(1))),
    DOMAIN_AMPLIFICATION("domain_amplification", SkillTreeStat.INNATE_TECHNIQUE, 1, LAYOUT_INNATE_DOMAIN, SkillTreeStat.INNATE_TECHNIQUE, 10, false, List.of(CurrencyCost.skillPoint(1)));

    /**
     * Pairs a currency with an amount; insight and skillPoint are shorthand factories used by the
     * constant table and the override table.
     */
    public record CurrencyCost(SkillTreeNodeCurrency currency, int amount) {
        public static CurrencyCost insight(int amount) {
            return new CurrencyCost(SkillTreeNodeCurrency.INSIGHT, amount);
        }

        public static CurrencyCost skillPoint(int amount) {
            return new CurrencyCost(SkillTreeNodeCurrency.SKILL_POINT, amount);
        }
    }

    private final String id;
    private final SkillTreeStat tree;
    private final int maxLevel;
    /**
     * Structural parent as declared; unlock checks and tier use unlockParent, which can differ
     * from this value.
     */
    private final SkillTreeNode parent;
    private final SkillTreeStat requiredStat;
    private final int requiredStatPointsPerLevel;
    private final boolean concealedUntilUnlocked;
    /**
     * Null together with a zero points value for every node built through the eight-argument
     * constructor.
     */
    private final SkillTreeStat secondRequiredStat;
    private final int secondRequiredStatPointsPerLevel;
    private final List<CurrencyCost> defaultCost;
    /**
     * Computed during static initialisation after all constants exist; the longest unlock chain is
     * SIMPLE_BARRIER to OPEN_STYLE_BARRIER, giving 4. orElse(1) only applies if the enum had no
     * constants.
     */
    private static final int MAX_TIER = Arrays.stream(values())
            .mapToInt(SkillTreeNode::tier)
            .max()
            .orElse(1);

    // Data-driven per-level cost overrides for nodes whose cost differs from defaultCost.
    private static final Map<SkillTreeNode, Map<Integer, List<CurrencyCost>>> LEVEL_OVERRIDES =
            buildLevelOverrides();

    /**
     * Set.of throws at class initialisation if a constant is listed twice.
     */
    private static final Set<SkillTreeNode> MOVE_NODES = Set.of(
            JUMPING_ATTACK,
            STRONG_OVERHEAD,
            FOUR_CONSECUTIVE_ATTACKS,
            OVERHEAD_ATTACK,
            SPEED_ATTACK,
            TACKLE,
            FLYING_KICK,
            STRIKE,
            DIVERGENT_FIST,
            PLUS_ULTRA,
            WEAPON_STRIKE,
            SLASH_ATTACK,
            TRUE_STRIKE,
            BATTO_SWORD_DRAWING,
            EVENING_MOON_SWORD_DRAWING
    );

    SkillTreeNode(String id, SkillTreeStat tree, int maxLevel, SkillTreeNode parent,
                  SkillTreeStat requiredStat, int requiredStatPointsPerLevel,
                  boolean concealedUntilUnlocked, List<CurrencyCost> defaultCost) {
        // Passes null and 0 for the second requirement so secondRequiredStatPointsForLevel returns
        // 0 for these nodes.
        this(id, tree, maxLevel, parent, requiredStat, requiredStatPointsPerLevel, concealedUntilUnlocked, null, 0, defaultCost);
    }

    SkillTreeNode(String id, SkillTreeStat tree, int maxLevel, SkillTreeNode parent,
                  SkillTreeStat requiredStat, int requiredStatPointsPerLevel,
                  boolean concealedUntilUnlocked,
                  SkillTreeStat secondRequiredStat, int secondRequiredStatPointsPerLevel,
                  List<CurrencyCost> defaultCost) {
        this.id = id;
        this.tree = tree;
        this.maxLevel = maxLevel;
        this.parent = parent;
        this.requiredStat = requiredStat;
        this.requiredStatPointsPerLevel = requiredStatPointsPerLevel;
        this.concealedUntilUnlocked = concealedUntilUnlocked;
        this.secondRequiredStat = secondRequiredStat;
        this.secondRequiredStatPointsPerLevel = secondRequiredStatPointsPerLevel;
        this.defaultCost = defaultCost;
    }

    public String id() {
        return id;
    }

    public SkillTreeStat tree() {
        return tree;
    }

    public int maxLevel() {
        return maxLevel;
    }

    public SkillTreeNode parent() {
        return parent;
    }

    /**
     * OVERHEAD_ATTACK, SPEED_ATTACK and WEAPON_STRIKE keep FOUR_CONSECUTIVE_ATTACKS as parent but
     * unlock with no prerequisite. FOUR_CONSECUTIVE_ATTACKS and STUN_CLEANSE already have a null
     * parent, so listing them changes nothing.
     */
    public SkillTreeNode unlockParent() {
        return switch (this) {
            case FOUR_CONSECUTIVE_ATTACKS,
                 OVERHEAD_ATTACK,
                 SPEED_ATTACK,
                 WEAPON_STRIKE,
                 STUN_CLEANSE -> null;
            case HEALING_OUTPUT -> HEALING;
            default -> parent;
        };
    }

    public SkillTreeStat requiredStat() {
        return requiredStat;
    }

    public int requiredStatPointsPerLevel() {
        return requiredStatPointsPerLevel;
    }

    /**
     * The requirement grows linearly with the target level and does not check maxLevel. Negative
     * levels count as 0. Example: SIMPLE_BARRIER at level 3 needs 3 × 10 = 30 BARRIER.
     */
    public int requiredStatPointsForLevel(int targetLevel) {
        if (requiredStat == null || requiredStatPointsPerLevel <= 0) {
            return 0;
        }
        return Math.max(0, targetLevel) * requiredStatPointsPerLevel;
    }

    public SkillTreeStat secondRequiredStat() {
        return secondRequiredStat;
    }

    public int secondRequiredStatPointsPerLevel() {
        return secondRequiredStatPointsPerLevel;
    }

    /**
     * Same linear rule for the second stat. PLUS_ULTRA at level 1 needs 100 PHYSICAL; every other
     * node returns 0.
     */
    public int secondRequiredStatPointsForLevel(int targetLevel) {
        if (secondRequiredStat == null || secondRequiredStatPointsPerLevel <= 0) {
            return 0;
        }
        return Math.max(0, targetLevel) * secondRequiredStatPointsPerLevel;
    }

    /**
     * Recursive walk up unlockParent; each step reaches a constant declared earlier, so it ends at
     * a root. Example: MASTER_OF_BARRIERS gives 1 + 1 + 1 = 3, while JUMPING_ATTACK gives 2
     * because OVERHEAD_ATTACK is a root.
     */
    public int tier() {
        SkillTreeNode unlockParent = unlockParent();
        return unlockParent == null ? 1 : unlockParent.tier() + 1;
    }

    public boolean concealedUntilUnlocked() {
        return concealedUntilUnlocked;
    }

    public static int maxTier() {
        return MAX_TIER;
    }

    /**
     * Levels outside 1..maxLevel cost nothing (empty list). Otherwise a per-level override wins
     * over defaultCost. Example: HEALING level 1 costs 1 insight, level 2 costs 1 skill point, and
     * level 3 returns empty because maxLevel is 2.
     */
    public List<CurrencyCost> nodeCost(int targetLevel) {
        if (targetLevel <= 0 || targetLevel > maxLevel) return List.of();
        Map<Integer, List<CurrencyCost>> overrides = LEVEL_OVERRIDES.getOrDefault(this, Map.of());
        List<CurrencyCost> override = overrides.get(targetLevel);
        return override != null ? override : defaultCost;
    }

    /**
     * Runs during static initialisation after every constant exists, so keying by constants is
     * valid here. Levels not listed for a node fall back to defaultCost in nodeCost.
     */
    private static Map<SkillTreeNode, Map<Integer, List<CurrencyCost>>> buildLevelOverrides() {
        Map<SkillTreeNode, Map<Integer, List<CurrencyCost>>> overrides = new EnumMap<>(SkillTreeNode.class);
        // Healing L2 costs 1 skill point; L1 uses defaultCost (1 insight).
        overrides.put(HEALING, Map.of(2, List.of(CurrencyCost.skillPoint(1))));
        // Output L10 costs 1 insight.
        overrides.put(OUTPUT, Map.of(10, List.of(CurrencyCost.insight(1))));
        return overrides;
    }

    /**
     * Example: SIMPLE_BARRIER gives skilltree.jujutsucraft_aurelionite.node.simple_barrier.
     */
    public String translationKey() {
        return "skilltree.jujutsucraft_aurelionite.node." + id;
    }

    /**
     * Appends .desc to the node's translation key, so each description key sits next to its name
     * key.
     */
    public String descriptionTranslationKey() {
        return translationKey() + ".desc";
    }

    /**
     * Trims the input and lowercases it with Locale.ROOT so that matching does not depend on the
     * default locale's case rules. Example: " Simple_Barrier " resolves to SIMPLE_BARRIER. Null or
     * unmatched input throws, and the message shows the raw input.
     */
    public static SkillTreeNode fromId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Unknown skill tree node: null");
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (SkillTreeNode node : values()) {
            if (node.id.equals(normalized)) {
                return node;
            }
        }
        throw new IllegalArgumentException("Unknown skill tree node: " + id);
    }

    /**
     * Matches on the tree field, not on requiredStat, and keeps declaration order. The result
     * comes from Stream.toList, so it cannot be modified, and it is empty when no node matches.
     */
    public static List<SkillTreeNode> forTree(SkillTreeStat tree) {
        return Arrays.stream(values()).filter(node -> node.tree == tree).toList();
    }

    /**
     * Membership in MOVE_NODES only; it has no link to the tree or the parent chain.
     */
    public boolean isMove() {
        return MOVE_NODES.contains(this);
    }
}

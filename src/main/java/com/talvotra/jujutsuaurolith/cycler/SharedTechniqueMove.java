/*
 * Lists the native techniques that can be equipped as borrowed shared moves and answers the
 * BorrowedTechniqueMove queries for each. Skill, base cost and cooldown are read from
 * AurolithBalanceTuning by id at each call, while select numbers, translation key and flags come
 * from the constant. Availability first needs the skill tree unlock, then adds per-move checks for
 * Kusakabe unlocks, held weapons or the Zone effect. fromId and fromDisplaySelectNumber map stored
 * values back to constants.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainMode;
import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeJjcSyncService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registry of native techniques that can be equipped as borrowed shared moves.
 */
enum SharedTechniqueMove implements BorrowedTechniqueMove {
    /**
     * Arguments in order: id, skill tree node, display select number, translation key, skill, base
     * cost, passive, physical, cooldown ticks, tap release. Every constant is non-passive and
     * physical.
     */
    JUMPING_ATTACK("shared:jumping_attack", SkillTreeNode.JUMPING_ATTACK,
            90, "jujutsu.technique.attack4", 4203.0, 50, false, true, 100, true),
    STRONG_OVERHEAD("shared:strong_overhead", SkillTreeNode.STRONG_OVERHEAD,
            89, "jujutsu.technique.strong_overhead", 1615.0, 100, false, true, 150, false),
    FOUR_CONSECUTIVE_ATTACKS("shared:four_consecutive_attacks", SkillTreeNode.FOUR_CONSECUTIVE_ATTACKS,
            96, "jujutsu.technique.attack9", 2106.0, 100, false, true, 50, false),
    OVERHEAD_ATTACK("shared:overhead_attack", SkillTreeNode.OVERHEAD_ATTACK,
            91, "jujutsu.technique.attack7", 4205.0, 50, false, true, 100, true),
    SPEED_ATTACK("shared:speed_attack", SkillTreeNode.SPEED_ATTACK,
            92, "jujutsu.technique.attack6", 4206.0, 50, false, true, 100, true),
    TACKLE("shared:tackle", SkillTreeNode.TACKLE,
            93, "jujutsu.technique.attack5", 4204.0, 50, false, true, 200, true),
    FLYING_KICK("shared:flying_kick", SkillTreeNode.FLYING_KICK,
            94, "jujutsu.technique.flying_kick", 2904.0, 400, false, true, 100, false),
    STRIKE("shared:strike", SkillTreeNode.STRIKE,
            103, "jujutsu.technique.strike", 703.0, 200, false, true, 100, true),
    DIVERGENT_FIST("shared:divergent_fist", SkillTreeNode.DIVERGENT_FIST,
            95, "jujutsu.technique.itadori1", 2105.0, 50, false, true, 25, true),
    /**
     * The id and node differ from the constant name; fromId needs "shared:plus_ultra" to find
     * FLOW_STATE.
     */
    FLOW_STATE("shared:plus_ultra", SkillTreeNode.PLUS_ULTRA,
            104, "move.jujutsucraft_aurelionite.flow_state", 2015.0, 250, false, true, 600, false),
    /**
     * Shares skill 4205.0 with OVERHEAD_ATTACK, and the tick handler dispatches both to the same
     * procedure.
     */
    WEAPON_STRIKE("shared:weapon_strike", SkillTreeNode.WEAPON_STRIKE,
            99, "jujutsu.technique.weapon_strike", 4205.0, 50, false, true, 100, true),
    SLASH_ATTACK("shared:slash_attack", SkillTreeNode.SLASH_ATTACK,
            97, "jujutsu.technique.attack8", 1107.0, 200, false, true, 150, false),
    TRUE_STRIKE("shared:true_strike", SkillTreeNode.TRUE_STRIKE,
            98, "jujutsu.technique.true_strike", 1619.0, 500, false, true, 1200, false),
    KUSAKABE_BATTO("kusakabe:batto_sword_drawing",
            SkillTreeNode.BATTO_SWORD_DRAWING,
            100, "mode.jujutsucraft_aurelionite.kusakabe_sd.batto",
            3105.0, 200, false, true, 200, true),
    KUSAKABE_EVENING_MOON("kusakabe:evening_moon_sword_drawing",
            SkillTreeNode.EVENING_MOON_SWORD_DRAWING,
            101, "mode.jujutsucraft_aurelionite.kusakabe_sd.evening_moon",
            3107.0, 200, false, true, 200, true);

    private final String id;
    private final SkillTreeNode node;
    private final int displaySelectNumber;
    private final String translationKey;
    private final double skill;
    private final double baseCost;
    private final boolean passive;
    private final boolean physical;
    private final int cooldownTicks;
    private final boolean tapRelease;

    SharedTechniqueMove(String id,
                        SkillTreeNode node,
                        int displaySelectNumber,
                        String translationKey,
                        double skill,
                        double baseCost,
                        boolean passive,
                        boolean physical,
                        int cooldownTicks,
                        boolean tapRelease) {
        this.id = id;
        this.node = node;
        this.displaySelectNumber = displaySelectNumber;
        this.translationKey = translationKey;
        this.skill = skill;
        this.baseCost = baseCost;
        this.passive = passive;
        this.physical = physical;
        this.cooldownTicks = cooldownTicks;
        this.tapRelease = tapRelease;
    }

    @Override
    public String id() {
        return id;
    }

    /**
     * The skill tree node whose unlock isEditorVisible checks.
     */
    SkillTreeNode node() {
        return node;
    }

    @Override
    public int displaySelectNumber() {
        return displaySelectNumber;
    }

    /**
     * Three constants run under a different number than they display: KUSAKABE_BATTO shows 100 and
     * runs as 5, KUSAKABE_EVENING_MOON 101 as 7, FLOW_STATE 104 as 15.
     */
    @Override
    public int runtimeSelectNumber() {
        if (this == KUSAKABE_BATTO) return 5;
        if (this == KUSAKABE_EVENING_MOON) return 7;
        if (this == FLOW_STATE) return 15;
        return displaySelectNumber;
    }

    @Override
    public String translationKey() {
        return translationKey;
    }

    @Override
    public double skill() {
        // Keyed on the id string, so renaming an id changes which tuning entry is read; baseCost
        // and cooldownTicks work the same way.
        return AurolithBalanceTuning.sharedMoveSkill(id);
    }

    @Override
    public double baseCost() {
        return AurolithBalanceTuning.sharedMoveBaseCost(id);
    }

    @Override
    public boolean passive() {
        return passive;
    }

    @Override
    public boolean physical() {
        return physical;
    }

    @Override
    public int cooldownTicks() {
        return AurolithBalanceTuning.sharedMoveCooldownTicks(id);
    }

    @Override
    public boolean tapRelease() {
        return tapRelease;
    }

    @Override
    public boolean isAvailable(ServerPlayer player, int techniqueId) {
        // Editor visibility comes first, so a null player or a missing unlock gives false before
        // any move-specific rule.
        if (!isEditorVisible(player, techniqueId)) return false;
        // Each Kusakabe move also needs the advanced unlock for its own simple domain mode.
        if (this == KUSAKABE_BATTO || this == KUSAKABE_EVENING_MOON) {
            if (player == null) return false;
            var mode = this == KUSAKABE_BATTO
                    ? KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING
                    : KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING;
            return KusakabeSimpleDomainService.hasAdvancedMoveUnlock(player, mode);
        }
        // WEAPON_STRIKE accepts any held weapon, while SLASH_ATTACK and TRUE_STRIKE need a bladed
        // one.
        if (this == WEAPON_STRIKE) {
            return BladedWeaponUtil.isHoldingWeapon(player);
        }
        if (this == SLASH_ATTACK || this == TRUE_STRIKE) {
            return BladedWeaponUtil.isHoldingBladedWeapon(player);
        }
        if (this == FLOW_STATE) {
            // Not available while the Zone effect is active.
            return !player.m_21023_(JujutsucraftModMobEffects.ZONE.get());
        }
        // Every other move only needs the unlock.
        return true;
    }

    @Override
    public boolean isEditorVisible(ServerPlayer player, int techniqueId) {
        // Needs a non-null player and the shared move unlock for this constant's node.
        return player != null && SkillTreeJjcSyncService.hasSharedMoveUnlock(player, node);
    }

    /**
     * Only the two Kusakabe moves do anything here, calling syncBattoNewShadowStyleLevel before
     * the native start; a null player is ignored.
     */
    void prepareBeforeNativeStart(ServerPlayer player) {
        if (player == null) return;
        if (this == KUSAKABE_BATTO || this == KUSAKABE_EVENING_MOON) {
            SkillTreeJjcSyncService.syncBattoNewShadowStyleLevel(player);
        }
    }

    /**
     * Does exactly what prepareBeforeNativeStart does, so both entry points end in the same sync.
     */
    void prepareRuntimeStart(ServerPlayer player) {
        prepareBeforeNativeStart(player);
    }

    /**
     * Linear scan with case-sensitive equals; null, empty, whitespace-only and unknown ids all
     * give null.
     */
    static SharedTechniqueMove fromId(String id) {
        if (id == null || id.isBlank()) return null;
        for (SharedTechniqueMove move : values()) {
            if (move.id.equals(id)) return move;
        }
        return null;
    }

    /**
     * Returns the first constant with this display number, or null; a runtime number such as 15
     * matches nothing unless some constant also displays it.
     */
    static SharedTechniqueMove fromDisplaySelectNumber(int selectNumber) {
        for (SharedTechniqueMove move : values()) {
            if (move.displaySelectNumber == selectNumber) return move;
        }
        return null;
    }
}

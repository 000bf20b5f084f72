package com.talvotra.jujutsuaurolith.rule;

import net.minecraft.world.entity.LivingEntity;

/** Small limb-system rule helper. */
public final class LimbConfigHelper {
    /** @return whether player limb severing is enabled for the entity's level. */
    public static boolean limbSevering(LivingEntity e) {
        // Reads the rule from the entity's own level, so results follow whatever level the entity
        // is in.
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_SEVERING);
    }

    /** @return whether player limb debuff behavior is enabled. */
    public static boolean limbDebuffs(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_DEBUFFS);
    }

    /** @return whether player limb regeneration is enabled. */
    public static boolean limbRegeneration(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_REGENERATION);
    }

    /** @return whether NPC limb severing is enabled. */
    public static boolean limbNpcSevering(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_NPC_SEVERING);
    }

    /** @return whether generic limb drops are enabled. */
    public static boolean limbDrops(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_DROPS);
    }

    /** @return whether healing regrowth for NPC severed limbs is enabled. */
    public static boolean limbHealRegrow(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_HEAL_REGROW);
    }

    /** @return whether NPC external RCT healing may regrow severed limbs. */
    public static boolean limbExternalRctRegrow(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_EXTERNAL_RCT_REGROW);
    }

    /** @return whether NPC severed limb item drops are enabled. */
    public static boolean limbNpcItemDrops(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_NPC_ITEM_DROPS);
    }

    /** @return whether a player-severed held item should be dropped from the severed side. */
    public static boolean limbDropHeldItems(LivingEntity e) {
        return e.m_9236_().m_46469_().m_46207_(AurolithGameRules.LIMB_DROP_HELD_ITEMS);
    }

    /** @return true when either the player severing or limb regeneration system can become active. */
    public static boolean limbSystem(LivingEntity e) {
        // Short-circuits, so regeneration is not read when severing is on. Debuffs, drops and NPC
        // rules do not affect this result.
        return limbSevering(e) || limbRegeneration(e);
    }

    /** @return a 0..1 multiplier derived from a clamped 0..100 percent config value. */
    public static float percentFloat(LivingEntity e, int percentExpr) {
        // Clamps to 0..100 before scaling. Example: -5 gives 0.0, 150 gives 1.0, 37 gives 0.37.
        // The entity argument does not affect the result.
        int value = Math.max(0, Math.min(100, percentExpr));
        return value / 100.0f;
    }

    /**
     * Only static members.
     */
    private LimbConfigHelper() {
    }
}

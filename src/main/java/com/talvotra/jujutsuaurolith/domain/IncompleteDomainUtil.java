package com.talvotra.jujutsuaurolith.domain;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Shared incomplete-domain flag helpers and advancement-gate evaluation.
 *
 * <h3>The flag</h3>
 * Persistent-data key {@value #INCOMPLETE_DOMAIN_FLAG}.
 *
 * <h3>Decision logic</h3>
 * <pre>
 * Incomplete if (player has the incomplete-domain advancement or the complete-domain advancement)
 *               AND (player lacks the complete-domain advancement OR is sneaking)
 * Complete    otherwise
 * </pre>
 */
public final class IncompleteDomainUtil {

    /** Persistent-data key marking an incomplete domain cast. */
    public static final String INCOMPLETE_DOMAIN_FLAG = "aurolith:incomplete_domain";

    /** Persistent-data key marking that the incomplete-vs-complete decision was made for the current cast. */
    public static final String DECIDED_THIS_CAST_KEY = "aurolith:incomplete_decided_this_cast";

    /** Persistent-data key marking a domain in its expiring incomplete state. */
    public static final String EXPIRED_INCOMPLETE_KEY = "aurolith:domain_expired_incomplete";

    /** Persistent-data key naming the owner of an incomplete domain collapse. */
    public static final String COLLAPSE_OWNER_KEY = "aurolith:incomplete_collapse_owner";

    private static final String INCOMPLETE_ADVANCEMENT_ID =
            "jujutsucraft_aurelionite:incomplete_domain";
    private static final String COMPLETE_ADVANCEMENT_ID =
            "jujutsucraft:mastery_domain_expansion";

    private IncompleteDomainUtil() {}

    // ─── The flag ───────────────────────────────────────────────────────────

    /** Reads the flag from any entity's persistent data; false for {@code null}. */
    public static boolean isIncompleteDomain(Entity entity) {
        // A null entity reads as not incomplete.
        return entity != null && entity.getPersistentData().m_128471_(INCOMPLETE_DOMAIN_FLAG);
    }

    /**
     * True if the entity has the incomplete flag or the expiring-incomplete flag set.
     */
    public static boolean isIncompleteDomainOrExpiring(Entity entity) {
        if (entity == null) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_(INCOMPLETE_DOMAIN_FLAG) || data.m_128471_(EXPIRED_INCOMPLETE_KEY);
    }

    // ─── Shared cast-start decision ─────────────────────────────────

    /**
     * Whether {@code player} should cast the incomplete variant, per the gating rule
     * above. Does not write any data.
     */
    public static boolean shouldUseIncompleteVariant(ServerPlayer player) {
        // Neither advancement gives complete. Only the incomplete advancement gives incomplete.
        // The complete advancement, with or without the other, gives incomplete only while
        // sneaking.
        boolean hasIncompleteAdvancement = hasIncompleteDomainAdvancement(player);
        boolean hasCompleteCapableAdvancement = hasCompleteDomainAdvancement(player);

        if (!hasIncompleteAdvancement && !hasCompleteCapableAdvancement) {
            return false;
        }
        if (hasIncompleteAdvancement && !hasCompleteCapableAdvancement) {
            return true;
        }
        // Player holds the complete-capable advancement; sneak-to-use-incomplete.
        return player.m_6144_();
    }

    /**
     * Resets {@code DomainDefeated} and {@code Failed} on the player, then writes the
     * gating decision to {@value #INCOMPLETE_DOMAIN_FLAG}.
     */
    public static void decideIncompleteDomain(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128379_("DomainDefeated", false);
        // These resets run even when neither advancement is held, before the decision is written.
        data.m_128473_("Failed");

        // The flag is false when neither advancement is unlocked.
        boolean canUseIncomplete = hasIncompleteDomainAdvancement(player)
                || hasCompleteDomainAdvancement(player);
        // This must stay equivalent to shouldUseIncompleteVariant, or the written flag and the
        // preview will disagree.
        boolean forceIncomplete = canUseIncomplete
                && (!hasCompleteDomainAdvancement(player) || player.m_6144_());
        data.m_128379_(INCOMPLETE_DOMAIN_FLAG, forceIncomplete);
    }

    private static boolean hasIncompleteDomainAdvancement(ServerPlayer player) {
        Advancement advancement = player.f_8924_
                .m_129889_()
                .m_136041_(ResourceLocation.parse(INCOMPLETE_ADVANCEMENT_ID));
        // An advancement id that is not registered counts as not earned.
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static boolean hasCompleteDomainAdvancement(ServerPlayer player) {
        Advancement advancement = player.f_8924_
                .m_129889_()
                .m_136041_(ResourceLocation.parse(COMPLETE_ADVANCEMENT_ID));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }
}

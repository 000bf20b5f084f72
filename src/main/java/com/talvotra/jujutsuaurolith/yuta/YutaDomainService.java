package com.talvotra.jujutsuaurolith.yuta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;

/**
 * Domain service for Yuta Okkotsu.
 *
 * <h3>Permanent vs domain-context blacklist</h3>
 * Each blacklisted (technique, select) pair is tagged either PERMANENT or DOMAIN.
 * DOMAIN-context entries are only enforced while Yuta's own Authentic Mutual Love is active.
 *
 * <h3>Katana pool</h3>
 * A copied technique is included only if it has at least one natively-owned select
 * that is both NOT permanently blacklisted AND NOT domain-blacklisted.
 *
 * <h3>Native cycler scope</h3>
 * Domain blacklist enforcement applies ONLY to technique 5 (Authentic Mutual Love).
 *
 * <h3>Copy cast scope</h3>
 * Applies domain blacklist to any technique regardless of id.
 */
public final class YutaDomainService {

    /** Yuta's technique ID in the JJK mod. */
    public static final int YUTA_TECHNIQUE_ID = 5;
    private static final String SKILL_DOMAIN_KEY = "skill_domain";

    /**
     * Holds only static lookups and checks, so it is never instantiated.
     */
    private YutaDomainService() {}

    // ─── Blacklist types ──────────────────────────────────────────────────────

    public enum BlacklistContext { PERMANENT, DOMAIN }

    /** A single blacklist entry: technique, specific MC select number, and context. */
    public record BlacklistEntry(int techniqueId, int selectNumber, BlacklistContext context) {}

    // ─── Blacklist table ─────────────────────────────────────────────────────

    private static final Set<BlacklistEntry> BLACKLIST = Set.of(
        new BlacklistEntry(2,  5, BlacklistContext.PERMANENT),
        new BlacklistEntry(2, 10, BlacklistContext.PERMANENT),
        new BlacklistEntry(2, 15, BlacklistContext.DOMAIN),
        new BlacklistEntry(4, 15, BlacklistContext.DOMAIN),
        new BlacklistEntry(5,  5, BlacklistContext.PERMANENT),
        new BlacklistEntry(5,  6, BlacklistContext.PERMANENT),
        new BlacklistEntry(5,  7, BlacklistContext.PERMANENT),
        new BlacklistEntry(5, 10, BlacklistContext.DOMAIN),
        new BlacklistEntry(5, 11, BlacklistContext.DOMAIN),
        new BlacklistEntry(27, 19, BlacklistContext.PERMANENT),
        new BlacklistEntry(29, 4, BlacklistContext.PERMANENT),
        new BlacklistEntry(7,  4, BlacklistContext.PERMANENT),
        new BlacklistEntry(7,  5, BlacklistContext.PERMANENT),
        new BlacklistEntry(7,  3, BlacklistContext.PERMANENT),
        new BlacklistEntry(7, 11, BlacklistContext.PERMANENT),
        new BlacklistEntry(27, 6, BlacklistContext.PERMANENT),
        new BlacklistEntry(11, 5, BlacklistContext.PERMANENT),
        new BlacklistEntry(11, 6, BlacklistContext.PERMANENT),
        new BlacklistEntry(11, 7, BlacklistContext.PERMANENT),
        new BlacklistEntry(13, 6, BlacklistContext.PERMANENT),
        new BlacklistEntry(13, 7, BlacklistContext.PERMANENT),
        new BlacklistEntry(14, 15, BlacklistContext.PERMANENT),
        new BlacklistEntry(20, 4, BlacklistContext.PERMANENT),
        new BlacklistEntry(20, 6, BlacklistContext.PERMANENT),
        new BlacklistEntry(20, 7, BlacklistContext.PERMANENT),
        new BlacklistEntry(20, 8, BlacklistContext.PERMANENT),
        new BlacklistEntry(20, 9, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,10, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,11, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,12, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,13, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,14, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,15, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,16, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,17, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,18, BlacklistContext.PERMANENT),
        new BlacklistEntry(20,19, BlacklistContext.PERMANENT),
        new BlacklistEntry(23, 4, BlacklistContext.PERMANENT),
        new BlacklistEntry(30, 6, BlacklistContext.PERMANENT),
        new BlacklistEntry(16, 4, BlacklistContext.PERMANENT),
        new BlacklistEntry(16, 5, BlacklistContext.PERMANENT),
        new BlacklistEntry(16, 6, BlacklistContext.PERMANENT),
        // DOMAIN for 16
        new BlacklistEntry(16, 19, BlacklistContext.DOMAIN)
    );

    // ─── Native selects per technique ────────────────────────────────────────
    //
    // Keys = MCreator technique IDs. Values = list of MC select numbers for each native select.

    private static final Map<Integer, List<Integer>> NATIVE_SELECTS = Map.ofEntries(
        Map.entry( 1, List.of(5, 6, 7, 11, 12, 13)),
        Map.entry( 2, List.of(6, 7, 8, 15)),
        Map.entry( 3, List.of(5, 6, 7, 8, 9)),
        Map.entry( 4, List.of(5, 6, 7, 8, 9, 15)),
        Map.entry( 6, List.of(4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)),
        Map.entry( 7, List.of(15, 16, 17)),
        Map.entry( 8, List.of(5, 6, 7, 9, 10)),
        Map.entry( 9, List.of(4, 5, 6, 10)),
        Map.entry(10, List.of(5, 6, 7, 8, 9, 16)),
        Map.entry(11, List.of(15)),
        Map.entry(13, List.of(5, 10)),
        Map.entry(14, List.of(5, 6, 10)),
        Map.entry(15, List.of(5, 6, 7, 8, 9, 15, 16)),
        Map.entry(16, List.of(7, 8, 15)),
        Map.entry(17, List.of(6, 10, 15)),
        Map.entry(18, List.of(10, 15, 16, 17, 18, 19)),
        Map.entry(19, List.of(5, 7, 10)),
        Map.entry(12, List.of(5, 6)),
        Map.entry(20, List.of(5)),
        Map.entry(22, List.of(5, 7, 8, 10)),
        Map.entry(23, List.of(5, 6, 7, 8)),
        Map.entry(24, List.of(5, 6, 8, 9)),
        Map.entry(25, List.of(5, 6)),
        Map.entry(26, List.of(5, 11, 12, 13, 14, 15, 19)),
        Map.entry(27, List.of(5, 6, 7, 8, 10, 11)),
        Map.entry(28, List.of(15)),
        Map.entry(29, List.of(5, 6, 7)),
        Map.entry(30, List.of(5)),
        Map.entry(32, List.of(5, 9)),
        Map.entry(34, List.of(6)),
        Map.entry(35, List.of(5)),
        Map.entry(36, List.of(5, 6, 10)),
        Map.entry(37, List.of(6)),
        Map.entry(38, List.of(10)),
        Map.entry(39, List.of(5, 6, 7, 8, 9, 12, 14, 15)),
        Map.entry(40, List.of(5, 6, 7, 8)),
        Map.entry(41, List.of(5, 10)),
        Map.entry(43, List.of(5, 6)),
        Map.entry(44, List.of(5, 10, 11, 15)),
        Map.entry(45, List.of(5, 10)),
        Map.entry(46, List.of(10))
    );

    // ─── Public API ──────────────────────────────────────────────────────────

    /**
     * Returns true if {@code (techniqueId, selectNumber)} is in the PERMANENT blacklist for Yuta.
     */
    public static boolean isPermanentlyBlacklisted(int techniqueId, int selectNumber) {
        // Linear scan of the whole table on every call; a pair must match technique, select and
        // context to count.
        for (BlacklistEntry e : BLACKLIST) {
            // A pair tagged only DOMAIN never satisfies this check, so DOMAIN entries stay usable
            // outside Authentic Mutual Love.
            if (e.techniqueId() == techniqueId && e.selectNumber() == selectNumber
                    && e.context() == BlacklistContext.PERMANENT) return true;
        }
        // Pairs absent from the table, including unknown technique ids, are treated as allowed.
        return false;
    }

    /**
     * Returns true if {@code (techniqueId, selectNumber)} is in the DOMAIN blacklist for Yuta.
     */
    public static boolean isDomainBlacklisted(int techniqueId, int selectNumber) {
        // Mirrors the permanent check with the context flipped, so one pair could be tagged in
        // both contexts without conflict.
        for (BlacklistEntry e : BLACKLIST) {
            if (e.techniqueId() == techniqueId && e.selectNumber() == selectNumber
                    && e.context() == BlacklistContext.DOMAIN) return true;
        }
        return false;
    }

    /**
     * Computes the katana's casting pool: copied techniques that have at least one
     * natively-owned select not in the PERMANENT blacklist and not in the DOMAIN blacklist.
     *
     * <p>A technique with no such native select is treated as entirely unavailable.
     */
    public static List<Integer> getKatanaPoolTechIds(ServerPlayer player) {
        // The pool keeps the order of the copy list; no copies gives an empty pool.
        List<YutaCopyService.CopyEntry> copies = YutaCopyService.getCopies(player);
        List<Integer> pool = new ArrayList<>();
        for (YutaCopyService.CopyEntry e : copies) {
            // The DOMAIN check below does not look at whether a domain is active, so the pool is
            // the same inside and outside Authentic Mutual Love.
            List<Integer> selects = NATIVE_SELECTS.get(e.techniqueId);
            // Technique ids with no key in NATIVE_SELECTS never enter the pool. This includes 5,
            // since Yuta's own technique has no entry.
            if (selects == null) continue; // unknown tech — skip
            boolean hasReachableNative = false;
            // For example, technique 2 has natives 6, 7, 8 and 15. Select 15 is
            // DOMAIN-blacklisted, but 6 is untouched, so 2 still qualifies.
            for (int sel : selects) {
                if (!isPermanentlyBlacklisted(e.techniqueId, sel)
                        && !isDomainBlacklisted(e.techniqueId, sel)) {
                    hasReachableNative = true;
                    // One usable native select is enough, so the remaining selects are not
                    // checked.
                    break;
                }
            }
            // Repeated copies of the same technique are added once per copy; the pool is not
            // deduplicated.
            if (hasReachableNative) pool.add(e.techniqueId);
        }
        return pool;
    }

    /**
     * Returns true if the player currently has the domain expansion effect active.
     */
    public static boolean isDomainActive(ServerPlayer player) {
        return player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
    }

    /** Numeric skill_domain = 5 means Authentic Mutual Love. */
    public static boolean isOwnAuthenticMutualLoveActive(ServerPlayer player) {
        // Both conditions must hold, so skill_domain equal to 5 without the domain effect returns
        // false. The value must equal 5.0 exactly.
        return isDomainActive(player)
                && player.getPersistentData().m_128459_("skill_domain") == 5.0D;
    }

    /**
     * Returns true if the domain blacklist applies to Yuta's own native cast.
     * This is scoped to Yuta's own technique only.
     */
    public static boolean isDomainBlacklistEffectiveForNativeCycler(
            boolean ownAmlActive, int techniqueId, int selectNumber) {
        // With the domain active, (5, 10) returns true. (2, 15) returns false even though it is
        // DOMAIN-tagged, because only technique 5 is in scope.
        return ownAmlActive && techniqueId == YUTA_TECHNIQUE_ID && isDomainBlacklisted(techniqueId, selectNumber);
    }

    /**
     * Returns true if the domain blacklist applies to a copied technique cast.
     * No technique-id scoping.
     */
    public static boolean isDomainBlacklistEffectiveForCopy(
            boolean ownAmlActive, int techniqueId, int selectNumber) {
        // With the domain active, both (2, 15) and (4, 15) return true here. Any pair returns
        // false when ownAmlActive is false.
        return ownAmlActive && isDomainBlacklisted(techniqueId, selectNumber);
    }
}

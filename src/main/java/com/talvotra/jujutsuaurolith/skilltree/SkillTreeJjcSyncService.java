/*
 * Keeps a player's skill-tree node levels in step with a fixed set of advancements and string
 * tags, in both directions. The sync methods read node levels from SkillTreeService and grant or
 * revoke the matching advancements through grantAdvancement and revokeAdvancement.
 * getExternalNodeLevel and the has methods turn those advancements and tags back into levels and
 * unlock answers. forceRevokeExternalNodeUnlock and clearControlledUnlocks undo unlocks on a live
 * player, and the Path overloads remove ids from, or look ids up in, an advancement JSON file. The
 * class keeps no mutable state: everything read or changed lives on the player or in that file.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SkillTreeJjcSyncService {
    private static final String SIMPLE_BARRIER_ADVANCEMENT = "jujutsucraft_aurelionite:mastery_simple_barrier";
    private static final String SIMPLE_DOMAIN_ADVANCEMENT = "jujutsucraft:mastery_simple_domain";
    private static final String NEW_SHADOW_STYLE_LV_1_ADVANCEMENT = "jujutsucraft:skill_new_shadow_style_lv_1";
    private static final String NEW_SHADOW_STYLE_LV_2_ADVANCEMENT = "jujutsucraft:skill_new_shadow_style_lv_2";
    private static final String NEW_SHADOW_STYLE_LV_3_ADVANCEMENT = "jujutsucraft:skill_new_shadow_style_lv_3";
    private static final String NEW_SHADOW_STYLE_LV_4_ADVANCEMENT = "jujutsucraft:skill_new_shadow_style_lv_4";
    private static final String DOMAIN_EXPANSION_ADVANCEMENT = "jujutsucraft:mastery_domain_expansion";
    private static final String INCOMPLETE_DOMAIN_ADVANCEMENT = "jujutsucraft_aurelionite:incomplete_domain";
    private static final String DOMAIN_AMPLIFICATION_ADVANCEMENT = "jujutsucraft:mastery_domain_amplification";
    private static final String BASIC_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT = "jujutsucraft:reverse_cursed_technique_1";
    private static final String ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT = "jujutsucraft:reverse_cursed_technique_2";
    private static final String AUTO_RCT_ADVANCEMENT = "jujutsucraft_aurelionite:mastery_auto_rct";
    private static final String HEALING_OUTPUT_ADVANCEMENT = "jujutsucraft_aurelionite:mastery_healing_output";
    private static final String BURNOUT_HEAL_ADVANCEMENT = "jujutsucraft_aurelionite:mastery_burnout_heal";
    /**
     * These tag strings are passed to m_20049_ and m_20137_ and looked up in the collection
     * returned by m_19880_, so they pair each reverse-technique tier and healing output with a
     * second persistent marker beside its advancement.
     */
    private static final String BASIC_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG = "unlockedRTC1";
    private static final String ADVANCED_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG = "unlockedRTC2";
    private static final String HEALING_OUTPUT_UNLOCK_TAG = "unlockedRTCOutput";

    /**
     * Nodes in this set get an advancement id from getMoveAdvancementId, and membership gates
     * grantSharedMoveUnlock, hasSharedMoveUnlock and the default branch of
     * forceRevokeExternalNodeUnlock. Set.of gives no iteration order, so the move ids come out in
     * no fixed order in CONTROLLED_ADVANCEMENTS.
     */
    private static final Set<SkillTreeNode> MOVE_NODES = Set.of(
            SkillTreeNode.JUMPING_ATTACK,
            SkillTreeNode.STRONG_OVERHEAD,
            SkillTreeNode.FOUR_CONSECUTIVE_ATTACKS,
            SkillTreeNode.OVERHEAD_ATTACK,
            SkillTreeNode.SPEED_ATTACK,
            SkillTreeNode.TACKLE,
            SkillTreeNode.FLYING_KICK,
            SkillTreeNode.STRIKE,
            SkillTreeNode.DIVERGENT_FIST,
            SkillTreeNode.PLUS_ULTRA,
            SkillTreeNode.WEAPON_STRIKE,
            SkillTreeNode.SLASH_ATTACK,
            SkillTreeNode.TRUE_STRIKE,
            SkillTreeNode.BATTO_SWORD_DRAWING,
            SkillTreeNode.EVENING_MOON_SWORD_DRAWING
    );

    private static boolean isMoveNode(SkillTreeNode node) {
        return MOVE_NODES.contains(node);
    }

    /**
     * Builds the id from the enum constant's name, for example FLYING_KICK becomes
     * "jujutsucraft_aurelionite:move_flying_kick".
     */
    private static String getMoveAdvancementId(SkillTreeNode node) {
        return "jujutsucraft_aurelionite:move_" + node.name().toLowerCase();
    }

    /**
     * This field must stay declared after MOVE_NODES, because static fields initialise in textual
     * order and buildControlledAdvancements iterates MOVE_NODES. The list holds 11 fixed ids plus
     * 15 move ids, 26 in all. The two reverse-technique advancements and the burnout-heal
     * advancement are not in it.
     */
    private static final List<String> CONTROLLED_ADVANCEMENTS = buildControlledAdvancements();

    private static List<String> buildControlledAdvancements() {
        List<String> ids = new ArrayList<>();
        ids.add(SIMPLE_BARRIER_ADVANCEMENT);
        ids.add(DOMAIN_EXPANSION_ADVANCEMENT);
        ids.add(INCOMPLETE_DOMAIN_ADVANCEMENT);
        ids.add(SIMPLE_DOMAIN_ADVANCEMENT);
        ids.add(NEW_SHADOW_STYLE_LV_1_ADVANCEMENT);
        ids.add(NEW_SHADOW_STYLE_LV_2_ADVANCEMENT);
        ids.add(NEW_SHADOW_STYLE_LV_3_ADVANCEMENT);
        ids.add(NEW_SHADOW_STYLE_LV_4_ADVANCEMENT);
        ids.add(DOMAIN_AMPLIFICATION_ADVANCEMENT);
        ids.add(AUTO_RCT_ADVANCEMENT);
        ids.add(HEALING_OUTPUT_ADVANCEMENT);
        for (SkillTreeNode node : MOVE_NODES) {
            ids.add(getMoveAdvancementId(node));
        }
        return Collections.unmodifiableList(ids);
    }

    /**
     * Used only by removeAdvancements to write a changed file back, pretty-printed and without
     * HTML escaping of characters such as ':' neighbours in ids.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private SkillTreeJjcSyncService() {
    }

    /**
     * Maps each node to a level from advancements and tags alone, without reading the stored skill
     * tree. SIMPLE_BARRIER and LAYOUT_INNATE_DOMAIN both read the domain-expansion advancement.
     * HEALING is tiered: an advanced tag or advancement gives 2, otherwise a basic one gives 1,
     * otherwise 0. SIMPLE_DOMAIN, move nodes other than the two sword drawings, and any unlisted
     * node give 0.
     */
    public static int getExternalNodeLevel(ServerPlayer player, SkillTreeNode node) {
        return switch (node) {
            case SIMPLE_DOMAIN -> 0;
            case SIMPLE_BARRIER, LAYOUT_INNATE_DOMAIN -> hasDomainExpansionUnlock(player) ? 1 : 0;
            case DOMAIN_AMPLIFICATION -> hasDomainAmplificationUnlock(player) ? 1 : 0;
            case NEW_SHADOW_STYLE -> getNewShadowStyleLevel(player);
            case AUTO_RCT -> hasAutoRctUnlock(player) ? 1 : 0;
            case BATTO_SWORD_DRAWING -> hasIntrinsicAdvancedSimpleDomainTechnique(player, KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING) ? 1 : 0;
            case EVENING_MOON_SWORD_DRAWING -> hasIntrinsicAdvancedSimpleDomainTechnique(player, KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING) ? 1 : 0;
            case HEALING -> hasAdvancedReverseCursedTechniqueUnlock(player)
                    ? 2
                    : hasBasicReverseCursedTechniqueUnlock(player) ? 1 : 0;
            case HEALING_OUTPUT -> hasHealingOutputUnlock(player) ? 1 : 0;
            case BURNOUT_HEAL -> hasBurnoutHealUnlock(player) ? 1 : 0;
            default -> 0;
        };
    }

    /**
     * Returns without any change when the skill tree is disabled for the player or the suppression
     * flag is set in SkillTreeStorage. Otherwise the simple-domain advancement follows the stored
     * NEW_SHADOW_STYLE level, not a stored simple-domain level.
     */
    public static void syncSimpleDomainUnlock(ServerPlayer player) {
        if (!SkillTreeService.isEnabled(player)) {
            return;
        }
        if (SkillTreeStorage.isSimpleDomainMasterySyncSuppressed(player)) {
            return;
        }
        boolean masteredByNewShadowStyle = SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.NEW_SHADOW_STYLE) > 0;
        if (masteredByNewShadowStyle) {
            grantAdvancement(player, SIMPLE_DOMAIN_ADVANCEMENT);
        } else {
            revokeAdvancement(player, SIMPLE_DOMAIN_ADVANCEMENT);
        }
    }

    /**
     * Each rank is granted exactly when the stored level reaches it and revoked otherwise. A
     * stored level of 2 grants ranks 1 and 2 and revokes ranks 3 and 4. Unlike
     * syncSimpleDomainUnlock, this method has no enabled check.
     */
    public static void syncBattoNewShadowStyleLevel(ServerPlayer player) {
        int storedLevel = SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.NEW_SHADOW_STYLE);
        syncRankedAdvancement(player, NEW_SHADOW_STYLE_LV_1_ADVANCEMENT, storedLevel >= 1);
        syncRankedAdvancement(player, NEW_SHADOW_STYLE_LV_2_ADVANCEMENT, storedLevel >= 2);
        syncRankedAdvancement(player, NEW_SHADOW_STYLE_LV_3_ADVANCEMENT, storedLevel >= 3);
        syncRankedAdvancement(player, NEW_SHADOW_STYLE_LV_4_ADVANCEMENT, storedLevel >= 4);
    }

    /**
     * Grants when the stored SIMPLE_BARRIER level is positive and revokes when it is not.
     */
    public static void syncSimpleBarrierUnlock(ServerPlayer player) {
        if (SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER) > 0) {
            grantAdvancement(player, SIMPLE_BARRIER_ADVANCEMENT);
        } else {
            revokeAdvancement(player, SIMPLE_BARRIER_ADVANCEMENT);
        }
    }

    /**
     * Reads getNodeLevel rather than getStoredNodeLevel, and only grants, never revokes. The
     * incomplete-domain grant comes before the early return, so it still happens when domain
     * expansion is already held.
     */
    public static void syncDomainExpansionUnlock(ServerPlayer player) {
        if (!SkillTreeService.isEnabled(player)) {
            return;
        }
        if (SkillTreeService.getNodeLevel(player, SkillTreeNode.LAYOUT_INNATE_DOMAIN) > 0 && !hasIncompleteDomainUnlock(player)) {
            grantAdvancement(player, INCOMPLETE_DOMAIN_ADVANCEMENT);
        }
        if (hasDomainExpansionUnlock(player)) {
            return;
        }
        // Domain expansion needs both SIMPLE_BARRIER and LAYOUT_INNATE_DOMAIN above zero. One of
        // the two alone grants nothing here.
        if (SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER) > 0
                && SkillTreeService.getNodeLevel(player, SkillTreeNode.LAYOUT_INNATE_DOMAIN) > 0) {
            grantAdvancement(player, DOMAIN_EXPANSION_ADVANCEMENT);
        }
    }

    /**
     * Only grants. A stored level of zero leaves an existing domain-amplification advancement in
     * place.
     */
    public static void syncDomainAmplificationUnlock(ServerPlayer player) {
        if (SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.DOMAIN_AMPLIFICATION) > 0) {
            grantAdvancement(player, DOMAIN_AMPLIFICATION_ADVANCEMENT);
        }
    }

    /**
     * The stored level is read before clearStoredAutoRctUnlock runs, so the advancement is granted
     * first. From then on hasAutoRctUnlock and getExternalNodeLevel see the unlock through the
     * advancement.
     */
    public static void syncAutoRctUnlock(ServerPlayer player) {
        if (SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.AUTO_RCT) > 0) {
            grantAdvancement(player, AUTO_RCT_ADVANCEMENT);
            SkillTreeService.clearStoredAutoRctUnlock(player);
        }
    }

    public static void syncBurnoutHealUnlock(ServerPlayer player) {
        if (SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.BURNOUT_HEAL) > 0 && !hasAdvancement(player, BURNOUT_HEAL_ADVANCEMENT)) {
            grantAdvancement(player, BURNOUT_HEAL_ADVANCEMENT);
        }
    }

    /**
     * Works in three stages: it mirrors held reverse-technique advancements into their tags, sets
     * both tiers from the stored level or either marker, and then reconciles healing output across
     * stored level, advancement and tag. With a stored level of 1 and no tags or advancements,
     * basic is granted and advanced is revoked.
     */
    public static void syncHealingUnlocks(ServerPlayer player) {
        int storedLevel = SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.HEALING);

        boolean externalBasicUnlock = hasPersistentBasicReverseCursedTechniqueUnlock(player);
        boolean externalAdvancedUnlock = hasPersistentAdvancedReverseCursedTechniqueUnlock(player);

        // An advancement with no tag gets its tag through m_20049_. The local flag is set too, so
        // the grant below treats that tier as externally unlocked.
        if (!externalBasicUnlock && hasAdvancement(player, BASIC_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT)) {
            player.m_20049_(BASIC_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG);
            externalBasicUnlock = true;
        }
        if (!externalAdvancedUnlock && hasAdvancement(player, ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT)) {
            player.m_20049_(ADVANCED_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG);
            externalAdvancedUnlock = true;
        }

        // The advanced marker also grants basic. An advanced-only tag with a stored level of 0
        // ends with both tiers granted.
        if (storedLevel > 0 || externalBasicUnlock || externalAdvancedUnlock) {
            grantAdvancement(player, BASIC_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
        } else {
            revokeAdvancement(player, BASIC_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
        }

        if (storedLevel > 1 || externalAdvancedUnlock) {
            grantAdvancement(player, ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
        } else {
            revokeAdvancement(player, ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
        }

        boolean skillTreeHealingOutputUnlock = SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.HEALING_OUTPUT) > 0;
        boolean advancementHealingOutputUnlock = hasAdvancement(player, HEALING_OUTPUT_ADVANCEMENT);
        boolean tagHealingOutputUnlock = hasPersistentHealingOutputUnlock(player);
        // Tag without advancement grants the advancement. An advancement held with neither a
        // stored level nor a tag gets the tag instead. Either way the flags are updated, so the
        // final branch sees the reconciled state.
        if (tagHealingOutputUnlock && !advancementHealingOutputUnlock) {
            grantAdvancement(player, HEALING_OUTPUT_ADVANCEMENT);
            advancementHealingOutputUnlock = true;
        } else if (!skillTreeHealingOutputUnlock && advancementHealingOutputUnlock && !tagHealingOutputUnlock) {
            player.m_20049_(HEALING_OUTPUT_UNLOCK_TAG);
            tagHealingOutputUnlock = true;
        }
        // At this point holding the advancement or a stored level keeps both advancement and tag.
        // Only when neither holds are both removed, with m_20137_ called only if the tag flag was
        // set.
        if (skillTreeHealingOutputUnlock || advancementHealingOutputUnlock) {
            grantAdvancement(player, HEALING_OUTPUT_ADVANCEMENT);
            if (!tagHealingOutputUnlock) {
                player.m_20049_(HEALING_OUTPUT_UNLOCK_TAG);
            }
        } else {
            revokeAdvancement(player, HEALING_OUTPUT_ADVANCEMENT);
            if (tagHealingOutputUnlock) {
                player.m_20137_(HEALING_OUTPUT_UNLOCK_TAG);
            }
        }
    }

    /**
     * Grants only when the node is a move node with a positive stored level. It never revokes.
     */
    public static void grantSharedMoveUnlock(ServerPlayer player, SkillTreeNode node) {
        if (!isMoveNode(node) || SkillTreeService.getStoredNodeLevel(player, node) <= 0) {
            return;
        }
        grantAdvancement(player, getMoveAdvancementId(node));
    }

    public static boolean hasSharedMoveUnlock(ServerPlayer player, SkillTreeNode node) {
        return isMoveNode(node) && hasAdvancement(player, getMoveAdvancementId(node));
    }

    public static boolean hasSimpleDomainUnlock(ServerPlayer player) {
        return hasAdvancement(player, SIMPLE_DOMAIN_ADVANCEMENT);
    }

    public static boolean hasSimpleBarrierUnlock(ServerPlayer player) {
        return hasAdvancement(player, SIMPLE_BARRIER_ADVANCEMENT);
    }

    public static boolean hasDomainExpansionUnlock(ServerPlayer player) {
        return hasAdvancement(player, DOMAIN_EXPANSION_ADVANCEMENT);
    }

    public static boolean hasIncompleteDomainUnlock(ServerPlayer player) {
        return hasAdvancement(player, INCOMPLETE_DOMAIN_ADVANCEMENT);
    }

    public static boolean hasDomainAmplificationUnlock(ServerPlayer player) {
        return hasAdvancement(player, DOMAIN_AMPLIFICATION_ADVANCEMENT);
    }

    public static boolean hasAutoRctUnlock(ServerPlayer player) {
        return hasAdvancement(player, AUTO_RCT_ADVANCEMENT);
    }

    /**
     * The two reverse-technique checks accept either the tag or the advancement. The other has
     * methods read only the advancement.
     */
    public static boolean hasBasicReverseCursedTechniqueUnlock(ServerPlayer player) {
        return hasPersistentBasicReverseCursedTechniqueUnlock(player)
                || hasAdvancement(player, BASIC_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
    }

    public static boolean hasAdvancedReverseCursedTechniqueUnlock(ServerPlayer player) {
        return hasPersistentAdvancedReverseCursedTechniqueUnlock(player)
                || hasAdvancement(player, ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
    }

    public static boolean hasHealingOutputUnlock(ServerPlayer player) {
        return hasAdvancement(player, HEALING_OUTPUT_ADVANCEMENT);
    }

    public static boolean hasBurnoutHealUnlock(ServerPlayer player) {
        return hasAdvancement(player, BURNOUT_HEAL_ADVANCEMENT);
    }

    /**
     * The null guard covers only the tag step. The tag goes to m_20049_ only when the m_19880_
     * collection does not already contain it.
     */
    public static void grantHealingOutputUnlock(ServerPlayer player) {
        if (player != null && !player.m_19880_().contains(HEALING_OUTPUT_UNLOCK_TAG)) {
            player.m_20049_(HEALING_OUTPUT_UNLOCK_TAG);
        }
        grantAdvancement(player, HEALING_OUTPUT_ADVANCEMENT);
    }

    public static void grantAutoRctUnlock(ServerPlayer player) {
        grantAdvancement(player, AUTO_RCT_ADVANCEMENT);
    }

    /**
     * Passes the literal "unlockedRTC3" to m_20137_ before granting the burnout-heal advancement.
     */
    public static void grantBurnoutHealUnlock(ServerPlayer player) {
        if (player != null) {
            player.m_20137_("unlockedRTC3");
        }
        grantAdvancement(player, BURNOUT_HEAL_ADVANCEMENT);
    }

    /**
     * Returns false for a null player or node. Otherwise it returns what the chosen revocation
     * reports, which is true only when at least one completed criterion was revoked.
     */
    public static boolean forceRevokeExternalNodeUnlock(ServerPlayer player, SkillTreeNode node) {
        if (player == null || node == null) {
            return false;
        }
        return switch (node) {
            case SIMPLE_DOMAIN -> revokeAdvancement(player, SIMPLE_DOMAIN_ADVANCEMENT);
            case SIMPLE_BARRIER -> revokeAdvancement(player, SIMPLE_BARRIER_ADVANCEMENT);
            // The incomplete-domain result is discarded, so the return value reflects only the
            // domain-expansion revocation.
            case LAYOUT_INNATE_DOMAIN -> {
                revokeAdvancement(player, INCOMPLETE_DOMAIN_ADVANCEMENT);
                yield revokeAdvancement(player, DOMAIN_EXPANSION_ADVANCEMENT);
            }
            case DOMAIN_AMPLIFICATION -> revokeAdvancement(player, DOMAIN_AMPLIFICATION_ADVANCEMENT);
            case NEW_SHADOW_STYLE -> revokeNewShadowStyleUnlocks(player);
            case AUTO_RCT -> revokeAdvancement(player, AUTO_RCT_ADVANCEMENT);
            // Only one tier is revoked per call, chosen by hasAdvancedReverseCursedTechniqueUnlock
            // after both tags are passed to m_20137_. With both advancements held, the first call
            // revokes advanced and a second call revokes basic.
            case HEALING -> {
                player.m_20137_(BASIC_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG);
                player.m_20137_(ADVANCED_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG);
                yield hasAdvancedReverseCursedTechniqueUnlock(player)
                        ? revokeAdvancement(player, ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT)
                        : revokeAdvancement(player, BASIC_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
            }
            case HEALING_OUTPUT -> {
                player.m_20137_(HEALING_OUTPUT_UNLOCK_TAG);
                yield revokeAdvancement(player, HEALING_OUTPUT_ADVANCEMENT);
            }
            case BURNOUT_HEAL -> revokeAdvancement(player, BURNOUT_HEAL_ADVANCEMENT);
            // Move nodes revoke their move advancement. Any other unlisted node yields false
            // without touching the player.
            default -> isMoveNode(node) && revokeAdvancement(player, getMoveAdvancementId(node));
        };
    }

    /**
     * Revokes all 26 ids in CONTROLLED_ADVANCEMENTS and passes the healing-output tag to m_20137_.
     * The reverse-technique and burnout-heal advancements and the other tags are not touched here.
     */
    public static void clearControlledUnlocks(ServerPlayer player) {
        for (String id : CONTROLLED_ADVANCEMENTS) {
            revokeAdvancement(player, id);
        }
        player.m_20137_(HEALING_OUTPUT_UNLOCK_TAG);
    }

    /**
     * Only the advanced tier is revoked. The basic advancement and both tags are left as they are.
     */
    public static void downgradeHealingUnlocks(ServerPlayer player) {
        revokeAdvancement(player, ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT);
    }

    /**
     * File counterpart of the player overload. It edits saved JSON through removeAdvancements and
     * does not touch the healing-output tag.
     */
    public static boolean clearControlledUnlocks(Path advancementFile) {
        return removeAdvancements(advancementFile, CONTROLLED_ADVANCEMENTS);
    }

    public static boolean downgradeHealingUnlocks(Path advancementFile) {
        return removeAdvancements(advancementFile, List.of(ADVANCED_REVERSE_CURSED_TECHNIQUE_ADVANCEMENT));
    }

    /**
     * Treats each id as a top-level key of the file's root object and returns true only if the
     * file changed. No key removed returns false and leaves the file as it was. If the object ends
     * up empty, the file is deleted rather than rewritten. For a file with one controlled key and
     * one other key, the controlled key is dropped and the other is written back.
     */
    private static boolean removeAdvancements(Path advancementFile, List<String> ids) {
        if (advancementFile == null || !Files.isRegularFile(advancementFile)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(advancementFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            boolean changed = false;
            for (String id : ids) {
                changed |= root.remove(id) != null;
            }
            if (!changed) {
                return false;
            }
            if (root.size() == 0) {
                Files.deleteIfExists(advancementFile);
                return true;
            }
            try (Writer writer = Files.newBufferedWriter(advancementFile, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            return true;
        } catch (IOException | IllegalStateException | UnsupportedOperationException ignored) {
            return false;
        }
    }

    /**
     * Checks only that the simple-domain key exists in the file, not whether its recorded criteria
     * are complete. A missing or unreadable file gives false.
     */
    public static boolean hasStoredSimpleDomainUnlock(Path advancementFile) {
        if (advancementFile == null || !Files.isRegularFile(advancementFile)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(advancementFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            return root.has(SIMPLE_DOMAIN_ADVANCEMENT);
        } catch (IOException | IllegalStateException | UnsupportedOperationException ignored) {
            return false;
        }
    }

    /**
     * Modes whose requiresUnlockTag is false always give false, so their node level is 0 from
     * getExternalNodeLevel.
     */
    private static boolean hasIntrinsicAdvancedSimpleDomainTechnique(ServerPlayer player, KusakabeSimpleDomainMode mode) {
        return mode.requiresUnlockTag() && player.m_19880_().contains(mode.unlockTag());
    }

    /**
     * The highest held rank wins, checked top-down. Holding ranks 1 and 3 but not 2 yields 3.
     */
    private static int getNewShadowStyleLevel(ServerPlayer player) {
        if (hasAdvancement(player, NEW_SHADOW_STYLE_LV_4_ADVANCEMENT)) {
            return 4;
        }
        if (hasAdvancement(player, NEW_SHADOW_STYLE_LV_3_ADVANCEMENT)) {
            return 3;
        }
        if (hasAdvancement(player, NEW_SHADOW_STYLE_LV_2_ADVANCEMENT)) {
            return 2;
        }
        return hasAdvancement(player, NEW_SHADOW_STYLE_LV_1_ADVANCEMENT) ? 1 : 0;
    }

    private static boolean hasPersistentHealingOutputUnlock(ServerPlayer player) {
        return player != null && player.m_19880_().contains(HEALING_OUTPUT_UNLOCK_TAG);
    }

    private static boolean hasPersistentBasicReverseCursedTechniqueUnlock(ServerPlayer player) {
        return player != null && player.m_19880_().contains(BASIC_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG);
    }

    private static boolean hasPersistentAdvancedReverseCursedTechniqueUnlock(ServerPlayer player) {
        return player != null && player.m_19880_().contains(ADVANCED_REVERSE_CURSED_TECHNIQUE_UNLOCK_TAG);
    }

    /**
     * An id that the lookup through f_8924_ resolves to null gives false rather than failing.
     * Otherwise the result is m_8193_ on the progress from m_8960_.
     */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Grants when enabled and revokes otherwise.
     */
    private static void syncRankedAdvancement(ServerPlayer player, String id, boolean enabled) {
        if (enabled) {
            grantAdvancement(player, id);
        } else {
            revokeAdvancement(player, id);
        }
    }

    /**
     * Every rank is revoked; the non-short-circuit |= keeps later calls from being skipped. The
     * result is true if any rank changed.
     */
    private static boolean revokeNewShadowStyleUnlocks(ServerPlayer player) {
        boolean changed = false;
        changed |= revokeAdvancement(player, NEW_SHADOW_STYLE_LV_4_ADVANCEMENT);
        changed |= revokeAdvancement(player, NEW_SHADOW_STYLE_LV_3_ADVANCEMENT);
        changed |= revokeAdvancement(player, NEW_SHADOW_STYLE_LV_2_ADVANCEMENT);
        changed |= revokeAdvancement(player, NEW_SHADOW_STYLE_LV_1_ADVANCEMENT);
        return changed;
    }

    /**
     * Does nothing for an id that does not resolve or a progress whose m_8193_ is already true.
     * Otherwise each criterion from m_8219_ is passed to m_135988_.
     */
    private static void grantAdvancement(ServerPlayer player, String id) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) {
            return;
        }
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }

    /**
     * Acts only when the progress reports m_8193_ true, so a partly progressed advancement is left
     * alone and gives false. Criteria from m_8220_ are copied into a list first, so the m_135998_
     * loop iterates that snapshot rather than the progress's own collection. The result is true
     * when at least one criterion was collected.
     */
    private static boolean revokeAdvancement(ServerPlayer player, String id) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
        if (advancement == null) {
            return false;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (!progress.m_8193_()) {
            return false;
        }
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : progress.m_8220_()) {
            completedCriteria.add(criterion);
        }
        for (String criterion : completedCriteria) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
        return !completedCriteria.isEmpty();
    }
}

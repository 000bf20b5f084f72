/*
 * Tracks which simple domain mode a player has selected and which of the two extra modes they have
 * unlocked, and keeps the client informed. FALLING_BLOSSOM_EMOTION becomes available through an
 * advancement, while the ordered custom modes become available through unlock tags or the skill
 * tree. Every read or write of the selection goes through resolveAvailableMode, so a stored choice
 * the player can no longer use is replaced. The selection is stored twice, as an int id in
 * persistent data and as one of three exclusive entity tags. setSelection, grantNextEvolution and
 * the login handler push the resolved id to the client through AurolithNetwork.
 */
package com.talvotra.jujutsuaurolith.kusakabe;

import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KusakabeSimpleDomainService {
    /**
     * The server looks this advancement up by id; if it does not exist, FALLING_BLOSSOM_EMOTION is
     * simply unavailable.
     */
    private static final String FALLING_BLOSSOM_EMOTION_ADVANCEMENT = "jujutsucraft:mastery_falling_blossom_emotion";
    /**
     * Key of the int mode id in persistent data; readStoredSelection reads it only when none of
     * the three selection tags below is present.
     */
    private static final String SELECTION_TAG = "jujutsucraft_aurelionite.kusakabe_sd_selection";
    /**
     * saveSelection removes all three selection tags before adding one, so at most one is set
     * after any save, and readStoredSelection checks them ahead of the int id.
     */
    private static final String SELECTED_FBE_TAG = "jujutsucraft_aurelionite.kusakabe_sd_selected_fbe";
    private static final String SELECTED_BATTO_TAG = "jujutsucraft_aurelionite.kusakabe_sd_selected_batto";
    private static final String SELECTED_EVENING_TAG = "jujutsucraft_aurelionite.kusakabe_sd_selected_evening";
    private static final String BATTO_MOVE_ID = "kusakabe:batto_sword_drawing";
    private static final String EVENING_MOON_MOVE_ID = "kusakabe:evening_moon_sword_drawing";
    /**
     * Order matters: grantNextEvolution unlocks these front to back (Batto before Evening Moon),
     * and getAvailableModes lists them in this order after FALLING_BLOSSOM_EMOTION, which decides
     * the fallback in resolveAvailableMode.
     */
    private static final List<KusakabeSimpleDomainMode> ORDERED_CUSTOM_UNLOCKS = List.of(
            KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING,
            KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING
    );

    private KusakabeSimpleDomainService() {
    }

    /**
     * An id the player cannot use becomes the first available mode, or FALLING_BLOSSOM_EMOTION
     * when none is available; only that resolved mode is saved, synced and returned.
     */
    public static KusakabeSimpleDomainMode setSelection(ServerPlayer player, int modeId) {
        KusakabeSimpleDomainMode requestedMode = KusakabeSimpleDomainMode.fromId(modeId);
        KusakabeSimpleDomainMode resolvedMode = resolveAvailableMode(player, requestedMode);
        saveSelection(player, resolvedMode);
        AurolithNetwork.syncKusakabeSimpleDomainSelection(player, resolvedMode.id());
        return resolvedMode;
    }

    /**
     * Returns true only when an active advanced simple domain move was cancelled; every other
     * path, including entities that are not a ServerPlayer, returns false.
     */
    public static boolean tryHandleSharedSimpleDomainPress(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof ServerPlayer player) {
            if (cancelActiveAdvancedSimpleDomainMove(player)) {
                return true;
            }
            if (!player.m_6144_()) {
                return false;
            }
            // Reading the selection here also rewrites the stored selection if it had become
            // unavailable.
            KusakabeSimpleDomainMode mode = getSelection(player);
            if (mode.isFallingBlossomEmotion()) {
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Tries the alt handler, then the Batto move, then the Evening Moon move; the || chain stops
     * at the first call that returns true, so later moves are not touched in that call.
     */
    private static boolean cancelActiveAdvancedSimpleDomainMove(ServerPlayer player) {
        return KusakabeSimpleDomainAltHandler.cancelActiveMove(player, true)
                || SharedTechniqueMoveHandler.cancelActiveMoveIf(
                        player,
                        BATTO_MOVE_ID,
                        true
                )
                || SharedTechniqueMoveHandler.cancelActiveMoveIf(
                        player,
                        EVENING_MOON_MOVE_ID,
                        true
                );
    }

    /**
     * Unlocks the first mode in ORDERED_CUSTOM_UNLOCKS that the player lacks, then selects and
     * syncs it. For example, a player who already has Batto through the skill tree gets
     * EVENING_MOON_SWORD_DRAWING, and a player who has both gets null with nothing changed.
     */
    public static KusakabeSimpleDomainMode grantNextEvolution(ServerPlayer player) {
        for (KusakabeSimpleDomainMode mode : ORDERED_CUSTOM_UNLOCKS) {
            if (!hasUnlock(player, mode)) {
                // Records the unlock tag via m_20049_; hasUnlock looks for this tag in m_19880_().
                player.m_20049_(mode.unlockTag());
                saveSelection(player, mode);
                AurolithNetwork.syncKusakabeSimpleDomainSelection(player, mode.id());
                // The unlock message carries the mode's translated name as its argument and is
                // passed to m_5661_.
                player.m_5661_(Component.m_237110_(
                        "message.jujutsucraft_aurelionite.kusakabe_sd_unlock",
                        Component.m_237115_(mode.translationKey())
                ), false);
                return mode;
            }
        }
        return null;
    }

    /**
     * True exactly when grantNextEvolution would still grant something, since both walk the same
     * list with the same hasUnlock test.
     */
    public static boolean hasFurtherEvolutionUnlock(ServerPlayer player) {
        for (KusakabeSimpleDomainMode mode : ORDERED_CUSTOM_UNLOCKS) {
            if (!hasUnlock(player, mode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * FALLING_BLOSSOM_EMOTION never counts as an advanced move, even when unlocked; a null player
     * gives false.
     */
    public static boolean hasAdvancedMoveUnlock(ServerPlayer player, KusakabeSimpleDomainMode mode) {
        return player != null && !mode.isFallingBlossomEmotion() && hasUnlock(player, mode);
    }

    /**
     * The stored mode is resolved against what is available now and written back only if
     * resolution changed it. For example, a stored BATTO_SWORD_DRAWING whose unlock is gone
     * becomes FALLING_BLOSSOM_EMOTION when that advancement is done.
     */
    public static KusakabeSimpleDomainMode getSelection(ServerPlayer player) {
        KusakabeSimpleDomainMode current = readStoredSelection(player);
        KusakabeSimpleDomainMode resolved = resolveAvailableMode(player, current);
        if (resolved != current) {
            saveSelection(player, resolved);
        }
        return resolved;
    }

    private static KusakabeSimpleDomainMode resolveAvailableMode(ServerPlayer player, KusakabeSimpleDomainMode requestedMode) {
        List<KusakabeSimpleDomainMode> availableModes = getAvailableModes(player);
        if (availableModes.isEmpty()) {
            // With nothing available this still returns FALLING_BLOSSOM_EMOTION, so callers always
            // get a non-null mode; the login handler checks emptiness separately.
            return KusakabeSimpleDomainMode.FALLING_BLOSSOM_EMOTION;
        }
        if (availableModes.contains(requestedMode)) {
            return requestedMode;
        }
        // The fallback is the earliest available mode, which is FALLING_BLOSSOM_EMOTION whenever
        // its advancement is complete.
        return availableModes.get(0);
    }

    private static List<KusakabeSimpleDomainMode> getAvailableModes(ServerPlayer player) {
        ArrayList<KusakabeSimpleDomainMode> modes = new ArrayList<>();
        if (hasAdvancement(player, FALLING_BLOSSOM_EMOTION_ADVANCEMENT)) {
            modes.add(KusakabeSimpleDomainMode.FALLING_BLOSSOM_EMOTION);
        }
        for (KusakabeSimpleDomainMode mode : ORDERED_CUSTOM_UNLOCKS) {
            if (hasUnlock(player, mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /**
     * Any one of three conditions is enough: the mode needs no tag, the player carries its unlock
     * tag, or the skill tree grants it.
     */
    private static boolean hasUnlock(ServerPlayer player, KusakabeSimpleDomainMode mode) {
        return !mode.requiresUnlockTag()
                || player.m_19880_().contains(mode.unlockTag())
                || SkillTreeService.hasKusakabeAdvancedSimpleDomainTechnique(player, mode);
    }

    private static boolean hasAdvancement(ServerPlayer player, String id) {
        // An unknown advancement id yields null here and is treated as not earned rather than
        // failing.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Tags win over the int id and are checked in the order Batto, Evening Moon, Falling Blossom;
     * the persistent int is read only when no selection tag is present.
     */
    private static KusakabeSimpleDomainMode readStoredSelection(ServerPlayer player) {
        if (player.m_19880_().contains(SELECTED_BATTO_TAG)) {
            return KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING;
        }
        if (player.m_19880_().contains(SELECTED_EVENING_TAG)) {
            return KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING;
        }
        if (player.m_19880_().contains(SELECTED_FBE_TAG)) {
            return KusakabeSimpleDomainMode.FALLING_BLOSSOM_EMOTION;
        }
        return KusakabeSimpleDomainMode.fromId(player.getPersistentData().m_128451_(SELECTION_TAG));
    }

    /**
     * Writes both stores so they agree: it sets the int id, then clears all three selection tags
     * and adds exactly the one for this mode.
     */
    private static void saveSelection(ServerPlayer player, KusakabeSimpleDomainMode mode) {
        player.getPersistentData().m_128405_(SELECTION_TAG, mode.id());
        player.m_20137_(SELECTED_FBE_TAG);
        player.m_20137_(SELECTED_BATTO_TAG);
        player.m_20137_(SELECTED_EVENING_TAG);
        switch (mode) {
            case BATTO_SWORD_DRAWING -> player.m_20049_(SELECTED_BATTO_TAG);
            case EVENING_MOON_SWORD_DRAWING -> player.m_20049_(SELECTED_EVENING_TAG);
            // Any mode other than the two sword drawings, including FALLING_BLOSSOM_EMOTION, is
            // tagged as the Falling Blossom selection.
            default -> player.m_20049_(SELECTED_FBE_TAG);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // getSelection runs first, so a stale stored selection is corrected before anything is
            // synced.
            KusakabeSimpleDomainMode selection = getSelection(player);
            if (getAvailableModes(player).isEmpty()) {
                // Sends -1 instead of an id when no mode is available, because getSelection
                // returns FALLING_BLOSSOM_EMOTION even then.
                AurolithNetwork.syncKusakabeSimpleDomainSelection(player, -1);
            } else {
                AurolithNetwork.syncKusakabeSimpleDomainSelection(player, selection.id());
            }
        }
    }

}

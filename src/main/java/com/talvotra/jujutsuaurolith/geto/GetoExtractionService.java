/*
 * Keeps Geto's extracted techniques as a list of compound tags under one key in the player's
 * persistent data. Each entry holds the technique as a string id and as an int, plus a remaining
 * use count. Adding rejects unusable or duplicate techniques and evicts the front entry once three
 * are held. Consuming decrements or removes the first matching entry, and every change writes the
 * list back and resyncs copy data.
 */
package com.talvotra.jujutsuaurolith.geto;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * CRUD for the geto_extractions list in the player's Forge persistent data.
 * Cap: 3 entries. FIFO eviction on overflow.
 */
public final class GetoExtractionService {

    /**
     * Each entry stores the technique twice: as a string under TAG_ID, which lookups and
     * consumption compare against, and as an int under TAG_TECHNIQUE_ID, which eviction reads.
     */
    private static final String EXTRACTIONS_KEY = "geto_extractions";
    private static final String TAG_ID          = "id";
    private static final String TAG_TECHNIQUE_ID = "techniqueId";
    private static final String TAG_USES        = "uses";

    private GetoExtractionService() {}

    public static List<YutaCopyService.CopyEntry> getExtractions(ServerPlayer player) {
        ListTag list = player.getPersistentData().m_128437_(EXTRACTIONS_KEY, Tag.TAG_COMPOUND);
        List<YutaCopyService.CopyEntry> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            // An entry with no uses tag is read as having one use, the same default
            // consumeExtractionUse applies.
            result.add(new YutaCopyService.CopyEntry(
                    tag.m_128461_(TAG_ID),
                    tag.m_128451_(TAG_TECHNIQUE_ID),
                    tag.m_128441_(TAG_USES) ? tag.m_128451_(TAG_USES) : 1
            ));
        }
        return result;
    }

    public static boolean hasExtraction(ServerPlayer player, int techniqueId) {
        String techIdStr = String.valueOf(techniqueId);
        ListTag list = player.getPersistentData().m_128437_(EXTRACTIONS_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128728_(i).m_128461_(TAG_ID).equals(techIdStr)) return true;
        }
        return false;
    }

    /**
     * Adds an extraction. Returns false if technique is not copyable or already extracted.
     * Evicts the oldest (index 0) if at cap, deactivating it if it was active.
     */
    public static boolean addExtraction(ServerPlayer player, int techniqueId) {
        // The checks run before eviction, so a rejected technique never costs an existing entry. A
        // non-positive id fails silently, while uncopyable and duplicate ones fail with a message.
        if (techniqueId <= 0) return false;
        if (!YutaCopyService.isCopyableTechnique(techniqueId)) {
            player.m_5661_(Component.m_237113_("§cThis spirit's technique cannot be extracted."), true);
            return false;
        }
        if (hasExtraction(player, techniqueId)) {
            player.m_5661_(Component.m_237113_("§cYou have already extracted " +
                    YutaCopyService.getTechniqueDisplayName(techniqueId) + "!"), true);
            return false;
        }

        ListTag list = player.getPersistentData().m_128437_(EXTRACTIONS_KEY, Tag.TAG_COMPOUND);

        // At three or more entries, the one at index 0 (the earliest added) is dropped before the
        // new one is appended; holding 4, 15, 8 and adding 23 leaves 15, 8, 23.
        if (list.size() >= 3) {
            CompoundTag evicted = list.m_128728_(0);
            int evictedTechId = evicted.m_128451_(TAG_TECHNIQUE_ID);
            list.remove(0);
            // If the dropped technique is the active copy technique, it is cleared so the player
            // is not left using a technique the list no longer holds.
            int activeTech = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
            if (activeTech == evictedTechId) {
                YutaRikaService.clearActiveCopyTechnique(player);
            }
            player.m_213846_(Component.m_237113_("§cExtraction of " +
                    YutaCopyService.getTechniqueDisplayName(evictedTechId) + " was discarded to make room."));
        }

        String techIdStr = String.valueOf(techniqueId);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_(TAG_ID, techIdStr);
        entry.m_128405_(TAG_TECHNIQUE_ID, techniqueId);
        entry.m_128405_(TAG_USES, 1);
        list.add(entry);
        // Writing the list back matters when the key was absent, because the read then yields a
        // new empty list that is not yet part of the player's data.
        player.getPersistentData().m_128365_(EXTRACTIONS_KEY, list);

        player.m_5661_(Component.m_237113_("§aExtracted " +
                YutaCopyService.getTechniqueDisplayName(techniqueId) + "!"), true);
        AurolithNetwork.syncCopyData(player);
        return true;
    }

    /**
     * Extraction from a stored spirit that Uzumaki consumes. The entry is the one addExtraction
     * writes; the spirit's name only goes into the message.
     */
    public static boolean extractTechnique(ServerPlayer player, int techniqueId, String spiritName) {
        // All checks, eviction, messages and the sync come from addExtraction; the extra line is
        // sent only when it succeeded.
        if (!addExtraction(player, techniqueId)) return false;
        player.m_213846_(Component.m_237113_("§7Extracted from §d" + spiritName + "§7."));
        return true;
    }

    public static void consumeExtractionUse(ServerPlayer player, int techniqueId) {
        String techIdStr = String.valueOf(techniqueId);
        ListTag list = player.getPersistentData().m_128437_(EXTRACTIONS_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Only the first entry with a matching string id is changed; when none matches,
            // nothing is written or synced.
            if (!entry.m_128461_(TAG_ID).equals(techIdStr)) continue;
            int uses = entry.m_128441_(TAG_USES) ? entry.m_128451_(TAG_USES) : 1;
            // A single remaining use, or a missing uses tag, removes the entry; otherwise the
            // count drops by one, so 3 becomes 2 and the message shows Remaining: 2.
            if (uses <= 1) {
                list.remove(i);
                player.m_213846_(Component.m_237113_("§7Extraction of §d" +
                        YutaCopyService.getTechniqueDisplayName(techniqueId) + "§7 has been consumed."));
            } else {
                entry.m_128405_(TAG_USES, uses - 1);
                player.m_213846_(Component.m_237113_("§7A use of §d" +
                        YutaCopyService.getTechniqueDisplayName(techniqueId) + "§7 was consumed. Remaining: §b" + (uses - 1)));
            }
            player.getPersistentData().m_128365_(EXTRACTIONS_KEY, list);
            AurolithNetwork.syncCopyData(player);
            return;
        }
    }

    /** Raw access to the stored extraction list. */
    public static ListTag getExtractionsTag(ServerPlayer player) {
        // When the key exists, this is the stored list object itself, so callers that edit it
        // change the player's data directly.
        return player.getPersistentData().m_128437_(EXTRACTIONS_KEY, Tag.TAG_COMPOUND);
    }
}

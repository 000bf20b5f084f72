/*
 * Carries a player's full copy-technique state from server to client and replaces the client's
 * view of it in one step. Each list travels as parallel arrays: copies with use counts,
 * per-technique hotkeys, copy-move hotkeys, per-move display info and extractions, plus two single
 * ints. encode and decode must walk the same fields in the same order, because the buffer holds no
 * field names. On the client thread, handle rebuilds lists and maps from the arrays and passes
 * them to CopyClientState and CyclerClientState.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.client.CopyClientState;
import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record CopyDataSyncPacket(
        int[] copyTechIds, int[] copyUses,
        int[] hotkeyTechIds, int[] hotkeyCodes,
        int activeTechnique,
        int[] cmTechIds, int[] cmSelects, int[] cmKeyCodes,
        int[] miTechIds, int[] miSelects, String[] miNames, int[] miCosts,
        int domainSurehitTech,
        int[] extTechIds, int[] extUses) {

    /**
     * Only the first array of each group has its length written; its partner arrays are read at
     * the same indexes, so they must be at least that long or encoding throws, and any extra
     * elements are not sent.
     */
    public static void encode(CopyDataSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.copyTechIds.length);
        for (int i = 0; i < msg.copyTechIds.length; i++) {
            buf.writeInt(msg.copyTechIds[i]);
            buf.writeInt(msg.copyUses[i]);
        }
        buf.writeInt(msg.hotkeyTechIds.length);
        for (int i = 0; i < msg.hotkeyTechIds.length; i++) {
            buf.writeInt(msg.hotkeyTechIds[i]);
            buf.writeInt(msg.hotkeyCodes[i]);
        }
        buf.writeInt(msg.activeTechnique);
        buf.writeInt(msg.cmTechIds.length);
        for (int i = 0; i < msg.cmTechIds.length; i++) {
            buf.writeInt(msg.cmTechIds[i]);
            buf.writeInt(msg.cmSelects[i]);
            buf.writeInt(msg.cmKeyCodes[i]);
        }
        buf.writeInt(msg.miTechIds.length);
        for (int i = 0; i < msg.miTechIds.length; i++) {
            buf.writeInt(msg.miTechIds[i]);
            buf.writeInt(msg.miSelects[i]);
            // A null name is written as an empty string, so the client receives "" rather than
            // null.
            buf.m_130070_(msg.miNames[i] == null ? "" : msg.miNames[i]);
            buf.writeInt(msg.miCosts[i]);
        }
        buf.writeInt(msg.domainSurehitTech);
        buf.writeInt(msg.extTechIds.length);
        for (int i = 0; i < msg.extTechIds.length; i++) {
            buf.writeInt(msg.extTechIds[i]);
            buf.writeInt(msg.extUses[i]);
        }
    }

    /**
     * Each length read from the buffer sizes its arrays directly; a negative length throws when
     * the array is allocated.
     */
    public static CopyDataSyncPacket decode(FriendlyByteBuf buf) {
        int copyLen = buf.readInt();
        int[] copyTechIds = new int[copyLen];
        int[] copyUses = new int[copyLen];
        for (int i = 0; i < copyLen; i++) {
            copyTechIds[i] = buf.readInt();
            copyUses[i] = buf.readInt();
        }
        int hkLen = buf.readInt();
        int[] hotkeyTechIds = new int[hkLen];
        int[] hotkeyCodes = new int[hkLen];
        for (int i = 0; i < hkLen; i++) {
            hotkeyTechIds[i] = buf.readInt();
            hotkeyCodes[i] = buf.readInt();
        }
        int activeTechnique = buf.readInt();
        int cmLen = buf.readInt();
        int[] cmTechIds = new int[cmLen];
        int[] cmSelects = new int[cmLen];
        int[] cmKeyCodes = new int[cmLen];
        for (int i = 0; i < cmLen; i++) {
            cmTechIds[i] = buf.readInt();
            cmSelects[i] = buf.readInt();
            cmKeyCodes[i] = buf.readInt();
        }
        int miLen = buf.readInt();
        int[] miTechIds = new int[miLen];
        int[] miSelects = new int[miLen];
        String[] miNames = new String[miLen];
        int[] miCosts = new int[miLen];
        for (int i = 0; i < miLen; i++) {
            miTechIds[i] = buf.readInt();
            miSelects[i] = buf.readInt();
            miNames[i] = buf.m_130277_();
            miCosts[i] = buf.readInt();
        }
        int domainSurehitTech = buf.readInt();
        int extLen = buf.readInt();
        int[] extTechIds = new int[extLen];
        int[] extUses = new int[extLen];
        for (int i = 0; i < extLen; i++) {
            extTechIds[i] = buf.readInt();
            extUses[i] = buf.readInt();
        }
        return new CopyDataSyncPacket(copyTechIds, copyUses, hotkeyTechIds, hotkeyCodes,
                activeTechnique, cmTechIds, cmSelects, cmKeyCodes, miTechIds, miSelects, miNames, miCosts,
                domainSurehitTech, extTechIds, extUses);
    }

    public static void handle(CopyDataSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            List<YutaCopyService.CopyEntry> copies = new ArrayList<>();
            for (int i = 0; i < msg.copyTechIds.length; i++) {
                // The entry's string key is simply the technique id in decimal, so id 7 becomes
                // "7".
                copies.add(new YutaCopyService.CopyEntry(String.valueOf(msg.copyTechIds[i]), msg.copyTechIds[i], msg.copyUses[i]));
            }
            Map<Integer, Integer> hotkeys = new HashMap<>();
            for (int i = 0; i < msg.hotkeyTechIds.length; i++) {
                // If a technique id appears twice, the later key code overwrites the earlier one
                // in the map.
                hotkeys.put(msg.hotkeyTechIds[i], msg.hotkeyCodes[i]);
            }
            Map<String, Integer> cmHotkeys = new HashMap<>();
            for (int i = 0; i < msg.cmTechIds.length; i++) {
                // Rebuilds the "copy:<techId>:<select>" id that BindCopyMoveHotkeyPacket stores,
                // so tech 4 with select 1 gives "copy:4:1".
                String moveId = "copy:" + msg.cmTechIds[i] + ":" + msg.cmSelects[i];
                cmHotkeys.put(moveId, msg.cmKeyCodes[i]);
            }
            Map<Integer, List<CopyClientState.MoveDisplayInfo>> moveInfos = new HashMap<>();
            for (int i = 0; i < msg.miTechIds.length; i++) {
                // Move infos are grouped per technique and keep their arrival order: ids [4, 4, 6]
                // give technique 4 two moves and technique 6 one move.
                moveInfos.computeIfAbsent(msg.miTechIds[i], k -> new ArrayList<>())
                        .add(new CopyClientState.MoveDisplayInfo(msg.miSelects[i], msg.miNames[i], msg.miCosts[i]));
            }
            // updateFull receives the main state in one call; the cycler switch and the extraction
            // list follow as separate calls.
            CopyClientState.updateFull(copies, hotkeys, msg.activeTechnique, cmHotkeys, moveInfos, msg.domainSurehitTech);
            CyclerClientState.optimisticCopyTechniqueSwitch(msg.activeTechnique);

            List<YutaCopyService.CopyEntry> extractions = new ArrayList<>();
            for (int i = 0; i < msg.extTechIds.length; i++) {
                extractions.add(new YutaCopyService.CopyEntry(
                        String.valueOf(msg.extTechIds[i]), msg.extTechIds[i], msg.extUses[i]));
            }
            CopyClientState.updateGetoExtractions(extractions);
        });
        // Marked handled immediately; the queued work runs later on the client thread.
        ctx.setPacketHandled(true);
    }
}

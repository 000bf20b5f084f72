/*
 * Server-side handler for a client request to bind or unbind a key for one copied move, which is
 * identified by a technique id and a native selection index. The three ints travel in the same
 * order through encode and decode. On the server thread the handler builds the move id and then
 * either deletes that binding or, once the policy allows the key, strips the key from conflicting
 * bindings and stores it in technique 5's hotkey tag, then resyncs the cycler display and copy
 * data to the player.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyPolicy;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record BindCopyMoveHotkeyPacket(int techId, int nativeSelect, int keyCode) {

    public static void encode(BindCopyMoveHotkeyPacket message, FriendlyByteBuf buf) {
        buf.writeInt(message.techId);
        buf.writeInt(message.nativeSelect);
        buf.writeInt(message.keyCode);
    }

    public static BindCopyMoveHotkeyPacket decode(FriendlyByteBuf buf) {
        return new BindCopyMoveHotkeyPacket(buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(BindCopyMoveHotkeyPacket message, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The work is queued onto the main server thread so that player NBT is edited there; the
        // packet is marked handled at once, before the queued work runs.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // With no sender there is no player whose data could be edited, so the request is
            // ignored.
            if (player == null) {
                return;
            }

            // Example: techId 3 and nativeSelect 2 give "copy:3:2", the same form
            // CopyDataSyncPacket rebuilds on the client.
            String moveId = "copy:" + message.techId + ":" + message.nativeSelect;

            // A negative key code unbinds the move
            if (message.keyCode < 0) {
                clearHotkey(player, moveId);
                CyclerDisplayService.syncToPlayer(player, false);
                AurolithNetwork.syncCopyData(player);
                return;
            }

            // A key the policy rejects is dropped silently: nothing changes and no resync is sent.
            if (!CyclerMoveHotkeyPolicy.shouldAllowBinding(message.keyCode)) {
                return;
            }

            // Clearing comes before storing, so afterwards no non-copy move in slots 1 to 21 and
            // no other copy move of the same technique holds this key, while copy moves of other
            // techniques keep it. Because the store runs last, rebinding a move to the key it
            // already has just writes it back.
            clearKeyFromNonCopyMoves(player, message.keyCode);
            clearKeyFromSameTechCopyMoves(player, message.keyCode, message.techId);
            storeHotkey(player, moveId, message.keyCode);

            CyclerDisplayService.syncToPlayer(player, false);
            AurolithNetwork.syncCopyData(player);
        });
        ctx.setPacketHandled(true);
    }

    private static void clearKeyFromNonCopyMoves(ServerPlayer player, int keyCode) {
        // Scans technique slots 1 through 21 and rewrites each slot's hotkey tag, slot 5 included,
        // where names with the copy: prefix are left alone.
        for (int t = 1; t <= 21; t++) {
            CompoundTag techData = CyclerNbtData.getTechniqueData(player, t);
            if (!techData.m_128425_("Hotkeys", 10)) {
                continue;
            }
            CompoundTag hotkeys = techData.m_128469_("Hotkeys");
            // Matching names are gathered first and handled in a second loop, so the tag's key set
            // is not changed while it is being iterated.
            java.util.List<String> toRemove = new ArrayList<>();
            for (String k : hotkeys.m_128431_()) {
                if (hotkeys.m_128451_(k) == keyCode && !k.startsWith("copy:")) {
                    toRemove.add(k);
                }
            }
            for (String k : toRemove) {
                hotkeys.m_128473_(k);
            }
            CyclerNbtData.writeHotkeys(player, t, hotkeys);
        }
    }

    // Copy-move hotkeys are stored in the hotkey tag of technique 5
    private static void clearKeyFromSameTechCopyMoves(ServerPlayer player, int keyCode, int techId) {
        CompoundTag techData = CyclerNbtData.getTechniqueData(player, 5);
        if (!techData.m_128425_("Hotkeys", 10)) {
            return;
        }
        CompoundTag hotkeys = techData.m_128469_("Hotkeys");
        // The trailing colon keeps techId 3 from matching names of technique 31, such as
        // "copy:31:0".
        String prefix = "copy:" + techId + ":";
        java.util.List<String> toRemove = new ArrayList<>();
        for (String k : hotkeys.m_128431_()) {
            if (k.startsWith(prefix) && hotkeys.m_128451_(k) == keyCode) {
                toRemove.add(k);
            }
        }
        for (String k : toRemove) {
            hotkeys.m_128473_(k);
        }
        CyclerNbtData.writeHotkeys(player, 5, hotkeys);
    }

    private static void storeHotkey(ServerPlayer player, String moveId, int keyCode) {
        CompoundTag techData = CyclerNbtData.getTechniqueData(player, 5);
        CompoundTag hotkeys;
        if (techData.m_128425_("Hotkeys", 10)) {
            hotkeys = techData.m_128469_("Hotkeys");
        } else {
            // A player with no hotkey tag yet gets a fresh one, so the first binding still gets
            // written.
            hotkeys = new CompoundTag();
        }
        hotkeys.m_128405_(moveId, keyCode);
        CyclerNbtData.writeHotkeys(player, 5, hotkeys);
    }

    private static void clearHotkey(ServerPlayer player, String moveId) {
        CompoundTag techData = CyclerNbtData.getTechniqueData(player, 5);
        // With no tag there is nothing to remove, so no write happens.
        if (!techData.m_128425_("Hotkeys", 10)) {
            return;
        }
        CompoundTag hotkeys = techData.m_128469_("Hotkeys");
        hotkeys.m_128473_(moveId);
        CyclerNbtData.writeHotkeys(player, 5, hotkeys);
    }
}

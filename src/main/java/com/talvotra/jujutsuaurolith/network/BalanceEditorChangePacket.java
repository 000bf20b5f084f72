/*
 * Client-to-server request from the balance editor, carrying a technique id, a select index and a
 * string map of fields. Decoding caps the entry count and string lengths. On the server thread the
 * handler checks the sender, passes the payload to BalanceEditorPayloadValidator, and then
 * refreshes, deletes or updates through MoveBalanceConfigManager. Every path past the sender check
 * ends with exactly one BalanceEditorSyncPacket sent back to the sender. Failures show a message
 * first, so the client's editor always shows the server's current state again.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record BalanceEditorChangePacket(int techniqueId, int select, Map<String, String> fields) {

    public static BalanceEditorChangePacket decode(FriendlyByteBuf buf) {
        int techniqueId = buf.m_130242_();
        int select = buf.m_130242_();
        // The count is checked against MAX_BALANCE_FIELDS before the HashMap is sized or any pair
        // is read, so an oversized count fails decoding early. A repeated key overwrites the
        // earlier value.
        int size = NetworkInputLimits.requireCount(buf.m_130242_(), NetworkInputLimits.MAX_BALANCE_FIELDS, "balance fields");
        Map<String, String> fields = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            fields.put(buf.m_130136_(NetworkInputLimits.MAX_BALANCE_FIELD_LENGTH), buf.m_130136_(NetworkInputLimits.MAX_BALANCE_VALUE_LENGTH));
        }
        return new BalanceEditorChangePacket(techniqueId, select, fields);
    }

    /**
     * The write order (techniqueId, select, count, then key/value pairs) must match decode
     * exactly, with the same length limits on each side.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(techniqueId);
        buf.m_130130_(select);
        buf.m_130130_(fields.size());
        for (var entry : fields.entrySet()) {
            buf.m_130072_(entry.getKey(), NetworkInputLimits.MAX_BALANCE_FIELD_LENGTH);
            buf.m_130072_(entry.getValue(), NetworkInputLimits.MAX_BALANCE_VALUE_LENGTH);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        var context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A missing sender or a failed m_20310_(2) check drops the request without any reply
            // or resync.
            if (player == null || !player.m_20310_(2)) return;

            BalanceEditorPayloadValidator.Result payload;
            try {
                // Integer parse errors raised inside the validator are NumberFormatException, a
                // subclass of IllegalArgumentException, so they are reported here too.
                payload = BalanceEditorPayloadValidator.validate(techniqueId, select, fields);
            } catch (IllegalArgumentException e) {
                reportAndResync(player, "Balance edit rejected: " + e.getMessage());
                return;
            }

            if (payload.action() == BalanceEditorPayloadValidator.Action.REFRESH) {
                sendSync(player);
                return;
            }

            if (payload.action() == BalanceEditorPayloadValidator.Action.DELETE) {
                try {
                    // A non-blank moveId selects the move-id patch store. Otherwise the default
                    // entry keyed by technique, select and runtime id is removed.
                    String moveId = fields.get("moveId");
                    if (moveId != null && !moveId.isBlank()) {
                        MoveBalanceConfigManager.removeMoveIdPatch(moveId);
                    } else {
                        MoveBalanceConfigManager.removeDefaultField(
                                techniqueId, select, payload.runtimeSkillId());
                    }
                } catch (IOException e) {
                    reportAndResync(player, "Balance delete failed: " + e.getMessage());
                    return;
                }
                sendSync(player);
                return;
            }

            try {
                // The whole fields map, identifier keys included, is passed on. The validator has
                // already made sure it holds at least one key besides runtimeSkillId and moveId.
                MoveBalanceConfigManager.updateDefaultFields(
                        techniqueId, select, payload.runtimeSkillId(), fields);
            } catch (IllegalArgumentException | IOException e) {
                reportAndResync(player, "Balance edit failed: " + e.getMessage());
                return;
            }
            sendSync(player);
        });
        // Marked handled right away, outside the queued work, so the network layer does not wait
        // on the server-thread task.
        context.setPacketHandled(true);
    }

    private static void reportAndResync(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
        sendSync(player);
    }

    /**
     * Takes a snapshot of all active overrides and patches at send time, so the client gets the
     * full state, not just the change.
     */
    private static void sendSync(ServerPlayer player) {
        MoveBalanceOverride[] overrides = MoveBalanceConfigManager.activeResolver()
                .allOverrides().values()
                .toArray(new MoveBalanceOverride[0]);
        AurolithNetwork.sendToPlayer(player, BalanceEditorSyncPacket.create(
                overrides,
                MoveBalanceConfigManager.activePatches()));
    }
}

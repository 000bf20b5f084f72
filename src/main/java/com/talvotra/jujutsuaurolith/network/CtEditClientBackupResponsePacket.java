/*
 * Client-to-server reply to a backup read request. It carries the matching requestId, the
 * filename, a found flag and the backup JSON. The server thread passes these with the sender to
 * CtEditClientBackupService.handleResponse. A packet with no sender is dropped.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.balance.editor.CtEditClientBackupService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CtEditClientBackupResponsePacket(UUID requestId, String filename, boolean found, String json) {

    /**
     * Same 262,144-character cap as the other backup and sync packets, so a backup pushed to the
     * client can be returned whole.
     */
    public static final int MAX_JSON_LENGTH = 262_144;

    /**
     * The field order (UUID, filename, flag, JSON) must match encode.
     */
    public static CtEditClientBackupResponsePacket decode(FriendlyByteBuf buf) {
        return new CtEditClientBackupResponsePacket(
                buf.m_130259_(),
                buf.m_130136_(256),
                buf.readBoolean(),
                buf.m_130136_(MAX_JSON_LENGTH));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(requestId);
        buf.m_130072_(filename, 256);
        buf.writeBoolean(found);
        buf.m_130072_(json, MAX_JSON_LENGTH);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // requestId lets the service match this reply to its own request.
            CtEditClientBackupService.handleResponse(player, requestId, filename, found, json);
        });
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries a client's answer about a backup back to the server: encode writes the flag and then the
 * message, decode reads them in the same order, and handle queues work that passes both to the
 * backup service for the sending player.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.balance.editor.CtEditClientBackupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client's answer to CtEditPushBackupPacket: whether the backup was written, and the message to
 * show. Handled on the server for the sending player.
 */
public record CtEditExportAckPacket(boolean ok, String message) {

    public static void encode(CtEditExportAckPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.ok);
        buf.m_130070_(packet.message);
    }

    public static CtEditExportAckPacket decode(FriendlyByteBuf buf) {
        return new CtEditExportAckPacket(buf.readBoolean(), buf.m_130277_());
    }

    public static void handle(CtEditExportAckPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to report to, so the answer is dropped.
            if (player == null) return;
            CtEditClientBackupService.handleExportAck(player, packet.ok, packet.message);
        });
        // Marked handled at once, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Server-to-client push of a backup file. On the client main thread the JSON is written under the
 * given filename through CtEditClientBackupIO. The client then reports the outcome to the server
 * with a CtEditExportAckPacket carrying a success flag and a message that names the file.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.client.CtEditClientBackupIO;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CtEditPushBackupPacket(String filename, String json) {

    /**
     * The cap is the same on read and write, and matches the backup response packet's limit.
     */
    public static final int MAX_JSON_LENGTH = 262_144;

    public static CtEditPushBackupPacket decode(FriendlyByteBuf buf) {
        return new CtEditPushBackupPacket(buf.m_130136_(256), buf.m_130136_(MAX_JSON_LENGTH));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(filename, 256);
        buf.m_130072_(json, MAX_JSON_LENGTH);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The ack is sent whether the write succeeds or fails, so the server always hears
            // back.
            boolean ok = CtEditClientBackupIO.writeBackup(filename, json);
            AurolithNetwork.sendToServer(new CtEditExportAckPacket(
                    ok,
                    ok ? "Saved client backup: " + filename
                            : "Failed to save client backup: " + filename));
        }));
        ctx.get().setPacketHandled(true);
    }
}

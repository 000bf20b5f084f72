/*
 * Server-to-client request to read a named backup from the client's disk. The client reads it
 * through CtEditClientBackupIO and answers with a CtEditClientBackupResponsePacket. The reply
 * echoes the requestId and filename. If nothing is read, found is false and the json is empty.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.client.CtEditClientBackupIO;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CtEditClientBackupRequestPacket(UUID requestId, String filename) {

    public static CtEditClientBackupRequestPacket decode(FriendlyByteBuf buf) {
        // The UUID is read first, then the filename, capped at 256 characters, the same cap encode
        // uses.
        return new CtEditClientBackupRequestPacket(buf.m_130259_(), buf.m_130136_(256));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(requestId);
        buf.m_130072_(filename, 256);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client dist, on the main thread after the network callback.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            String json = CtEditClientBackupIO.readBackup(filename);
            boolean found = json != null;
            AurolithNetwork.sendToServer(new CtEditClientBackupResponsePacket(
                    requestId,
                    found ? filename : filename,
                    found,
                    found ? json : ""));
        }));
        ctx.get().setPacketHandled(true);
    }
}

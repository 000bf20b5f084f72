/*
 * Tells the client whether to show the debug technique HUD overlay: a single boolean is written
 * and read back, and the handler assigns it to the overlay's static visible flag.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.client.DebugTechniqueHudOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DebugTechniqueDisplayPacket(boolean visible) {

    public static void encode(DebugTechniqueDisplayPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.visible);
    }

    public static DebugTechniqueDisplayPacket decode(FriendlyByteBuf buf) {
        return new DebugTechniqueDisplayPacket(buf.readBoolean());
    }

    public static void handle(DebugTechniqueDisplayPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The assignment is queued so that it happens on the client's main thread rather than on
        // the network thread.
        ctx.enqueueWork(() -> DebugTechniqueHudOverlay.visible = msg.visible);
        ctx.setPacketHandled(true);
    }
}

/*
 * Carries four numeric technique values and a move id to the debug HUD. Unlike the other packets,
 * encode, decode and handle are static and take the packet as an argument. The handler passes the
 * values to DebugTechniqueHudOverlay.updateData on the main thread, in the same order they were
 * read.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.client.DebugTechniqueHudOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DebugTechniqueDataPacket(double skill, double cnt5, double cnt6, double atkBase, String moveId) {

    /**
     * Limits the move id to 128 characters on both write and read.
     */
    private static final int MAX_MOVE_ID_LENGTH = 128;

    public static void encode(DebugTechniqueDataPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.skill);
        buffer.writeDouble(packet.cnt5);
        buffer.writeDouble(packet.cnt6);
        buffer.writeDouble(packet.atkBase);
        // A null moveId is sent as "", so the receiver gets an empty string, never null.
        buffer.m_130072_(packet.moveId == null ? "" : packet.moveId, MAX_MOVE_ID_LENGTH);
    }

    public static DebugTechniqueDataPacket decode(FriendlyByteBuf buffer) {
        // The four doubles are read in the order encode writes them (skill, cnt5, cnt6, atkBase),
        // then the move id.
        return new DebugTechniqueDataPacket(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130136_(MAX_MOVE_ID_LENGTH));
    }

    public static void handle(DebugTechniqueDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DebugTechniqueHudOverlay.updateData(
                packet.skill,
                packet.cnt5,
                packet.cnt6,
                packet.atkBase,
                packet.moveId));
        context.setPacketHandled(true);
    }
}

/*
 * Snapshot of move-balance state for the editor screen. The server turns override and patch arrays
 * into two JSON strings with Gson and writes each with the same length cap used when reading. On
 * the receiving side the handler parses both strings back into arrays and opens the editor screen
 * through BalanceEditorClientState, only when running on the client dist.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.client.BalanceEditorClientState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: sends move-balance overrides and runtime patches as JSON strings.
 */
public record BalanceEditorSyncPacket(String overridesJson, String patchesJson) {

    /**
     * One limit for both strings and both directions, so anything that encodes within it also
     * decodes.
     */
    public static final int MAX_JSON_LENGTH = 262_144;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static BalanceEditorSyncPacket create(MoveBalanceOverride[] overrides,
                                                  MoveBalanceOverride.Patch[] patches) {
        return new BalanceEditorSyncPacket(
                GSON.toJson(overrides),
                GSON.toJson(patches));
    }

    public static BalanceEditorSyncPacket decode(FriendlyByteBuf buf) {
        return new BalanceEditorSyncPacket(
                buf.m_130136_(MAX_JSON_LENGTH),
                buf.m_130136_(MAX_JSON_LENGTH));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(overridesJson, MAX_JSON_LENGTH);
        buf.m_130072_(patchesJson, MAX_JSON_LENGTH);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Parsing happens inside the client-only lambda on the main thread, so a dedicated server
        // never loads the client state class through this path.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        BalanceEditorClientState.openScreen(
                                GSON.fromJson(overridesJson, MoveBalanceOverride[].class),
                                GSON.fromJson(patchesJson, MoveBalanceOverride.Patch[].class))));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries one entity's limb states and regrowth progress from server to client. The two send
 * methods fill parallel arrays from LimbData, one entry per limb in LimbType.values() order.
 * encode writes each array behind a one-byte length so decode can rebuild it. handle then hands
 * the arrays to ClientLimbCache on the client.
 */
package com.talvotra.jujutsuaurolith.limb;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class LimbSyncPacket {

    private final int entityId;
    // One LimbState id per limb
    private final byte[] stateBytes; // length = LimbType.values().length
    private final float[] regenProgress;

    public LimbSyncPacket(int entityId, byte[] stateBytes, float[] regenProgress) {
        this.entityId = entityId;
        this.stateBytes = stateBytes;
        this.regenProgress = regenProgress;
    }

    public static void encode(LimbSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        // Each length is a single byte, and decode reads it back signed, so the format holds
        // arrays of at most 127 entries; six limbs are sent here.
        buf.writeByte(msg.stateBytes.length);
        for (byte b : msg.stateBytes) buf.writeByte(b);
        buf.writeByte(msg.regenProgress.length);
        for (float f : msg.regenProgress) buf.writeFloat(f);
    }

    public static LimbSyncPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // Reads must follow the exact order encode wrote: id, state count, states, progress count,
        // progress values.
        int stateLen = buf.readByte();
        byte[] stateBytes = new byte[stateLen];
        for (int i = 0; i < stateLen; i++) stateBytes[i] = buf.readByte();
        int regenLen = buf.readByte();
        float[] regenProgress = new float[regenLen];
        for (int i = 0; i < regenLen; i++) regenProgress[i] = buf.readFloat();
        return new LimbSyncPacket(entityId, stateBytes, regenProgress);
    }

    public static void handle(LimbSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork moves the cache update off the network thread onto the main thread.
        // DistExecutor keeps the client-only ClientLimbCache call from running on a dedicated
        // server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLimbCache.update(msg.entityId, msg.stateBytes, msg.regenProgress);
        }));
        ctx.setPacketHandled(true);
    }

    /**
     * Send sync to all other players within 128 blocks of this entity.
     */
    public static void sendToTrackingPlayers(LivingEntity entity, LimbData data) {
        // Only a ServerLevel supplies the player list used below; any other level returns without
        // sending.
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return;
        int entityId = entity.m_19879_();
        LimbType[] types = LimbType.values();
        byte[] stateBytes = new byte[types.length];
        float[] regenProgress = new float[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each state travels as its numeric id cast to byte; ids 0 to 2 fit easily.
            stateBytes[i] = (byte) data.getState(types[i]).getId();
            regenProgress[i] = data.getRegenProgress(types[i]);
        }

        LimbSyncPacket packet = new LimbSyncPacket(entityId, stateBytes, regenProgress);
        // Send only to nearby players
        for (ServerPlayer sp : serverLevel.m_6907_()) {
            if (sp == entity) continue; // skip the entity itself
            // Compares squared distance with 128 squared, avoiding a square root; a player exactly
            // 128 blocks away is skipped.
            if (sp.m_20280_(entity) < (128.0 * 128.0)) {
                AurolithNetwork.sendToPlayer(sp, packet);
            }
        }
    }

    /**
     * Send sync to a specific player.
     */
    public static void sendToPlayer(ServerPlayer player, LivingEntity entity, LimbData data) {
        // Builds the same arrays as sendToTrackingPlayers but sends to this one player with no
        // distance or level check.
        int entityId = entity.m_19879_();
        LimbType[] types = LimbType.values();
        byte[] stateBytes = new byte[types.length];
        float[] regenProgress = new float[types.length];
        for (int i = 0; i < types.length; i++) {
            stateBytes[i] = (byte) data.getState(types[i]).getId();
            regenProgress[i] = data.getRegenProgress(types[i]);
        }

        LimbSyncPacket packet = new LimbSyncPacket(entityId, stateBytes, regenProgress);
        AurolithNetwork.sendToPlayer(player, packet);
    }
}

/*
 * Tracks block-breaking progress for barrier blocks on the client so an overlay can read it.
 * Progress arrives through handleDestroyProgressPacket or handleDestroyProgress and is stored by
 * packed block position in a concurrent map. getVisibleEntries reads that map, drops positions
 * whose block no longer counts as a barrier, and returns the rest as DamageOverlayEntry records.
 * isTrackedBarrierBlock decides what counts as a barrier, and logging out empties the map.
 */
package com.talvotra.jujutsuaurolith.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierBreakOverlayClientState {
    private static final ResourceLocation BARRIER_TAG_ID = ResourceLocation.parse("jujutsucraft:barrier");
    private static final TagKey<Block> BARRIER_TAG = BlockTags.create(BARRIER_TAG_ID);
    private static final ResourceLocation BLACK_BARRIER_BLOCK_ID = ResourceLocation.parse("jujutsucraft:jujutsu_barrier");
    private static final ResourceLocation PHASE_BARRIER_BLOCK_ID = ResourceLocation.parse("jujutsucraft:in_barrier");
    private static final ResourceLocation DOMAIN_HOLE_BLOCK_ID = ResourceLocation.parse("jujutsucraft:domain_hole");
    /**
     * Keys are BlockPos values packed with m_121878_ and unpacked with m_122022_. Values are
     * stages clamped to the range 0 to 9.
     */
    private static final Map<Long, Integer> BLACK_BARRIER_BREAK_STAGES = new ConcurrentHashMap<>();

    private BarrierBreakOverlayClientState() {
    }

    public static void handleDestroyProgressPacket(BlockPos pos, int progress) {
        // Reads the level from f_91073_. If that is null, handleDestroyProgress returns without
        // doing anything.
        handleDestroyProgress(Minecraft.m_91087_().f_91073_, pos, progress);
    }

    public static void handleDestroyProgress(ClientLevel level, BlockPos pos, int progress) {
        if (level == null || pos == null) {
            return;
        }

        long posKey = pos.m_121878_();
        // Any negative progress clears the position, whether or not the block still matches.
        if (progress < 0) {
            BLACK_BARRIER_BREAK_STAGES.remove(posKey);
            return;
        }

        // A position already in the map keeps being updated even after its block stops matching,
        // until getVisibleEntries prunes it.
        if (!isTrackedBarrierBlock(level, pos) && !BLACK_BARRIER_BREAK_STAGES.containsKey(posKey)) {
            return;
        }

        // The stage is clamped before it is stored. For example, progress 12 is stored as 9 and
        // progress 4 as 4.
        BLACK_BARRIER_BREAK_STAGES.put(posKey, Math.max(Math.min(progress, 9), 0));
    }

    public static boolean hasTracked(BlockPos pos) {
        return pos != null && BLACK_BARRIER_BREAK_STAGES.containsKey(pos.m_121878_());
    }

    public static List<DamageOverlayEntry> getVisibleEntries(ClientLevel level) {
        List<DamageOverlayEntry> entries = new ArrayList<>();
        if (level == null) {
            return entries;
        }

        // A ConcurrentHashMap iterator supports remove and does not throw if packets change the
        // map during the loop.
        Iterator<Map.Entry<Long, Integer>> iterator = BLACK_BARRIER_BREAK_STAGES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Integer> entry = iterator.next();
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            // Positions whose block has changed are removed here, so the map shrinks as blocks are
            // broken or replaced.
            if (!isTrackedBarrierBlock(level, pos)) {
                iterator.remove();
                continue;
            }

            entries.add(new DamageOverlayEntry(pos, entry.getValue()));
        }

        return entries;
    }

    public static boolean isTrackedBarrierBlock(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        // A block counts if it carries the jujutsucraft:barrier tag or if its registry ID equals
        // one of the three block IDs above.
        var blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
        return level.m_8055_(pos).m_204336_(BARRIER_TAG)
                || BLACK_BARRIER_BLOCK_ID.equals(blockId)
                || PHASE_BARRIER_BLOCK_ID.equals(blockId)
                || DOMAIN_HOLE_BLOCK_ID.equals(blockId);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout stops positions tracked in one world from showing up in the next.
        BLACK_BARRIER_BREAK_STAGES.clear();
    }

    /**
     * stage is the already clamped value taken from the map when the entry was built.
     */
    public record DamageOverlayEntry(BlockPos pos, int stage) {
    }
}

/*
 * Draws every curtain barrier block within a few chunks of the camera as a see-through shell, once
 * per frame after translucent blocks. onRenderLevelStage gathers the loaded chunks that hold the
 * barrier, nearest first, and shifts the pose so absolute block coordinates end up relative to the
 * camera. The same geometry then goes out twice: a depth-only pass, then a blended colour pass
 * that draws only where depth matches exactly. Each block emits only the faces its neighbour does
 * not cull, and the finally block puts the shared render state back for later rendering.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.init.AurolithBlocks;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.opengl.GL11;

/**
 * Forge subscribes the static handler below on the game event bus, only on the client side.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CurtainBarrierRenderHandler {
    /**
     * Upper bound on how far the scan reaches, in chunks, whatever render distance is set.
     */
    private static final int MAX_SCAN_RADIUS_CHUNKS = 7;
    /**
     * Sorts the candidate list by ascending squared distance, so the closest chunks are drawn
     * first.
     */
    private static final Comparator<ChunkCandidate> NEAREST_CHUNK_FIRST =
            Comparator.comparingDouble(ChunkCandidate::distanceSq);

    private CurtainBarrierRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for many stages, and only this stage should draw, so every other stage
        // returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (minecraft.f_91074_ == null || level == null) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        List<ChunkCandidate> chunks = collectNearbyChunks(level, camera, minecraft.f_91066_.m_193772_());
        if (chunks.isEmpty()) {
            return;
        }

        TextureAtlasSprite sprite = minecraft.m_91289_()
                .m_110910_(AurolithBlocks.CURTAIN_BARRIER.get().m_49966_()).m_6160_();
        if (sprite == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        poseStack.m_85836_();
        // Vertices are written in absolute block coordinates, so moving the pose by minus the
        // camera position brings them into camera space.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            RenderSystem.enableDepthTest();
            // The depth pass must run before the colour pass: the colour pass tests for equal
            // depth, so it only hits fragments the prepass has already written.
            renderCurtainDepthPrepass(level, poseStack.m_85850_(), chunks, bufferSource, sprite);
            renderCurtainColorPass(level, poseStack.m_85850_(), chunks, bufferSource, sprite);
        } finally {
            // This runs even when a pass throws, so the pose push is always undone and the masks,
            // depth function, blend and shader colour go back to what the rest of the frame
            // expects.
            poseStack.m_85849_();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private static void renderCurtainDepthPrepass(ClientLevel level, PoseStack.Pose pose,
            List<ChunkCandidate> chunks, MultiBufferSource.BufferSource bufferSource, TextureAtlasSprite sprite) {
        // Colour writes are off and depth writes are on, so this pass leaves only the nearest
        // barrier surface in the depth buffer and draws no pixels.
        RenderSystem.disableBlend();
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(true);

        VertexConsumer consumer = bufferSource.m_6299_(Sheets.m_110789_());
        for (ChunkCandidate candidate : chunks) {
            renderCurtainChunk(level, pose, candidate.chunk(), consumer, sprite);
        }
        // The batch is flushed here with its own sheet while colour writes are still off;
        // otherwise the queued quads would be drawn later under the restored masks.
        bufferSource.m_109912_(Sheets.m_110789_());
        RenderSystem.colorMask(true, true, true, true);
    }

    private static void renderCurtainColorPass(ClientLevel level, PoseStack.Pose pose,
            List<ChunkCandidate> chunks, MultiBufferSource.BufferSource bufferSource, TextureAtlasSprite sprite) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth writes off and an equal test, each pixel blends only the face that won the
        // prepass, so stacked translucent faces behind it do not add up and darken.
        RenderSystem.depthFunc(GL11.GL_EQUAL);
        RenderSystem.depthMask(false);

        VertexConsumer consumer = bufferSource.m_6299_(Sheets.m_110792_());
        for (ChunkCandidate candidate : chunks) {
            renderCurtainChunk(level, pose, candidate.chunk(), consumer, sprite);
        }
        bufferSource.m_109912_(Sheets.m_110792_());
    }

    private static List<ChunkCandidate> collectNearbyChunks(ClientLevel level, Vec3 camera, int renderDistanceChunks) {
        if (level == null || camera == null) {
            return List.of();
        }

        // Render distance is clamped to between 1 and MAX_SCAN_RADIUS_CHUNKS: a setting of 12
        // scans 7 chunks each way, and 0 still scans 1.
        int scanRadius = Math.max(1, Math.min(renderDistanceChunks, MAX_SCAN_RADIUS_CHUNKS));
        // Shifting right by 4 divides by 16 and rounds down, so block X 37 lies in chunk 2 and
        // block X -1 in chunk -1.
        int cameraChunkX = Mth.m_14107_(camera.f_82479_) >> 4;
        int cameraChunkZ = Mth.m_14107_(camera.f_82481_) >> 4;
        // Capacity is the full square of scanned chunks, for example (7*2+1)^2 = 225, so adding
        // entries never has to grow the list.
        List<ChunkCandidate> chunks = new ArrayList<>((scanRadius * 2 + 1) * (scanRadius * 2 + 1));

        for (int chunkX = cameraChunkX - scanRadius; chunkX <= cameraChunkX + scanRadius; chunkX++) {
            for (int chunkZ = cameraChunkZ - scanRadius; chunkZ <= cameraChunkZ + scanRadius; chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                // Missing chunks and chunks without the barrier are left out, so both passes touch
                // only chunks that have something to draw.
                if (chunk == null || !chunkContainsCurtainBarrier(chunk)) {
                    continue;
                }

                // The distance is measured from the chunk's horizontal centre: chunk 2 has its
                // centre at block 40.0, so a camera at X 37 is 3 blocks away on that axis.
                double centerX = (chunkX << 4) + 8.0D;
                double centerZ = (chunkZ << 4) + 8.0D;
                double dx = centerX - camera.f_82479_;
                double dz = centerZ - camera.f_82481_;
                chunks.add(new ChunkCandidate(chunk, dx * dx + dz * dz));
            }
        }

        chunks.sort(NEAREST_CHUNK_FIRST);
        return chunks;
    }

    /**
     * Scans sections in order and returns on the first match, so a chunk with one barrier block in
     * its lowest section returns at once.
     */
    private static boolean chunkContainsCurtainBarrier(LevelChunk chunk) {
        if (chunk == null) {
            return false;
        }
        for (LevelChunkSection section : chunk.m_7103_()) {
            // Sections that are null or fail the first check are skipped without running the
            // per-state search on them.
            if (section != null && !section.m_188008_()
                    && section.m_63002_(state -> state.m_60713_(AurolithBlocks.CURTAIN_BARRIER.get()))) {
                return true;
            }
        }
        return false;
    }

    private static void renderCurtainChunk(ClientLevel level, PoseStack.Pose pose, LevelChunk chunk,
            VertexConsumer consumer, TextureAtlasSprite sprite) {
        if (level == null || chunk == null) {
            return;
        }

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        // Chunk coordinates times 16 give the block origin of the chunk: chunk -3 starts at block
        // -48.
        int chunkMinX = chunk.m_7697_().f_45578_ << 4;
        int chunkMinZ = chunk.m_7697_().f_45579_ << 4;
        int minBuildHeight = level.m_141937_();

        for (int sectionIndex = 0; sectionIndex < chunk.m_7103_().length; sectionIndex++) {
            LevelChunkSection section = chunk.m_7103_()[sectionIndex];
            // This is the same section test as chunkContainsCurtainBarrier, repeated here so the
            // 4096-block loop runs only on sections known to hold a barrier.
            if (section == null || section.m_188008_()
                    || !section.m_63002_(state -> state.m_60713_(AurolithBlocks.CURTAIN_BARRIER.get()))) {
                continue;
            }

            // Each section spans 16 blocks upward from the lowest build height: with a minimum of
            // -64, section index 5 starts at Y 16.
            int sectionMinY = minBuildHeight + (sectionIndex << 4);
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        BlockState state = section.m_62982_(localX, localY, localZ);
                        if (!state.m_60713_(AurolithBlocks.CURTAIN_BARRIER.get())) {
                            continue;
                        }

                        // One mutable position is reused for every block, so renderCurtainBlock
                        // must not keep a reference to it after it returns.
                        mutablePos.m_122178_(chunkMinX + localX, sectionMinY + localY, chunkMinZ + localZ);
                        renderCurtainBlock(level, pose, mutablePos, state, consumer, sprite);
                    }
                }
            }
        }
    }

    private static void renderCurtainBlock(ClientLevel level, PoseStack.Pose pose, BlockPos pos, BlockState state,
            VertexConsumer consumer, TextureAtlasSprite sprite) {
        // Light is sampled once at the block's own position and shared by all of its faces.
        int light = LevelRenderer.m_109541_(level, pos);
        float minX = pos.m_123341_();
        float minY = pos.m_123342_();
        float minZ = pos.m_123343_();
        float maxX = minX + 1.0F;
        float maxY = minY + 1.0F;
        float maxZ = minZ + 1.0F;
        // The same sprite corners are used on every face, so each face shows the whole sprite
        // once.
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();

        // Each face is drawn only when the barrier state does not cull against the block next to
        // it, so the inner faces between adjacent barriers are left out.
        if (!shouldCullNeighbor(level, pos, state, Direction.NORTH)) {
            // Corners go counter-clockwise as seen from outside the face, and the normal points
            // outward along the face's axis.
            renderFace(pose, consumer, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ,
                    u0, v0, u1, v1, light, 0.0F, 0.0F, -1.0F);
        }
        if (!shouldCullNeighbor(level, pos, state, Direction.SOUTH)) {
            renderFace(pose, consumer, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ,
                    u0, v0, u1, v1, light, 0.0F, 0.0F, 1.0F);
        }
        if (!shouldCullNeighbor(level, pos, state, Direction.WEST)) {
            renderFace(pose, consumer, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ,
                    u0, v0, u1, v1, light, -1.0F, 0.0F, 0.0F);
        }
        if (!shouldCullNeighbor(level, pos, state, Direction.EAST)) {
            renderFace(pose, consumer, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ,
                    u0, v0, u1, v1, light, 1.0F, 0.0F, 0.0F);
        }
        if (!shouldCullNeighbor(level, pos, state, Direction.UP)) {
            renderFace(pose, consumer, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ,
                    u0, v0, u1, v1, light, 0.0F, 1.0F, 0.0F);
        }
        if (!shouldCullNeighbor(level, pos, state, Direction.DOWN)) {
            renderFace(pose, consumer, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ,
                    u0, v0, u1, v1, light, 0.0F, -1.0F, 0.0F);
        }
    }

    private static boolean shouldCullNeighbor(ClientLevel level, BlockPos pos, BlockState state, Direction direction) {
        // Returns the barrier state's own answer for the neighbour's state in that direction; true
        // means the face between them is hidden.
        return state.m_60719_(level.m_8055_(pos.m_121945_(direction)), direction);
    }

    private static void renderFace(PoseStack.Pose pose, VertexConsumer consumer,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            float u0, float v0, float u1, float v1,
            int light, float nx, float ny, float nz) {
        // Corners 1 to 4 take the sprite corners (u0,v0), (u1,v0), (u1,v1), (u0,v1), so the
        // texture is mapped upright across the quad.
        addVertex(pose, consumer, x1, y1, z1, u0, v0, light, nx, ny, nz);
        addVertex(pose, consumer, x2, y2, z2, u1, v0, light, nx, ny, nz);
        addVertex(pose, consumer, x3, y3, z3, u1, v1, light, nx, ny, nz);
        addVertex(pose, consumer, x4, y4, z4, u0, v1, light, nx, ny, nz);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
            float u, float v, int light, float nx, float ny, float nz) {
        // Every vertex is opaque white, so the sprite's own colour and alpha set the final look,
        // with the block light and the pose's matrix and normal matrix applied.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    /**
     * Pairs a chunk with its squared horizontal distance to the camera, taken from the chunk
     * centre, which is used only for sorting.
     */
    private record ChunkCandidate(LevelChunk chunk, double distanceSq) {
    }
}

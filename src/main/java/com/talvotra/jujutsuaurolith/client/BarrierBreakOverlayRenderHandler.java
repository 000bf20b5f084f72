/*
 * Draws crack-style damage overlays, using white textures, on blocks listed by
 * BarrierBreakOverlayClientState. Once per frame, after translucent blocks, onRenderLevelStage
 * fetches the visible entries for the current level. It shifts the pose stack by the negated
 * camera position and hands each entry's position and stage to renderDamageOverlay. That method
 * picks the texture for the stage and places a slightly enlarged unit cube at the block, which
 * renderOverlayCube builds from six quads via renderFace and addVertex. All quads go into one
 * shared buffer source, which is finished once after the loop.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierBreakOverlayRenderHandler {
    /**
     * Alpha per vertex comes out as Math.round(0.95 * 255) = 242 out of 255.
     */
    private static final float OVERLAY_ALPHA = 0.95F;
    /**
     * Each face is pushed this far outward, giving a cube from -0.0025 to 1.0025, so it is 1.005
     * blocks wide.
     */
    private static final float OVERLAY_EXPAND = 0.0025F;
    /**
     * A constant light value given to every vertex in place of any light read from the level at
     * the block.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * Indexed directly by stage, so valid stages are 0 to 9, and renderDamageOverlay rejects
     * anything else.
     */
    private static final ResourceLocation[] WHITE_DESTROY_STAGE_TEXTURES = new ResourceLocation[]{
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_0.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_1.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_2.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_3.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_4.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_5.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_6.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_7.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_8.png"),
            ResourceLocation.parse("jujutsucraft_aurelionite:textures/block/destroy_stage_white_9.png")
    };

    private BarrierBreakOverlayRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing only at this one stage keeps the overlay from being emitted again at every other
        // stage the event fires for.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Nothing is drawn unless both minecraft.f_91074_ and the level are present.
        if (minecraft.f_91074_ == null || level == null) {
            return;
        }

        List<BarrierBreakOverlayClientState.DamageOverlayEntry> entries = BarrierBreakOverlayClientState.getVisibleEntries(level);
        // Returning early skips the pose and buffer work entirely when there is nothing to show.
        if (entries.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource crumblingBuffers = minecraft.m_91269_().m_110108_();
        poseStack.m_85836_();
        // Subtracting the camera position makes later per-block translations camera-relative: a
        // block at x=100 seen from x=98.5 ends up 1.5 units ahead.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (BarrierBreakOverlayClientState.DamageOverlayEntry entry : entries) {
            renderDamageOverlay(level, poseStack, crumblingBuffers, entry.pos(), entry.stage());
        }
        // The pose change is undone before the shared buffer source is finished with m_109911_,
        // once for all entries rather than per block.
        poseStack.m_85849_();
        crumblingBuffers.m_109911_();
    }

    private static void renderDamageOverlay(
            ClientLevel level,
            PoseStack poseStack,
            MultiBufferSource.BufferSource crumblingBuffers,
            BlockPos pos,
            int stage
    ) {
        // Stages outside 0..9, such as -1 or 10, draw nothing instead of indexing past the texture
        // array.
        if (stage < 0 || stage >= WHITE_DESTROY_STAGE_TEXTURES.length) {
            return;
        }

        BlockState state = level.m_8055_(pos);
        // Positions whose current block state passes the m_60795_ check are skipped, so the
        // overlay depends on what is in the level now, not only on the entry.
        if (state.m_60795_()) {
            return;
        }

        poseStack.m_85836_();
        // Translating to the block corner lets the cube be built in local 0..1 coordinates.
        poseStack.m_252880_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        VertexConsumer overlay = crumblingBuffers.m_6299_(RenderType.m_110473_(WHITE_DESTROY_STAGE_TEXTURES[stage]));
        renderOverlayCube(poseStack.m_85850_(), overlay);
        poseStack.m_85849_();
    }

    private static void renderOverlayCube(PoseStack.Pose pose, VertexConsumer consumer) {
        // Slightly enlarged cube so the overlay sits just outside the block faces.
        float min = -OVERLAY_EXPAND;
        float max = 1.0F + OVERLAY_EXPAND;

        // Each call gives four corners and the face normal; the six calls cover the -Z, +Z, -X,
        // +X, +Y and -Y faces in that order. Corner order fixes the winding and which corner gets
        // which texture coordinate, so swapping two corners can flip or mirror a face.
        renderFace(pose, consumer, min, min, min, max, min, min, max, max, min, min, max, min, 0.0F, 0.0F, -1.0F);
        renderFace(pose, consumer, max, min, max, min, min, max, min, max, max, max, max, max, 0.0F, 0.0F, 1.0F);
        renderFace(pose, consumer, min, min, max, min, min, min, min, max, min, min, max, max, -1.0F, 0.0F, 0.0F);
        renderFace(pose, consumer, max, min, min, max, min, max, max, max, max, max, max, min, 1.0F, 0.0F, 0.0F);
        renderFace(pose, consumer, min, max, min, max, max, min, max, max, max, min, max, max, 0.0F, 1.0F, 0.0F);
        renderFace(pose, consumer, min, min, max, max, min, max, max, min, min, min, min, min, 0.0F, -1.0F, 0.0F);
    }

    private static void renderFace(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float x4,
            float y4,
            float z4,
            float nx,
            float ny,
            float nz
    ) {
        // Corners get texture coordinates (0,0), (1,0), (1,1), (0,1) in order, so the whole
        // texture covers each face exactly once.
        addVertex(pose, consumer, x1, y1, z1, 0.0F, 0.0F, nx, ny, nz);
        addVertex(pose, consumer, x2, y2, z2, 1.0F, 0.0F, nx, ny, nz);
        addVertex(pose, consumer, x3, y3, z3, 1.0F, 1.0F, nx, ny, nz);
        addVertex(pose, consumer, x4, y4, z4, 0.0F, 1.0F, nx, ny, nz);
    }

    private static void addVertex(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            float u,
            float v,
            float nx,
            float ny,
            float nz
    ) {
        // Colour is full white, so the texture's own colours show, scaled only by alpha 242. The
        // position goes through pose.m_252922_() and the shared face normal through
        // pose.m_252943_().
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, Math.round(OVERLAY_ALPHA * 255.0F))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }
}

/*
 * Draws a translucent preview of barriers being planned in build mode, as listed by
 * BarrierControlClientState. After translucent blocks, each preview whose centre lies within 192
 * blocks of the camera is drawn in three layers. The shell and inner structure come from
 * BarrierControlService shape tests over a scanned box, and the saved interior blocks are placed
 * from the service's grid origin. Every ghost block is rendered through the block renderer with a
 * shader alpha and its batch is ended at once. Each layer stops after 4096 blocks, and block
 * states come from strings through a cache.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.domain.BarrierControlService;
import com.talvotra.jujutsuaurolith.domain.BarrierInteriorBlockData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierBuildPreviewRenderHandler {
    /**
     * Keyed by the trimmed state string. Only successful parses are stored, so an unresolvable
     * string is parsed again every frame it is used.
     */
    private static final Map<String, BlockState> RENDER_STATE_CACHE = new ConcurrentHashMap<>();
    private static final float SHELL_ALPHA = 0.20F;
    private static final float STRUCTURE_ALPHA = 0.16F;
    private static final float INTERIOR_ALPHA = 0.55F;
    /**
     * Compared as a squared distance, 192 * 192 = 36864. A preview centre 200 blocks away gives
     * 40000 and is skipped.
     */
    private static final double PREVIEW_RENDER_RANGE = 192.0;
    /**
     * The shell and structure scans are clamped to this many blocks each way from the camera, at
     * most 97 positions per axis, so a huge barrier is never scanned whole.
     */
    private static final int PREVIEW_SCAN_RADIUS = 48;
    /**
     * This is a separate cap for each of the three layers of one preview, so a single preview can
     * draw up to 12288 ghost blocks.
     */
    private static final int MAX_GHOST_BLOCKS_PER_LAYER = 4096;
    /**
     * One random source is reseeded before every ghost block, so the model's random choices depend
     * only on the seed from state and position and stay steady from frame to frame.
     */
    private static final RandomSource RENDER_RANDOM = RandomSource.m_216327_();

    private BarrierBuildPreviewRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (minecraft.f_91074_ == null || level == null) {
            return;
        }

        List<BarrierControlClientState.BuildPreviewBarrierView> previews = BarrierControlClientState.getVisibleBuildPreviews();
        if (previews.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // With depth writes off, ghost blocks do not hide each other or later geometry. The mask
        // and shader colour are restored after the loop.
        RenderSystem.depthMask(false);
        for (BarrierControlClientState.BuildPreviewBarrierView preview : previews) {
            if (preview.center().m_82557_(camera) > PREVIEW_RENDER_RANGE * PREVIEW_RENDER_RANGE) {
                continue;
            }
            renderBarrierPreview(level, poseStack, preview, camera);
        }
        poseStack.m_85849_();
        // A final end of the sheet's batch catches anything left in it before depth writes are
        // switched back on.
        minecraft.m_91269_().m_110104_().m_109912_(Sheets.m_110792_());
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void renderBarrierPreview(
            ClientLevel level,
            PoseStack poseStack,
            BarrierControlClientState.BuildPreviewBarrierView barrier,
            Vec3 camera
    ) {
        // Both states are looked up by string on every call, and the cache makes repeats cheap. A
        // layer is skipped when its block cannot be resolved.
        BlockState shellState = resolveRenderState("jujutsucraft:jujutsu_barrier", level);
        BlockState structureState = resolveRenderState("jujutsucraft:domain_white", level);
        if (shellState != null) {
            renderShell(level, poseStack, barrier, shellState, camera);
        }
        if (structureState != null) {
            renderInteriorStructure(level, poseStack, barrier, structureState, camera);
        }

        int interiorBudget = MAX_GHOST_BLOCKS_PER_LAYER;
        for (BarrierInteriorBlockData interiorBlock : barrier.interiorBlocks()) {
            // The post-decrement lets exactly 4096 entries through. Entries later skipped as
            // unresolved or out of range still use up the budget.
            if (interiorBudget-- <= 0) {
                break;
            }
            BlockState renderState = resolveRenderState(interiorBlock.blockState(), level);
            if (renderState == null || renderState.m_60795_()) {
                continue;
            }

            // The origin depends only on the preview centre, and each interior entry stores its
            // offsets from it.
            BlockPos origin = BarrierControlService.getManagedBarrierGridOrigin(barrier.center());
            BlockPos pos = origin.m_7918_(interiorBlock.offsetX(), interiorBlock.offsetY(), interiorBlock.offsetZ());
            // Each interior block faces the same squared 192-block limit, measured from the block
            // position rather than the centre.
            if (pos.m_203193_(camera) > PREVIEW_RENDER_RANGE * PREVIEW_RENDER_RANGE) {
                continue;
            }
            renderGhostBlock(level, poseStack, pos, renderState, INTERIOR_ALPHA);
        }
    }

    private static void renderInteriorStructure(
            ClientLevel level,
            PoseStack poseStack,
            BarrierControlClientState.BuildPreviewBarrierView barrier,
            BlockState structureState,
            Vec3 camera
    ) {
        // Radii have a floor of 0.75. A diameter of 10 gives radius 5, and with a height scale of
        // 0.6 a height radius of 3. A diameter of 0 gives 0.75 for both.
        double radius = Math.max(barrier.diameter() * 0.5D, 0.75D);
        double heightRadius = Math.max(radius * barrier.heightScale(), 0.75D);
        Vec3 center = barrier.center();
        int centerX = Mth.m_14107_(center.f_82479_ + 0.5D);
        int centerY = Mth.m_14107_(center.f_82480_ + 0.5D);
        int centerZ = Mth.m_14107_(center.f_82481_ + 0.5D);
        // Two blocks of margin are added before m_14165_, so the scanned box runs past the radii
        // and the service test alone decides the exact edge.
        int ceilRadius = Mth.m_14165_(radius + 2.0D);
        int ceilHeight = Mth.m_14165_(heightRadius + 2.0D);
        int rendered = 0;

        // Scan only the part of the barrier's bounding box that lies near the camera.
        for (int x = Math.max(centerX - ceilRadius, Mth.m_14107_(camera.f_82479_) - PREVIEW_SCAN_RADIUS); x <= Math.min(centerX + ceilRadius, Mth.m_14107_(camera.f_82479_) + PREVIEW_SCAN_RADIUS); x++) {
            for (int y = Math.max(centerY - ceilHeight, Mth.m_14107_(camera.f_82480_) - PREVIEW_SCAN_RADIUS); y <= Math.min(centerY + ceilHeight, Mth.m_14107_(camera.f_82480_) + PREVIEW_SCAN_RADIUS); y++) {
                for (int z = Math.max(centerZ - ceilRadius, Mth.m_14107_(camera.f_82481_) - PREVIEW_SCAN_RADIUS); z <= Math.min(centerZ + ceilRadius, Mth.m_14107_(camera.f_82481_) + PREVIEW_SCAN_RADIUS); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // BarrierControlService alone decides which positions belong to the structure;
                    // this loop only bounds the search.
                    if (BarrierControlService.isManagedBarrierPreviewWhiteBlock(center, radius, heightRadius, pos)) {
                        renderGhostBlock(level, poseStack, pos, structureState, STRUCTURE_ALPHA);
                        rendered++;
                        // Returning here leaves the rest of the box undrawn, so near the cap the
                        // x, then y, then z scan order decides which blocks show.
                        if (rendered >= MAX_GHOST_BLOCKS_PER_LAYER) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same bounded scan as renderInteriorStructure, but with the shell test and alpha
     * 0.20 instead of 0.16.
     */
    private static void renderShell(
            ClientLevel level,
            PoseStack poseStack,
            BarrierControlClientState.BuildPreviewBarrierView barrier,
            BlockState shellState,
            Vec3 camera
    ) {
        double radius = Math.max(barrier.diameter() * 0.5D, 0.75D);
        double heightRadius = Math.max(radius * barrier.heightScale(), 0.75D);
        Vec3 center = barrier.center();
        int centerX = Mth.m_14107_(center.f_82479_ + 0.5D);
        int centerY = Mth.m_14107_(center.f_82480_ + 0.5D);
        int centerZ = Mth.m_14107_(center.f_82481_ + 0.5D);
        int ceilRadius = Mth.m_14165_(radius + 2.0D);
        int ceilHeight = Mth.m_14165_(heightRadius + 2.0D);
        int rendered = 0;

        for (int x = Math.max(centerX - ceilRadius, Mth.m_14107_(camera.f_82479_) - PREVIEW_SCAN_RADIUS); x <= Math.min(centerX + ceilRadius, Mth.m_14107_(camera.f_82479_) + PREVIEW_SCAN_RADIUS); x++) {
            for (int y = Math.max(centerY - ceilHeight, Mth.m_14107_(camera.f_82480_) - PREVIEW_SCAN_RADIUS); y <= Math.min(centerY + ceilHeight, Mth.m_14107_(camera.f_82480_) + PREVIEW_SCAN_RADIUS); y++) {
                for (int z = Math.max(centerZ - ceilRadius, Mth.m_14107_(camera.f_82481_) - PREVIEW_SCAN_RADIUS); z <= Math.min(centerZ + ceilRadius, Mth.m_14107_(camera.f_82481_) + PREVIEW_SCAN_RADIUS); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (BarrierControlService.isManagedBarrierPreviewShellBlock(center, radius, heightRadius, pos)) {
                        renderGhostBlock(level, poseStack, pos, shellState, SHELL_ALPHA);
                        rendered++;
                        if (rendered >= MAX_GHOST_BLOCKS_PER_LAYER) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private static void renderGhostBlock(ClientLevel level, PoseStack poseStack, BlockPos pos, BlockState state, float alpha) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The baked model is looked up from the current model shaper, so reloaded models are used.
        BakedModel model = minecraft.m_91289_().m_110910_(state);
        RandomSource random = RENDER_RANDOM;
        // The seed from state and position is both set on the random source and passed to the
        // renderer.
        long seed = state.m_60726_(pos);
        random.m_188584_(seed);
        poseStack.m_85836_();
        poseStack.m_252880_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Shader colour is global state, so this block's batch is ended right after it is filled
        // and before the colour is reset to opaque.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        minecraft.m_91289_().m_110937_().m_234379_(
                level,
                model,
                state,
                pos,
                poseStack,
                minecraft.m_91269_().m_110104_().m_6299_(Sheets.m_110792_()),
                false,
                random,
                seed,
                OverlayTexture.f_118083_
        );
        minecraft.m_91269_().m_110104_().m_109912_(Sheets.m_110792_());
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static BlockState resolveRenderState(String blockState, ClientLevel level) {
        // Null, empty or blank input yields null. Trimming makes " a:b " and "a:b" share one cache
        // entry.
        String key = blockState == null ? "" : blockState.trim();
        if (key.isBlank()) {
            return null;
        }
        BlockState cached = RENDER_STATE_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        BlockState parsed = null;
        try {
            // A syntax error is swallowed here and left for the fallback below.
            parsed = BlockStateParser.m_245437_(level.m_246945_(Registries.f_256747_), key, true).f_234748_();
        } catch (CommandSyntaxException ignored) {
        }
        if (parsed == null) {
            // Fall back to the block's default state, ignoring any property list.
            try {
                // Without a colon the key is prefixed with minecraft:. With one, everything from
                // '[' is cut off, so "jujutsucraft:domain_white[x=y]" becomes
                // "jujutsucraft:domain_white". A key like "stone[x=y]" keeps its brackets, throws,
                // and resolves to null.
                ResourceLocation id = ResourceLocation.parse(key.contains(":") ? key.substring(0, key.indexOf('[') >= 0 ? key.indexOf('[') : key.length()) : "minecraft:" + key);
                Block block = ForgeRegistries.BLOCKS.getValue(id);
                parsed = block == null ? null : block.m_49966_();
            } catch (RuntimeException ignored) {
                parsed = null;
            }
        }
        // A null result is not cached, so each later call tries the string again.
        if (parsed != null) {
            RENDER_STATE_CACHE.put(key, parsed);
        }
        return parsed;
    }
}

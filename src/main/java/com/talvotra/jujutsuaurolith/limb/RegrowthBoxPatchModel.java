package com.talvotra.jujutsuaurolith.limb;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Scattered-box growth layer: the limb regrows as a cloud of small cuboid "flesh chunks"
 * that pop in intermittently from the stump and fuse outward until the limb is whole. Each
 * chunk is textured with the supplied texture.
 *
 * Each non-overlapping box is the same size and covers roughly a {@value #CELL} x {@value #CELL} x
 * {@value #CELL} region of the limb's part bounds. As {@code progress} goes 0 to 1, boxes pop
 * in (scale 0 to 1) in an intermittent, noisy order biased toward the stump end (low y) so the
 * flesh visibly grows upward. The head has no box fill.
 */
public final class RegrowthBoxPatchModel {

    /** Side length of every cubic fill box, in model pixels. */
    private static final float CELL = 2.0f;

    /** Time (in normalized progress) a box takes to grow from nothing to full size. */
    private static final float RAMP = 0.16f;

    /** How strongly growth is pulled toward the lower (stump) end. 0 is fully random, 1 fully ordered. */
    private static final float CLIMB_BIAS = 0.55f;

    /** One limb's set of box patch parts plus each box's activation threshold (0 near stump to 1 at tip). */
    private static final class Fill {
        final ModelPart root;
        final ModelPart[] parts;
        final float[] thresholds;

        Fill(ModelPart root, ModelPart[] parts, float[] thresholds) {
            this.root = root;
            this.parts = parts;
            this.thresholds = thresholds;
        }
    }

    /**
     * One fill per limb type is shared by every entity. render writes every box's f_104207_ on
     * each call, so nothing from an earlier draw leaks into the next.
     */
    private static final Map<LimbType, Fill> CACHE = new EnumMap<>(LimbType.class);

    private RegrowthBoxPatchModel() {}

    /**
     * Render the growing box cloud over one limb part. The fill copies {@code limbPart}'s live
     * pose and is forced visible.
     */
    public static void render(PoseStack poseStack, MultiBufferSource buffer, int light,
                              ModelPart limbPart, LimbType type, float progress, ResourceLocation texture) {
        Fill fill = get(type);
        if (fill == null) return;

        // Copy the owner part's live pose so the boxes line up with the limb, then lock it
        // visible so a hidden limb still draws.
        fill.root.m_104315_(limbPart);
        fill.root.f_104207_ = true;

        // This stays false until progress passes some threshold. Until then no buffer is requested
        // and nothing is drawn.
        boolean any = false;
        for (int i = 0; i < fill.parts.length; i++) {
            ModelPart p = fill.parts[i];
            // This is the bone model's ramp with a shorter window. A box with threshold 0.3
            // appears at progress 0.3 and is full at 0.46; below a = 1 the size is floored at 0.1.
            float a = (progress - fill.thresholds[i]) / RAMP;
            if (a <= 0f) {
                p.f_104207_ = false;
                continue;
            }
            float s = a >= 1f ? 1f : Math.max(0.1f, easeOutCubic(a));
            p.f_104207_ = true;
            p.f_233553_ = s;
            p.f_233554_ = s;
            p.f_233555_ = s;
            any = true;
        }
        if (!any) return;

        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(texture));
        fill.root.m_104306_(poseStack, vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
    }

    private static Fill get(LimbType type) {
        Fill f = CACHE.get(type);
        if (f != null) return f;
        f = build(type);
        if (f != null) CACHE.put(type, f);
        return f;
    }

    /** Build the cubic-cell box part for one limb type. */
    private static Fill build(LimbType type) {
        // Bounds are in the limb part's model pixels, and z is always -2 to 2. HEAD and any other
        // type reach default and return null, which get does not cache.
        float x0, x1, y0, y1;
        float z0 = -2f, z1 = 2f;
        switch (type) {
            case LEFT_ARM -> { x0 = -1f; x1 = 3f; y0 = -2f; y1 = 10f; }
            case RIGHT_ARM -> { x0 = -3f; x1 = 1f; y0 = -2f; y1 = 10f; }
            case LEFT_LEG, RIGHT_LEG -> { x0 = -2f; x1 = 2f; y0 = 0f; y1 = 12f; }
            case BODY -> { x0 = -4f; x1 = 4f; y0 = 0f; y1 = 12f; }
            default -> { return null; }
        }
        // Cell counts round to the nearest whole cell and are at least 1, and dx, dy, dz then
        // stretch the cells to fill the bounds exactly. An arm gives 4/2, 12/2 and 4/2 cells, so 2
        // x 6 x 2 = 24 boxes of 2 x 2 x 2; the body gives 4 x 6 x 2 = 48.
        int nx = Math.max(1, Math.round((x1 - x0) / CELL));
        int ny = Math.max(1, Math.round((y1 - y0) / CELL));
        int nz = Math.max(1, Math.round((z1 - z0) / CELL));
        float dx = (x1 - x0) / nx, dy = (y1 - y0) / ny, dz = (z1 - z0) / nz;

        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Every box uses texture offset 0,0.
        CubeDeformation none = CubeDeformation.f_171458_;
        int count = nx * ny * nz;
        float[] thresholds = new float[count];
        int n = 0;
        for (int ix = 0; ix < nx; ix++) {
            for (int iy = 0; iy < ny; iy++) {
                for (int iz = 0; iz < nz; iz++) {
                    float cx = x0 + dx * (ix + 0.5f);
                    float cy = y0 + dy * (iy + 0.5f);
                    float cz = z0 + dz * (iz + 0.5f);
                    root.m_171599_("p" + n,
                            CubeListBuilder.m_171558_().m_171514_(0, 0)
                                    .m_171488_(-dx * 0.5f, -dy * 0.5f, -dz * 0.5f, dx, dy, dz, none),
                            PartPose.m_171419_(cx, cy, cz));
                    // Activation = a climb bias toward the stump blended with per-box noise, so
                    // chunks pop in intermittently in an uneven order while still growing upward.
                    float yFrac = (float) iy / Math.max(1, ny - 1);
                    // yFrac runs from 0 to 1 across rows, and max(1, ny - 1) stops ny = 1 from
                    // dividing by zero (yFrac is then 0). The long multiply keeps n * 2654435761
                    // from int overflow, and the ordinal term gives each limb type its own order,
                    // including the two legs with equal bounds.
                    float rand = hashNoise(type.ordinal() * 1009L + n * 2654435761L);
                    // Example: row 3 of 6 (yFrac 0.6) with noise 0.5 gives 0.33 + 0.225 = 0.555.
                    // The min only catches float rounding past 1.
                    thresholds[n] = Math.min(1f, yFrac * CLIMB_BIAS + rand * (1f - CLIMB_BIAS));
                    n++;
                }
            }
        }

        ModelPart baked = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        ModelPart[] parts = new ModelPart[count];
        // Names p0 onward follow build order, so parts[i] pairs with thresholds[i].
        for (int i = 0; i < count; i++) parts[i] = baked.m_171324_("p" + i);
        return new Fill(baked, parts, thresholds);
    }

    private static float easeOutCubic(float t) {
        float k = 1f - t;
        return 1f - k * k * k;
    }

    /** Deterministic [0,1] hash from a seed (splitmix-style mixing) for stable, uneven activation order. */
    private static float hashNoise(long seed) {
        long z = seed * -7046029254386353131L;
        z ^= (z >>> 29);
        z *= -4658895280553007687L;
        z ^= (z >>> 32);
        // Keeps 16 bits (0 to 65535) and divides by 65535, so both 0 and 1 are reachable.
        return (float) ((z >>> 40) & 0xFFFFL) / 65535f;
    }
}

/*
 * Builds a skeleton of cuboid segments for each limb type on first request, caches it by LimbType,
 * and draws it partially according to a climb value. seg adds each segment and records its centre
 * height normalized into the limb's range. build bakes the mesh and fetches the parts by name in
 * that same order, so parts[i] pairs with yFrac[i]. renderClimb compares climb with each yFrac to
 * hide or scale every segment before drawing the root. Because cached parts are shared, each call
 * overwrites the visibility and scale left by the last.
 */
package com.talvotra.jujutsuaurolith.limb;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Straight from-nothing bone structure that grows out of a stump over time. The skeleton
 * is built once as plain cuboid segments, each tagged with its normalized position along
 * the climb axis, so a simple threshold can reveal them in sequence.
 */
public final class RegrowthBoneModel {

    /** A baked skeleton: the root part plus the segment parts and their normalized climb positions. */
    public record Skeleton(ModelPart root, ModelPart[] parts, float[] yFrac) {}

    private static final Map<LimbType, Skeleton> CACHE = new EnumMap<>(LimbType.class);

    private RegrowthBoneModel() {}

    /**
     * The first call for a type builds and bakes its skeleton; later calls return the same
     * instance, so every caller shares one set of mutable parts.
     */
    public static Skeleton get(LimbType type) {
        Skeleton s = CACHE.get(type);
        if (s != null) return s;
        s = build(type);
        if (s != null) CACHE.put(type, s);
        return s;
    }

    /**
     * Render the bone structure, ramping each segment up from a thin nub to full size as the
     * climb head sweeps past it. Segments the head has not reached are hidden.
     */
    public static void renderClimb(Skeleton sk, PoseStack poseStack, VertexConsumer vc, int light, float climb) {
        // A segment starts growing once climb passes its yFrac and reaches full scale 0.18 later;
        // with yFrac 0.5 and climb 0.59, a is 0.5 and the scale is easeOutCubic(0.5) = 0.875.
        float ramp = 0.18f; // length of the grow window, in climb units
        for (int i = 0; i < sk.parts().length; i++) {
            ModelPart p = sk.parts()[i];
            float a = (climb - sk.yFrac()[i]) / ramp;
            if (a <= 0f) {
                p.f_104207_ = false;
                continue;
            }
            // The 0.1 floor keeps a just-reached segment from being drawn vanishingly small: at a
            // = 0.02 the curve gives about 0.059, which is raised to 0.1.
            float s = a >= 1f ? 1f : Math.max(0.1f, easeOutCubic(a));
            p.f_104207_ = true;
            // Scale applies about the part's pose point, and seg centres each cube on that point,
            // so a segment swells outward from its own middle rather than from one end.
            p.f_233553_ = s;
            p.f_233554_ = s;
            p.f_233555_ = s;
        }
        sk.root().m_104306_(poseStack, vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
    }

    private static float easeOutCubic(float t) {
        float k = 1f - t;
        return 1f - k * k * k;
    }

    // -- skeleton definitions ------------------------------------------------------------

    private static Skeleton build(LimbType type) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        List<String> names = new ArrayList<>();
        List<Float> yfracs = new ArrayList<>();
        // sx places the arm bones at x = -1 for the right arm and +1 for the left, and cross flips
        // which side the forearm and lower-leg bones sit on, mirroring one shared layout.
        switch (type) {
            case RIGHT_ARM -> buildArm(root, names, yfracs, -1f, 1f);
            case LEFT_ARM -> buildArm(root, names, yfracs, 1f, -1f);
            case RIGHT_LEG -> buildLeg(root, names, yfracs, 1f);
            case LEFT_LEG -> buildLeg(root, names, yfracs, -1f);
            case HEAD -> buildSkull(root, names, yfracs);
            case BODY -> buildTorso(root, names, yfracs);
            default -> { return null; }
        }
        ModelPart baked = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        ModelPart[] parts = new ModelPart[names.size()];
        float[] frac = new float[names.size()];
        // seg appends to names and yfracs together, so index i is the same segment in both; lookup
        // by name needs every name in a skeleton to be distinct, which the loop index suffixes
        // provide.
        for (int i = 0; i < names.size(); i++) {
            parts[i] = baked.m_171324_(names.get(i));
            frac[i] = yfracs.get(i);
        }
        return new Skeleton(baked, parts, frac);
    }

    /** Helper: add one bone segment (a cuboid) and record its normalized climb position. */
    private static void seg(PartDefinition root, List<String> names, List<Float> yfracs,
                            String name, float px, float py, float pz,
                            float hx, float hy, float hz, float yMin, float yMax) {
        root.m_171599_(name,
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171488_(-hx, -hy, -hz, hx * 2f, hy * 2f, hz * 2f, CubeDeformation.f_171458_),
                PartPose.m_171419_(px, py, pz));
        names.add(name);
        // Only the centre counts, so a long bone starts growing when the climb reaches its middle:
        // the sternum spans y 1 to 7 but gets yFrac 4 / 12 = 0.333. Every builder passes yMax
        // different from yMin.
        yfracs.add((py - yMin) / (yMax - yMin));
    }

    private static void buildArm(PartDefinition root, List<String> names, List<Float> yfracs,
                                 float sx, float cross) {
        float yMin = -2f, yMax = 10f;
        seg(root, names, yfracs, "humeral_head", sx, -0.8f, 0f, 1.4f, 1.4f, 1.4f, yMin, yMax);
        seg(root, names, yfracs, "humerus", sx, 2.6f, 0f, 0.7f, 2.2f, 0.7f, yMin, yMax);
        seg(root, names, yfracs, "elbow", sx, 5.3f, 0f, 1.0f, 0.9f, 1.0f, yMin, yMax);
        // For the right arm, sx -1 and cross 1 put the radius at x -1.55 and the ulna at x -2.45;
        // the left arm mirrors these to 1.55 and 2.45.
        seg(root, names, yfracs, "radius", sx - 0.55f * cross, 7.9f, -0.25f, 0.45f, 1.9f, 0.45f, yMin, yMax);
        seg(root, names, yfracs, "ulna", sx - 1.45f * cross, 7.8f, 0.25f, 0.45f, 2.0f, 0.45f, yMin, yMax);
    }

    private static void buildLeg(PartDefinition root, List<String> names, List<Float> yfracs,
                                 float cross) {
        float yMin = 0f, yMax = 12f;
        seg(root, names, yfracs, "femoral_head", 0f, 1.3f, 0f, 1.5f, 1.3f, 1.5f, yMin, yMax);
        seg(root, names, yfracs, "femur", 0f, 4.7f, 0f, 0.9f, 2.1f, 0.9f, yMin, yMax);
        seg(root, names, yfracs, "knee", 0f, 7.6f, 0f, 1.2f, 1.0f, 1.2f, yMin, yMax);
        seg(root, names, yfracs, "tibia", -0.25f * cross, 10.2f, 0f, 0.75f, 1.8f, 0.75f, yMin, yMax);
        seg(root, names, yfracs, "fibula", 0.9f * cross, 10.25f, 0f, 0.4f, 1.65f, 0.4f, yMin, yMax);
    }

    private static void buildSkull(PartDefinition root, List<String> names, List<Float> yfracs) {
        // With range -8 to 0 the cranium gets (-5.1 + 8) / 8 = 0.3625, the lowest yFrac in the
        // skull, and the jaw and teeth near 0 come last.
        float yMin = -8f, yMax = 0f;
        seg(root, names, yfracs, "cranium", 0f, -5.1f, 0f, 3.5f, 2.5f, 3.5f, yMin, yMax);
        seg(root, names, yfracs, "occiput", 0f, -3.9f, 3.3f, 3.0f, 1.5f, 0.7f, yMin, yMax);
        seg(root, names, yfracs, "brow", 0f, -3.7f, -3.6f, 3.4f, 0.5f, 0.4f, yMin, yMax);
        seg(root, names, yfracs, "cheek_l", -2.7f, -2.2f, -3.1f, 0.7f, 1.0f, 0.8f, yMin, yMax);
        seg(root, names, yfracs, "cheek_r", 2.7f, -2.2f, -3.1f, 0.7f, 1.0f, 0.8f, yMin, yMax);
        seg(root, names, yfracs, "nasal", 0f, -2.3f, -3.6f, 0.6f, 1.1f, 0.4f, yMin, yMax);
        seg(root, names, yfracs, "maxilla", 0f, -1.3f, -3.3f, 2.6f, 0.6f, 0.6f, yMin, yMax);
        seg(root, names, yfracs, "mandible", 0f, -0.5f, -1.9f, 2.5f, 0.5f, 1.7f, yMin, yMax);
        for (int i = 0; i < 6; i++) {
            // Tooth centres step by 0.82 from -2.15 to 1.95; the upper row gets yFrac 0.88125 and
            // the lower 0.94375, just after the mandible at 0.9375.
            float xt = -2.4f + i * 0.82f + 0.25f;
            seg(root, names, yfracs, "tooth_u_" + i, xt, -0.95f, -3.35f, 0.25f, 0.3f, 0.25f, yMin, yMax);
            seg(root, names, yfracs, "tooth_l_" + i, xt, -0.45f, -3.15f, 0.25f, 0.3f, 0.25f, yMin, yMax);
        }
    }

    private static void buildTorso(PartDefinition root, List<String> names, List<Float> yfracs) {
        float yMin = 0f, yMax = 12f;
        seg(root, names, yfracs, "clavicle", 0f, 1.0f, 0f, 3.5f, 0.5f, 0.8f, yMin, yMax);
        seg(root, names, yfracs, "sternum", 0f, 4.0f, -1.6f, 0.8f, 3.0f, 0.4f, yMin, yMax);
        for (int i = 0; i < 6; i++) {
            // Vertebrae at y 1, 3 up to 11 get yFrac 1/12 to 11/12, and left and right ribs share
            // a height, so each rib pair appears together between 0.25 and 0.75.
            float vy = 1.0f + i * 2.0f;
            seg(root, names, yfracs, "vertebra_" + i, 0f, vy, 1.2f, 0.8f, 0.9f, 0.6f, yMin, yMax);
        }
        for (int i = 0; i < 4; i++) {
            float ry = 3.0f + i * 2.0f;
            seg(root, names, yfracs, "rib_l_" + i, -2.2f, ry, -0.2f, 1.6f, 0.45f, 1.6f, yMin, yMax);
            seg(root, names, yfracs, "rib_r_" + i, 2.2f, ry, -0.2f, 1.6f, 0.45f, 1.6f, yMin, yMax);
        }
        seg(root, names, yfracs, "pelvis", 0f, 11.0f, 0f, 2.5f, 1.0f, 1.2f, yMin, yMax);
    }
}

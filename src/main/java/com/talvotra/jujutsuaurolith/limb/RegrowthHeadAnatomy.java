package com.talvotra.jujutsuaurolith.limb;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Internal anatomy parts for a regrowing head: brain lobes (with a cerebellum at the back)
 * and a short vertebra column at the neck stump. Both are built lazily and cached.
 */
public final class RegrowthHeadAnatomy {

    /**
     * Built lazily and returned to every caller, so one ModelPart instance is shared and anything
     * set on it stays until changed.
     */
    private static ModelPart spine;
    private static ModelPart brain;

    private RegrowthHeadAnatomy() {}

    /** A stack of four small vertebra blocks starting at the stump. */
    public static ModelPart spine() {
        if (spine == null) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            CubeDeformation none = CubeDeformation.f_171458_;
            for (int i = 0; i < 4; i++) {
                // Blocks are centred at y -0.6, -1.6, -2.6 and -3.6. Each is 0.9 high, leaving 0.1
                // between neighbours, and spans z 0.3 to 1.7, behind the pose origin.
                float cy = -0.6f - i * 1.0f;
                root.m_171599_("c" + i, CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171488_(-0.8f, -0.45f, 0.3f, 1.6f, 0.9f, 1.4f, none),
                        PartPose.m_171419_(0f, cy, 0f));
            }
            spine = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        }
        return spine;
    }

    /** Two cerebrum hemispheres, a frontal lobe, and a cerebellum. */
    public static ModelPart brain() {
        if (brain == null) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            CubeDeformation none = CubeDeformation.f_171458_;
            // The hemispheres meet at x 0 without overlap and span y -7.1 to -3.5.
            root.m_171599_("hemi_l", CubeListBuilder.m_171558_().m_171514_(0, 0)
                    .m_171488_(-3.0f, -7.1f, -2.2f, 3.0f, 3.6f, 4.4f, none),
                    PartPose.f_171404_);
            root.m_171599_("hemi_r", CubeListBuilder.m_171558_().m_171514_(0, 0)
                    .m_171488_(0.0f, -7.1f, -2.2f, 3.0f, 3.6f, 4.4f, none),
                    PartPose.f_171404_);
            // Spans z -2.6 to -1.8, standing 0.4 out in front of the hemispheres.
            root.m_171599_("frontal", CubeListBuilder.m_171558_().m_171514_(0, 0)
                    .m_171488_(-1.8f, -7.0f, -2.6f, 3.6f, 2.8f, 0.8f, none),
                    PartPose.f_171404_);
            // Spans y -4.6 to -2.6 and z 0.4 to 2.4, so it hangs below the hemispheres and reaches
            // 0.2 past their back face.
            root.m_171599_("cerebellum", CubeListBuilder.m_171558_().m_171514_(0, 0)
                    .m_171488_(-1.6f, -4.6f, 0.4f, 3.2f, 2.0f, 2.0f, none),
                    PartPose.f_171404_);
            brain = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        }
        return brain;
    }
}

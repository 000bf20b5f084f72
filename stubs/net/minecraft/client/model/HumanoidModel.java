// Host stand-in (not shipped with the mod): Minecraft's humanoid model, keeping its seven body parts and both arm poses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> {
    /** head. */
    public final ModelPart f_102808_;
    /** hat. */
    public final ModelPart f_102809_;
    /** body. */
    public final ModelPart f_102810_;
    /** rightArm. */
    public final ModelPart f_102811_;
    /** leftArm. */
    public final ModelPart f_102812_;
    /** rightLeg. */
    public final ModelPart f_102813_;
    /** leftLeg. */
    public final ModelPart f_102814_;
    /** leftArmPose. */
    public ArmPose f_102815_;
    /** rightArmPose. */
    public ArmPose f_102816_;

    /** The parts are the root's children of the same names. */
    public HumanoidModel(ModelPart root) {
        this.f_102808_ = child(root, "head");
        this.f_102809_ = child(root, "hat");
        this.f_102810_ = child(root, "body");
        this.f_102811_ = child(root, "right_arm");
        this.f_102812_ = child(root, "left_arm");
        this.f_102813_ = child(root, "right_leg");
        this.f_102814_ = child(root, "left_leg");
    }

    /** For host subclasses the stand-in builds without a root: every part is null. */
    protected HumanoidModel() {
        this(null);
    }

    static ModelPart child(ModelPart root, String name) {
        return root == null ? null : root.m_171324_(name);
    }

    /** setAllVisible. */
    public void m_8009_(boolean visible) {
        for (ModelPart part : parts()) {
            if (part != null) {
                part.f_104207_ = visible;
            }
        }
    }

    /** copyPropertiesTo: the target takes this model's arm poses and the pose of each body part. */
    public void m_102872_(HumanoidModel<T> target) {
        target.f_102815_ = this.f_102815_;
        target.f_102816_ = this.f_102816_;
        ModelPart[] from = parts();
        ModelPart[] to = target.parts();
        for (int i = 0; i < from.length; i++) {
            if (from[i] != null && to[i] != null) {
                to[i].m_104315_(from[i]);
            }
        }
    }

    private ModelPart[] parts() {
        return new ModelPart[] {f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_};
    }

    /** How an arm is held. */
    public enum ArmPose {
        BLOCK
    }
}

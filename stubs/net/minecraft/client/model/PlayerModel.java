// Host stand-in (not shipped with the mod): Minecraft's player model, a humanoid model with five overlay (clothing) parts.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve. */
    public final ModelPart f_103374_;
    /** rightSleeve. */
    public final ModelPart f_103375_;
    /** leftPants. */
    public final ModelPart f_103376_;
    /** rightPants. */
    public final ModelPart f_103377_;
    /** jacket. */
    public final ModelPart f_103378_;

    /** The parts are the root's children of the same names; slim only narrows the arms in the host. */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.f_103374_ = child(root, "left_sleeve");
        this.f_103375_ = child(root, "right_sleeve");
        this.f_103376_ = child(root, "left_pants");
        this.f_103377_ = child(root, "right_pants");
        this.f_103378_ = child(root, "jacket");
    }
}

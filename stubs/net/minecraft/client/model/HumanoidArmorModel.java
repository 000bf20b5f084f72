// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.model;

public class HumanoidArmorModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(net.minecraft.client.model.geom.ModelPart root) {
        super(root);
    }
}

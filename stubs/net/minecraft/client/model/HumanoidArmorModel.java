// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.model;

public class HumanoidArmorModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(net.minecraft.client.model.geom.ModelPart root) {
        super(root);
    }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.entity.model;

import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class EntityDoorsModel extends GeoModel<EntityDoorsEntity> {
    public EntityDoorsModel() {}

    @Override
    public ResourceLocation getModelResource(EntityDoorsEntity entity) { return null; }

    @Override
    public ResourceLocation getTextureResource(EntityDoorsEntity entity) { return null; }

    @Override
    public ResourceLocation getAnimationResource(EntityDoorsEntity entity) { return null; }

    @Override
    public void setCustomAnimations(EntityDoorsEntity animatable, long instanceId, AnimationState<EntityDoorsEntity> animationState) {}
}

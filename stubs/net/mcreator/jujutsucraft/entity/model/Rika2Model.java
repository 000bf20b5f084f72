// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.entity.model;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

public class Rika2Model extends GeoModel<Rika2Entity> {
    public Rika2Model() {}

    @Override
    public ResourceLocation getModelResource(Rika2Entity entity) { return null; }

    @Override
    public ResourceLocation getTextureResource(Rika2Entity entity) { return null; }

    @Override
    public ResourceLocation getAnimationResource(Rika2Entity entity) { return null; }
}

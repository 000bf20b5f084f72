// Host stand-in (not shipped with the mod): Minecraft's factory that builds an entity renderer from the renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is built from; the stand-in hands on only the model set. */
    class Context {
        private final net.minecraft.client.model.geom.EntityModelSet modelSet = new net.minecraft.client.model.geom.EntityModelSet();

        public Context() {
        }

        /** getModelSet */
        public net.minecraft.client.model.geom.EntityModelSet m_174027_() {
            return modelSet;
        }

        /** bakeLayer */
        public net.minecraft.client.model.geom.ModelPart m_174023_(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }
    }
}

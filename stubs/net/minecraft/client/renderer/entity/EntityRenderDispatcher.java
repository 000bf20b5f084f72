// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer.entity;

/** Finds the renderer of an entity; the stand-in holds none, so every entity gets a renderer that draws nothing. */
public class EntityRenderDispatcher {
    private final org.joml.Quaternionf cameraOrientation = new org.joml.Quaternionf();
    public EntityRenderDispatcher() {}
    /** cameraOrientation */
    public org.joml.Quaternionf m_253208_() { return cameraOrientation; }
    /** getRenderer */
    public <T extends net.minecraft.world.entity.Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return new EntityRenderer<T>() {};
    }
}

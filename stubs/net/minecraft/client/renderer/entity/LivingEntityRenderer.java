// Host stand-in (not shipped with the mod): Minecraft's living-entity renderer, keeping its model and its render layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    private final List<RenderLayer<? super T, ?>> layers = new ArrayList<>();

    /** shadowRadius only sizes the shadow in the host. */
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
    }

    /** For host subclasses the stand-in builds without arguments: the model is null. */
    protected LivingEntityRenderer() {
    }

    /** getModel. */
    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /**
     * addLayer. The layer's entity type may be any supertype of T, and its model type is not checked, so a layer
     * written for every LivingEntity can be added to a renderer whose types are only known as wildcards.
     */
    public final boolean m_115326_(RenderLayer<? super T, ?> layer) {
        return layers.add(layer);
    }
}

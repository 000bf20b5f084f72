// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.model.geom;

public final class ModelLayerLocation {
    private final net.minecraft.resources.ResourceLocation model;
    private final String layer;
    public ModelLayerLocation(net.minecraft.resources.ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }
    /** getModel */
    public net.minecraft.resources.ResourceLocation m_171123_() { return model; }
    /** getLayer */
    public String m_171124_() { return layer; }
    @Override
    public String toString() { return model + "#" + layer; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.model.geom.builders;

/** The cubes of one part; the stand-in keeps no geometry. */
public class CubeListBuilder {
    private CubeListBuilder() {}
    /** create */
    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }
    /** texOffs */
    public CubeListBuilder m_171514_(int xTexOffs, int yTexOffs) { return this; }
    /** addBox */
    public CubeListBuilder m_171488_(float originX, float originY, float originZ, float dimensionX, float dimensionY,
            float dimensionZ, CubeDeformation deformation) { return this; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.phys.shapes;

/** A shape reduced to its bounding box (null: empty). */
public class VoxelShape {
    private final net.minecraft.world.phys.AABB bounds;
    public VoxelShape(net.minecraft.world.phys.AABB bounds) { this.bounds = bounds; }
    public boolean m_83281_() { return bounds == null; }
    public net.minecraft.world.phys.AABB m_83215_() { if (bounds == null) throw new UnsupportedOperationException("No bounds for empty shape."); return bounds; }
}

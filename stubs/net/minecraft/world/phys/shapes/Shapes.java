// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.phys.shapes;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape BLOCK = new VoxelShape(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    public static VoxelShape m_83040_() { return EMPTY; }
    public static VoxelShape m_83144_() { return BLOCK; }
    public static VoxelShape m_83048_(double a0, double a1, double a2, double a3, double a4, double a5) { return new VoxelShape(new net.minecraft.world.phys.AABB(a0, a1, a2, a3, a4, a5)); }
    /** collide: the stand-in's shapes never block, so the whole movement is allowed. */
    public static double m_193135_(net.minecraft.core.Direction.Axis a0, net.minecraft.world.phys.AABB a1, Iterable<VoxelShape> a2, double a3) { return a3; }
}

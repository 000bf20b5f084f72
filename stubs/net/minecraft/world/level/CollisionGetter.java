// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

/** The stand-in keeps no collision shapes: every space is free. */
public interface CollisionGetter extends BlockGetter {
    default net.minecraft.world.level.border.WorldBorder m_6857_() { return new net.minecraft.world.level.border.WorldBorder(); }
    default boolean m_45756_(net.minecraft.world.entity.Entity a0, net.minecraft.world.phys.AABB a1) { return true; }
    default boolean m_45786_(net.minecraft.world.entity.Entity a0) { return true; }
    default java.util.List<net.minecraft.world.phys.shapes.VoxelShape> m_183134_(net.minecraft.world.entity.Entity a0, net.minecraft.world.phys.AABB a1) { return java.util.List.of(); }
}

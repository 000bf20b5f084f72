// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final net.minecraft.world.entity.Entity entity;
    public ClipContext(Vec3 a0, Vec3 a1, Block a2, Fluid a3, net.minecraft.world.entity.Entity a4) { from = a0; to = a1; block = a2; fluid = a3; entity = a4; }
    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}

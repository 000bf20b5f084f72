// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
    private final net.minecraft.world.entity.Entity entity;
    public EntityHitResult(net.minecraft.world.entity.Entity a0) { this(a0, a0.m_20182_()); }
    public EntityHitResult(net.minecraft.world.entity.Entity a0, Vec3 a1) { super(a1); entity = a0; }
    public net.minecraft.world.entity.Entity m_82443_() { return entity; }
    @Override public Type m_6662_() { return Type.ENTITY; }
}

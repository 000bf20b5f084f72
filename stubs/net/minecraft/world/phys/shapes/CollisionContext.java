// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext m_82749_() { return EntityCollisionContext.EMPTY; }
    static CollisionContext m_82750_(net.minecraft.world.entity.Entity a0) { return new EntityCollisionContext(a0); }
}

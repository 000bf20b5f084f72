// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    private final net.minecraft.world.entity.Entity entity;
    public EntityCollisionContext(net.minecraft.world.entity.Entity entity) { this.entity = entity; }
    public net.minecraft.world.entity.Entity m_193113_() { return entity; }
}

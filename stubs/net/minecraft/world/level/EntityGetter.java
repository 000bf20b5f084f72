// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> m_6249_(Entity a0, AABB a1, Predicate<? super Entity> a2);
    <T extends Entity> List<T> m_6443_(Class<T> a0, AABB a1, Predicate<? super T> a2);
    List<? extends net.minecraft.world.entity.player.Player> m_6907_();
    default <T extends Entity> List<T> m_45976_(Class<T> a0, AABB a1) { return m_6443_(a0, a1, e -> !e.m_5833_()); }
    default List<Entity> m_45933_(Entity a0, AABB a1) { return m_6249_(a0, a1, e -> !e.m_5833_()); }
}

// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}

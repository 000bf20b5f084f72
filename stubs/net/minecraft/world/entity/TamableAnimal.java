// Host stand-in (not shipped with the mod): Minecraft entity base class, kept to the members used.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** Keeps its owner's UUID. */
public abstract class TamableAnimal extends Animal {
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** getOwnerUUID */
    public UUID m_21805_() { return ownerUUID; }

    /** setOwnerUUID */
    public void m_21816_(UUID uuid) { ownerUUID = uuid; }
}

// Host stand-in (not shipped with the mod): Minecraft entity base class, kept to the members used.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Keeps its base damage, knockback and critical flag. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0D;
    private int knockback;
    private boolean critArrow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** setBaseDamage */
    public void m_36781_(double damage) { baseDamage = damage; }

    /** getBaseDamage */
    public double m_36789_() { return baseDamage; }

    /** setKnockback */
    public void m_36735_(int knockback) { this.knockback = knockback; }

    /** setCritArrow */
    public void m_36762_(boolean crit) { critArrow = crit; }

    /** isCritArrow */
    public boolean m_36792_() { return critArrow; }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Keeps its owner; shoot sets its motion. */
public class Projectile extends Entity {
    private Entity owner;

    public Projectile() { this(null, null); }
    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public Entity m_19749_() { return owner; }
    public void m_5602_(Entity a0) { owner = a0; }
    public void m_6686_(double a0, double a1, double a2, float a3, float a4) {
        Vec3 motion = new Vec3(a0, a1, a2).m_82541_().m_82490_(a3);
        m_20256_(motion);
        double horizontal = motion.m_165924_();
        m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * (180F / Math.PI)));
        m_146926_((float) (Math.atan2(motion.f_82480_, horizontal) * (180F / Math.PI)));
    }
}

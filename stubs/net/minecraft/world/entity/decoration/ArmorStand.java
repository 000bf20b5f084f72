// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    private boolean marker;
    public ArmorStand(net.minecraft.world.entity.EntityType<? extends ArmorStand> a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    public ArmorStand(net.minecraft.world.level.Level a0, double a1, double a2, double a3) {
        this(net.minecraft.world.entity.EntityType.f_20529_, a0);
        m_6034_(a1, a2, a3);
    }
    public void m_31681_(boolean a0) { marker = a0; }
    public boolean m_31677_() { return marker; }
}

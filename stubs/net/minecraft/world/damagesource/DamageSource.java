// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;
    public DamageSource(Holder<DamageType> a0, Entity a1, Entity a2, Vec3 a3) { type = a0; directEntity = a1; causingEntity = a2; damageSourcePosition = a3; }
    public DamageSource(Holder<DamageType> a0, Entity a1, Entity a2) { this(a0, a1, a2, null); }
    public DamageSource(Holder<DamageType> a0, Vec3 a1) { this(a0, null, null, a1); }
    public DamageSource(Holder<DamageType> a0, Entity a1) { this(a0, a1, a1); }
    public DamageSource(Holder<DamageType> a0) { this(a0, null, null, null); }
    public Entity m_7640_() { return directEntity; }
    public Entity m_7639_() { return causingEntity; }
    public Holder<DamageType> m_269150_() { return type; }
    /**
     * Returns the location of the type's registry key, or generic when there is none, whereas the
     * game returns the damage type's own message id.
     */
    public String m_19385_() {
        return type == null ? "generic" : type.m_203543_().map(k -> k.m_135782_().toString()).orElse("generic");
    }
    public Vec3 m_7270_() { return damageSourcePosition != null ? damageSourcePosition : causingEntity != null ? causingEntity.m_20182_() : null; }
    public boolean m_276093_(ResourceKey<DamageType> a0) { return type != null && type.m_203543_().map(k -> k == a0).orElse(false); }
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final net.minecraft.core.RegistryAccess registries;
    public DamageSources(net.minecraft.core.RegistryAccess registries) { this.registries = registries == null ? new net.minecraft.core.RegistryAccess() : registries; }
    private DamageSource source(net.minecraft.resources.ResourceKey<DamageType> key) {
        net.minecraft.core.Registry<DamageType> reg = registries.m_175515_(net.minecraft.core.registries.Registries.f_268580_);
        return new DamageSource(reg.m_246971_(key));
    }
    public DamageSource m_269264_() { return source(DamageTypes.f_268724_); }
    public DamageSource m_269425_() { return source(DamageTypes.f_268515_); }
}

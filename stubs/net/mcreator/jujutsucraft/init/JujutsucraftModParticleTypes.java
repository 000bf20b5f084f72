// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.init;

public class JujutsucraftModParticleTypes {
    public static net.minecraftforge.registries.RegistryObject<net.minecraft.core.particles.SimpleParticleType> PARTICLE_CURSE_POWER_GREEN;
    public static net.minecraftforge.registries.RegistryObject<net.minecraft.core.particles.SimpleParticleType> PARTICLE_CURSE_POWER_BLUE;
    public static net.minecraftforge.registries.RegistryObject<net.minecraft.core.particles.SimpleParticleType> PARTICLE_BROKEN_GLASS;
    public static net.minecraftforge.registries.RegistryObject<net.minecraft.core.particles.SimpleParticleType> PARTICLE_FLAME_PURPLE;
    public static net.minecraftforge.registries.RegistryObject<net.minecraft.core.particles.SimpleParticleType> PARTICLE_CURSE_POWER_WHITE;
    public static net.minecraftforge.registries.RegistryObject<net.minecraft.core.particles.SimpleParticleType> PARTICLE_GRAVITY;
    public JujutsucraftModParticleTypes() {}
}

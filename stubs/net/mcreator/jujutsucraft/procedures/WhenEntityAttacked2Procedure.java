// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class WhenEntityAttacked2Procedure {
    public WhenEntityAttacked2Procedure() {}

    public static void execute(net.minecraftforge.eventbus.api.Event event, net.minecraft.world.level.LevelAccessor world, net.minecraft.world.damagesource.DamageSource damagesource, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity sourceentity, net.minecraft.world.entity.Entity immediatesourceentity, double amount) {}
}

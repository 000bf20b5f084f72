// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class DomainExpansionBattleProcedure {
    public DomainExpansionBattleProcedure() {}

    public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {}
    public static void placeBlockSafe(net.minecraft.world.level.LevelAccessor world, net.minecraft.core.BlockPos pos, String block) {}
}

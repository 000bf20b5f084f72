// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class GetEntityFromUUIDProcedure {
    public GetEntityFromUUIDProcedure() {}

    public static net.minecraft.world.entity.Entity execute(net.minecraft.world.level.LevelAccessor world, String uuid) { return null;}
}

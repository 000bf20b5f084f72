// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class GetWeaponSizeProcedure {
    public GetWeaponSizeProcedure() {}

    public static double execute(net.minecraft.world.entity.Entity entity) { return 0.0D;}
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueDecideProcedure {
    public TechniqueDecideProcedure() {}

    public static void execute(net.minecraft.world.entity.Entity entity, boolean flag1, boolean flag2, double num1, double num2, double num3, String name) {}
}

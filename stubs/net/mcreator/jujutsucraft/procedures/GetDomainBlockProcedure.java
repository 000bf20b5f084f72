// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class GetDomainBlockProcedure {
    public GetDomainBlockProcedure() {}

    public static void execute(net.minecraft.world.entity.Entity entity) {}
}

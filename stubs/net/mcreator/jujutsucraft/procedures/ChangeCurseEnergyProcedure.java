// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;

public class ChangeCurseEnergyProcedure {
    public ChangeCurseEnergyProcedure() {}

    /** Adds amount to the player's pending curse-energy change, which the project reads back with PlayerCursePower. */
    public static void execute(net.minecraft.world.entity.Entity entity, double amount) {
        if (entity == null) return;
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.PlayerCursePowerChange += amount);
    }
}

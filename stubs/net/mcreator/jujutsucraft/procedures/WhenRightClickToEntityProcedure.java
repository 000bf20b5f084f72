// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class WhenRightClickToEntityProcedure {
    public WhenRightClickToEntityProcedure() {}
}

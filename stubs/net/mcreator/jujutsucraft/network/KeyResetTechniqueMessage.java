// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.network;

public class KeyResetTechniqueMessage {
    public KeyResetTechniqueMessage() {}

    /** Runs the key's action for the player on the server (the stand-in does nothing). */
    public static void pressAction(net.minecraft.world.entity.player.Player entity, int type, int pressedms) {}
}

// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.init;

public class JujutsucraftModKeyMappings {
    public static net.minecraft.client.KeyMapping KEY_RESET_TECHNIQUE;
    public static net.minecraft.client.KeyMapping KEY_USE_MAIN_SKILL;
    public JujutsucraftModKeyMappings() {}
}

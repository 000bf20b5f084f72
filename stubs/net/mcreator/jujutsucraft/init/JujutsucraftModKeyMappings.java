// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.init;

public class JujutsucraftModKeyMappings {
    public static net.minecraft.client.KeyMapping KEY_RESET_TECHNIQUE;
    public static net.minecraft.client.KeyMapping KEY_USE_MAIN_SKILL;
    public JujutsucraftModKeyMappings() {}
}

// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.init;

public class JujutsucraftModKeyMappings {
    public static com.talvotra.jujutsuaurolith.mixin.client.KeyResetTechniqueHudOffBlockMixin KEY_RESET_TECHNIQUE;
    public static net.minecraft.client.KeyMapping KEY_USE_MAIN_SKILL;
    public JujutsucraftModKeyMappings() {}
}

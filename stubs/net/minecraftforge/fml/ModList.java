// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.fml;

import java.util.Set;

/** The mods present: the host, Forge, the host mod and this add-on (no optional integrations). */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = Set.of("minecraft", "forge", "jujutsucraft", "jujutsucraft_aurelionite");

    public ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}

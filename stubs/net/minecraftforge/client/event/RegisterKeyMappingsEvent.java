// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Collects the key mappings mods register. */
public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<KeyMapping> mappings = new ArrayList<>();
    public RegisterKeyMappingsEvent() {}
    public void register(KeyMapping key) { mappings.add(key); }
    /** Stand-in only: the mappings registered so far (read-only view). */
    public List<KeyMapping> getMappings() { return Collections.unmodifiableList(mappings); }
}

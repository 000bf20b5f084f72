// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;

/** Collects HUD overlays, in order; the host names each id in the registering mod's namespace, the stand-in in the default one. */
public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();
    public RegisterGuiOverlaysEvent() {}
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        overlays.add(new NamedGuiOverlay(new ResourceLocation(id), overlay));
    }
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        overlays.add(new NamedGuiOverlay(new ResourceLocation(id), overlay));
    }
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(new NamedGuiOverlay(new ResourceLocation(id), overlay));
    }
    /** Stand-in only: the overlays registered so far, in order (read-only view). */
    public List<NamedGuiOverlay> getOverlays() { return Collections.unmodifiableList(overlays); }
}

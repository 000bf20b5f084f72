// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD layers, each under its own id. */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar"),
    EXPERIENCE_BAR("experience_bar"),
    DEBUG_TEXT("debug_text");
    private final ResourceLocation id;
    private final NamedGuiOverlay type;
    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
        this.type = new NamedGuiOverlay(this.id, (gui, guiGraphics, partialTick, screenWidth, screenHeight) -> {});
    }
    public ResourceLocation id() { return id; }
    public NamedGuiOverlay type() { return type; }
}

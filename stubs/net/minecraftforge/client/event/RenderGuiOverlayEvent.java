// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted around the drawing of one HUD overlay. */
public abstract class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    private final com.mojang.blaze3d.platform.Window window;
    private final GuiGraphics guiGraphics;
    private final float partialTick;
    private final NamedGuiOverlay overlay;
    protected RenderGuiOverlayEvent(com.mojang.blaze3d.platform.Window window, GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
        this.window = window;
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
        this.overlay = overlay;
    }
    public com.mojang.blaze3d.platform.Window getWindow() { return window; }
    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public float getPartialTick() { return partialTick; }
    public NamedGuiOverlay getOverlay() { return overlay; }
    /** Canceling skips the overlay. */
    @Cancelable
    public static class Pre extends RenderGuiOverlayEvent {
        public Pre(com.mojang.blaze3d.platform.Window window, GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
            super(window, guiGraphics, partialTick, overlay);
        }
    }
    public static class Post extends RenderGuiOverlayEvent {
        public Post(com.mojang.blaze3d.platform.Window window, GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
            super(window, guiGraphics, partialTick, overlay);
        }
    }
}

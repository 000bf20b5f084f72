// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted around the drawing of the whole HUD. */
public abstract class RenderGuiEvent extends net.minecraftforge.eventbus.api.Event {
    private final com.mojang.blaze3d.platform.Window window;
    private final GuiGraphics guiGraphics;
    private final float partialTick;
    protected RenderGuiEvent(com.mojang.blaze3d.platform.Window window, GuiGraphics guiGraphics, float partialTick) {
        this.window = window;
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }
    public com.mojang.blaze3d.platform.Window getWindow() { return window; }
    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public float getPartialTick() { return partialTick; }
    @Cancelable
    public static class Pre extends RenderGuiEvent {
        public Pre(com.mojang.blaze3d.platform.Window window, GuiGraphics guiGraphics, float partialTick) {
            super(window, guiGraphics, partialTick);
        }
    }
    public static class Post extends RenderGuiEvent {
        public Post(com.mojang.blaze3d.platform.Window window, GuiGraphics guiGraphics, float partialTick) {
            super(window, guiGraphics, partialTick);
        }
    }
}

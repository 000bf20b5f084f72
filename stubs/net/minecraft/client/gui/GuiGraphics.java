// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Draws the GUI: keeps its pose stack; drawing does nothing, and the string calls return the x after the text. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    public GuiGraphics() {}
    /** pose */
    public PoseStack m_280168_() { return pose; }
    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {}
    /** fillGradient */
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {}
    /** enableScissor */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {}
    /** disableScissor */
    public void m_280618_() {}
    /** blit */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    /** blit */
    public void m_280163_(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {}
    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {}
    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {}
    /** drawCenteredString */
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {}
    /** drawString */
    public int m_280488_(Font font, String text, int x, int y, int color) { return x; }
    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) { return x; }
    /** drawString */
    public int m_280430_(Font font, Component text, int x, int y, int color) { return x; }
    /** drawString */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x; }
    /** drawString */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) { return x; }
    /** drawString */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return x; }
    /** renderTooltip */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {}
    /** renderTooltip */
    public void m_280677_(Font font, List<Component> lines, Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> image, int mouseX, int mouseY) {}
    /** renderTooltip */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}
}

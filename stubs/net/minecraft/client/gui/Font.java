// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring and drawing; no glyphs are loaded, so a string is 6 px a character and nothing is drawn.
 * Components measure 0: the stand-in shows a translatable one by its key, which is no measure of the game's text.
 */
public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;
    public Font() {}
    /** width */
    public int m_92895_(String text) { return text.length() * 6; }
    /** width */
    public int m_92852_(Component text) { return 0; }
    /** width */
    public int m_92724_(FormattedCharSequence text) { return 0; }
    /** split: the whole text fits one line. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { return List.of(new FormattedCharSequence()); }
    /** plainSubstrByWidth: the characters that fit. */
    public String m_92834_(String text, int maxWidth) { return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / 6))); }
    /** drawInBatch: returns the x after the text. */
    public int m_271703_(String text, float x, float y, int color, boolean dropShadow, org.joml.Matrix4f matrix,
            net.minecraft.client.renderer.MultiBufferSource buffer, DisplayMode displayMode, int backgroundColor, int packedLight) {
        return (int) x;
    }
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}

// Host stand-in (not shipped with the mod): Minecraft's text colour value held by a Style.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** An RGB text colour, optionally named after the formatting code it came from. */
public final class TextColor {
    private final int value;
    private final String name;

    TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    static TextColor fromRgb(int value) {
        return new TextColor(value, null);
    }

    static TextColor fromFormatting(ChatFormatting formatting) {
        return new TextColor(formatting.color(), formatting.name().toLowerCase(Locale.ROOT));
    }

    /** The RGB value (getValue). */
    public int m_131265_() {
        return this.value;
    }

    /** The JSON form: the formatting name for a named colour, else #RRGGBB. */
    String serialize() {
        return this.name != null ? this.name : String.format(Locale.ROOT, "#%06X", this.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == this.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}

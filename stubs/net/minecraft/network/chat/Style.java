// Host stand-in (not shipped with the mod): Minecraft's immutable text style (colour and format flags).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * Immutable style of a component. Each flag is null while unset; every withX member
 * returns a new style and leaves this one unchanged.
 */
public final class Style {
    static final Style EMPTY = new Style(null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.obfuscated = obfuscated;
    }

    /** The colour, or null when unset (getColor). */
    public TextColor m_131135_() {
        return this.color;
    }

    /** Copy with an RGB colour (withColor(int)). */
    public Style m_178520_(int rgb) {
        return new Style(TextColor.fromRgb(rgb), this.bold, this.italic, this.underlined, this.obfuscated);
    }

    /** Copy with the bold flag (withBold). */
    public Style m_131136_(Boolean bold) {
        return new Style(this.color, bold, this.italic, this.underlined, this.obfuscated);
    }

    /** Copy with the italic flag (withItalic). */
    public Style m_131155_(Boolean italic) {
        return new Style(this.color, this.bold, italic, this.underlined, this.obfuscated);
    }

    /** Copy with the underlined flag (withUnderlined). */
    public Style m_131162_(Boolean underlined) {
        return new Style(this.color, this.bold, this.italic, underlined, this.obfuscated);
    }

    /** Copy with a formatting code applied: a colour code sets the colour, a format code its flag. */
    Style applyFormat(ChatFormatting formatting) {
        if (formatting.color() != null) {
            return new Style(TextColor.fromFormatting(formatting), this.bold, this.italic, this.underlined, this.obfuscated);
        }
        // OBFUSCATED is the only format code the mod uses.
        return new Style(this.color, this.bold, this.italic, this.underlined, Boolean.TRUE);
    }

    boolean isEmpty() {
        return this.equals(EMPTY);
    }

    /** Appends the set style fields as JSON members, each preceded by a comma. */
    void appendJson(StringBuilder json) {
        if (this.color != null) {
            json.append(",\"color\":\"").append(this.color.serialize()).append('"');
        }
        appendFlag(json, "bold", this.bold);
        appendFlag(json, "italic", this.italic);
        appendFlag(json, "underlined", this.underlined);
        appendFlag(json, "obfuscated", this.obfuscated);
    }

    private static void appendFlag(StringBuilder json, String name, Boolean value) {
        if (value != null) {
            json.append(",\"").append(name).append("\":").append(value);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style
                && Objects.equals(style.color, this.color)
                && Objects.equals(style.bold, this.bold)
                && Objects.equals(style.italic, this.italic)
                && Objects.equals(style.underlined, this.underlined)
                && Objects.equals(style.obfuscated, this.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + this.color + ", bold=" + this.bold + ", italic=" + this.italic
                + ", underlined=" + this.underlined + ", obfuscated=" + this.obfuscated + "}";
    }
}

// Host stand-in (not shipped with the mod): Minecraft's chat formatting codes, only the values the mod uses.
package net.minecraft;

/**
 * The formatting codes the mod applies to chat components. Each value carries its
 * formatting code character and, for colours, its RGB value; format codes such as
 * OBFUSCATED carry no colour.
 */
public enum ChatFormatting {
    DARK_AQUA('3', 0x00AAAA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    BLUE('9', 0x5555FF),
    OBFUSCATED('k', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The character after the section sign in a legacy formatting code. */
    public char code() {
        return this.code;
    }

    /** The RGB colour, or null for a format code. */
    public Integer color() {
        return this.color;
    }

    @Override
    public String toString() {
        return "\u00a7" + this.code;
    }
}

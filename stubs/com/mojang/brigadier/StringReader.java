// Host stand-in (not shipped with the mod): a cursor over a typed command line, used by argument types.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads a run of letters, digits and {@code _ - . +}; may be empty. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isWordChar(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String token = readNumberToken("an integer");
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + token + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String token = readNumberToken("a number");
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid number '" + token + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String token = readNumberToken("a number");
        try {
            return Float.parseFloat(token);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid number '" + token + "'");
        }
    }

    /** An error that points at the current cursor of this line. */
    public CommandSyntaxException error(String message) {
        // Unlike brigadier, which builds its errors from built-in exception types with their own
        // wording, this stub makes every reader error from plain text plus the current cursor.
        return new CommandSyntaxException(message, string, cursor);
    }

    private String readNumberToken(String what) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) {
            cursor++;
        }
        if (start == cursor) {
            throw error("Expected " + what);
        }
        return string.substring(start, cursor);
    }

    private static boolean isWordChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}

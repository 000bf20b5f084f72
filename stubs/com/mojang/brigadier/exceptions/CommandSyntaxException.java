// Host stand-in (not shipped with the mod): brigadier's checked error for a bad or failed command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** {@code input} and {@code cursor} locate the error in the typed line; input may be null. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** The message, followed by the typed line with a marker where reading stopped. */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) {
            return message;
        }
        int at = Math.min(cursor, input.length());
        return message + " (at position " + at + ": " + input.substring(0, at) + "<<HERE>>" + input.substring(at) + ")";
    }
}

// Host stand-in (not shipped with the mod): brigadier's factory for errors whose text depends on one value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    /** {@code function} turns the offending value into the error's message. */
    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object value) {
        return new CommandSyntaxException(function.apply(value).getString());
    }
}

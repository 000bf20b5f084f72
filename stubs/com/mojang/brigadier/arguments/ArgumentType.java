// Host stand-in (not shipped with the mod): brigadier's parser for one argument of a command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads this argument from the reader's cursor on, leaving the cursor after it. */
    T parse(StringReader reader) throws CommandSyntaxException;
}

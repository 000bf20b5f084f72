// Host stand-in (not shipped with the mod): brigadier's text of an error or tooltip (chat components are messages).
package com.mojang.brigadier;

public interface Message {
    String getString();
}

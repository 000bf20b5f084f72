// Host stand-in (not shipped with the mod): brigadier's collector of tab-completion texts for a partly typed argument.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    /** {@code start} is where the argument being completed begins in {@code input}. */
    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    /** The part of the argument typed so far. */
    public String getRemaining() {
        return remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(result));
    }
}

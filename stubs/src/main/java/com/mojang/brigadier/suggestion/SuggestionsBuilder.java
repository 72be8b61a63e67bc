// Stand-in for Brigadier's SuggestionsBuilder (not the real library): collects the completions offered for the text typed so far.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    /** remaining: the argument's text typed so far */
    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    /** Offers the text when it starts with what was typed. */
    public SuggestionsBuilder suggest(String text) {
        if (text.toLowerCase().startsWith(remaining.toLowerCase())) result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}

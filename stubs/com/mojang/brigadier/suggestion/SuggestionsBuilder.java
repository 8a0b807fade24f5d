// Stand-in for brigadier's SuggestionsBuilder (com.mojang.brigadier.suggestion): gathers completions for the text after a start index.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return remaining; }
    public String getRemainingLowerCase() { return remaining.toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }

    public Suggestions build() {
        // Suggestions are kept in the order given and not merged or de-duplicated, and the range
        // always starts here; brigadier sorts and de-duplicates them and gives an empty result a
        // range at zero.
        return new Suggestions(StringRange.between(start, input.length()), new ArrayList<>(result));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}

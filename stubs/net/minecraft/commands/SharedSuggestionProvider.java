// Stand-in for Minecraft's SharedSuggestionProvider (net.minecraft.commands): permission check of a source and the suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    boolean hasPermission(int level);

    /** Whether the typed text starts the candidate, or one of its '_'-separated parts. */
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); ++i) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (matchesSubStr(remaining, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> values, SuggestionsBuilder builder) {
        return suggest(values, builder);
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) values::iterator, builder);
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) {
        return suggest(Stream.of(values), builder);
    }

    static CompletableFuture<Suggestions> m_82967_(String[] values, SuggestionsBuilder builder) {
        return suggest(values, builder);
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean full = remaining.indexOf(':') > -1;
        values.forEach(id -> {
            String text = id.toString();
            // Without a colon this stub matches the path under any namespace, so typing sto offers
            // mymod:stone; the game matches the namespace, or the path only for minecraft ids.
            if (full ? matchesSubStr(remaining, text)
                    : matchesSubStr(remaining, text.substring(text.indexOf(':') + 1)) || matchesSubStr(remaining, text)) {
                builder.suggest(text);
            }
        });
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> values, SuggestionsBuilder builder) {
        return suggestResource(values, builder);
    }
}

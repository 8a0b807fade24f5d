package com.alvevo.authcore.api;

import com.alvevo.authcore.AuthNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Lends an authority's madness to a player, plus whatever extra the
 * authority's mod registered for it.
 */
public final class BorrowedMadness {
    private BorrowedMadness() {}

    private static final Map<String, BiConsumer<ServerPlayer, Integer>> EXTRAS =
            new ConcurrentHashMap<>();

    /** Registers what else a lend does, given the player and the ticks.
     * Keyed by authority namespace, and optional. */
    public static void onLend(String namespace, BiConsumer<ServerPlayer, Integer> extra) {
        // One extra per namespace. A later registration replaces the earlier one.
        EXTRAS.put(namespace, extra);
    }

    /**
     * Madness of {@code sin} at {@code stage}, for {@code ticks}. Does nothing
     * on a null player or authority, or a non-positive stage or duration.
     */
    public static void lend(ServerPlayer to, Authority sin, int stage, int ticks) {
        if (to == null || sin == null || stage <= 0 || ticks <= 0) return;
        AuthNetwork.borrowMadness(to, sin, stage, ticks);
        // Looked up by the authority id's namespace.
        var extra = EXTRAS.get(sin.id().getNamespace());
        if (extra != null) {
            // Runs after the madness is already lent. A throwing extra neither undoes it nor
            // reaches the caller.
            try { extra.accept(to, ticks); } catch (RuntimeException ignore) {}
        }
    }
}

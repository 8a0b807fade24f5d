package com.alvevo.authcore.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * Who is on the dev <b>free use</b> toggles. There are two, one for moves and one for gauges, set independently.
 */
public final class FreeUse {

    /** Players with free moves. */
    private static final Set<UUID> MOVES = new HashSet<>();
    /** Players with free gauges. */
    private static final Set<UUID> GAUGES = new HashSet<>();

    private FreeUse() {
    }

    /**
     * Plain in-memory sets keyed by UUID, with no locking. They are empty again after a restart. A
     * null player is never free.
     */
    public static boolean moves(Player player) {
        return player != null && MOVES.contains(player.m_20148_());
    }

    public static boolean gauges(Player player) {
        return player != null && GAUGES.contains(player.m_20148_());
    }

    /** Turns on or off whichever of the two toggles are asked for; the other is left alone. */
    public static void set(Player p, boolean moves, boolean gauges, boolean on) {
        // With both flags false nothing changes. The player must be non-null whenever either flag
        // is set.
        if (moves) toggle(MOVES, p.m_20148_(), on);
        if (gauges) toggle(GAUGES, p.m_20148_(), on);
    }

    /** Removes a player from both toggles. */
    public static void forget(Player p) {
        // Clears both toggles regardless of which were on.
        MOVES.remove(p.m_20148_());
        GAUGES.remove(p.m_20148_());
    }

    private static void toggle(Set<UUID> set, UUID id, boolean on) {
        if (on) set.add(id); else set.remove(id);
    }
}

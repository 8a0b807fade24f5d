package com.alvevo.authcore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * The hotbar slot we keep empty, per player. Held in memory rather than
 * written to the player's save.
 */
public final class ReservedSlot {
    /**
     * Keyed by UUID, so the entry survives respawn, but nothing here saves it, and it is gone once
     * the server stops.
     */
    private static final Map<UUID, Integer> SLOTS = new ConcurrentHashMap<>();

    private ReservedSlot() {}

    static void set(Player p, int slot) {
        // Only hotbar indices 0 to 8 are kept. Any other value clears the entry, so of() then
        // returns -1.
        if (slot >= 0 && slot <= 8) {
            SLOTS.put(p.getUUID(), slot);
        } else {
            SLOTS.remove(p.getUUID());
        }
    }

    static void forget(Player p) {
        SLOTS.remove(p.getUUID());
    }

    /** The slot we keep empty, or -1 if none is recorded for this player. */
    public static int of(Player p) {
        return SLOTS.getOrDefault(p.getUUID(), -1);
    }
}

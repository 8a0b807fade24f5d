package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;

import java.util.List;

/** The loadouts you have, for the picker to show. */
public final class ClientLoadouts {

    private ClientLoadouts() {}

    private static boolean on = false;
    private static int active = 0;

    // one entry per slot, empty when the slot is
    private static List<String> ids = List.of();

    /** Bumped on every arrival, so readers can tell that the loadouts changed. */
    public static int version = 0;

    public static void accept(AuthNetwork.LoadoutsMsg m) {
        // Bumped on every message, even when nothing in it changed.
        version++;
        on = m.on();
        active = m.active();
        ids = m.ids();
    }

    public static boolean on() { return on; }
    public static int active() { return active; }

    // seven slots per loadout
    public static String slot(int loadout, int n) {
        // One flat list with seven per loadout, so loadout 2, slot 3 is index 17. Past the end
        // reads as "", the same as an empty slot.
        int at = loadout * 7 + n;
        return at < ids.size() ? ids.get(at) : "";
    }
}

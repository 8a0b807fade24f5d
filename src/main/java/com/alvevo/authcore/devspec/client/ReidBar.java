package com.alvevo.authcore.devspec.client;

import com.alvevo.authcore.AuthNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cooldown bar rows for the Reid moves, plus the slot→action-key map
 * used for hotkey hints.
 */
public final class ReidBar {
    private ReidBar() {}

    // {cooldown key, translation key, action key for the hint label}
    private static final String[][] ROWS = {
            {"sever",   "reauthcore.rva.move.sever",   null},
            {"hundred", "reauthcore.rva.move.hundred", null},
            {"",        "reauthcore.rva.move.aura",  null},
            {"",        "reauthcore.rva.move.arrows", null},
    };

    /** cooldown key -> {expiryMs, totalTicks} */
    private static final Map<String, long[]> CD = new HashMap<>();

    /** Bars only while Reid is armed on this client. */
    public static boolean active() {
        return ReidClient.armed();
    }

    static void cooldown(String serverCdKey, int totalTicks) {
        // One tick is taken as 50 ms: 40 ticks expire 2000 ms from now, on the wall clock rather
        // than game time.
        CD.put(serverCdKey, new long[]{
                System.currentTimeMillis() + totalTicks * 50L, totalTicks});
    }

    public static List<AuthNetwork.Slot> slots() {
        List<AuthNetwork.Slot> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String[] row : ROWS) {
            long[] cd = CD.get(row[0]);
            // Remaining ticks round down, so 1999 ms left shows 39; keys with no entry show 0 left
            // and a total of 1.
            int left = cd == null ? 0 : (int) Math.max(0, (cd[0] - now) / 50L);
            out.add(new AuthNetwork.Slot(row[1], left, cd == null ? 1 : (int) Math.max(1, cd[1])));
        }
        return out;
    }

    /** The action key shown as a hint for the given row, or null. */
    public static String key(int index) {
        // Index must not be negative; at or past the row count gives null.
        return index < ROWS.length ? ROWS[index][2] : null;
    }
}

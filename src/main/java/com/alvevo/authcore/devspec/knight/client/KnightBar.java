package com.alvevo.authcore.devspec.knight.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The Knight's cooldowns as this client last heard them (RkNet "cd"), by slot.
 */
public final class KnightBar {
    private KnightBar() {}

    /** slot -> {expiryMs, totalTicks} */
    private static final Map<Integer, long[]> CD = new HashMap<>();

    static void cooldown(int slot, int totalTicks) {
        // One tick is taken as 50 ms, as ReidBar does.
        CD.put(slot, new long[]{System.currentTimeMillis() + totalTicks * 50L, totalTicks});
    }
}

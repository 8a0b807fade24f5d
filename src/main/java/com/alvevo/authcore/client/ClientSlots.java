package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;

import java.util.List;

/** What the slot bar reads. */
public final class ClientSlots {

    private ClientSlots() {}

    private static List<AuthNetwork.Slot> slots = List.of();

    /** When the slots arrived, so their cooldowns can be taken as they pass. */
    private static long stamp;

    public static void accept(AuthNetwork.SlotsMsg m) {
        slots = m.slots();
        stamp = System.currentTimeMillis();
    }

    public static List<AuthNetwork.Slot> slots() { return slots; }

    /** Ticks left on the cooldown now, as a float. */
    public static float cooldownLeft(AuthNetwork.Slot s) {
        // 50 ms to a tick. One second after arrival, a cooldown of 40 reads 20.
        float elapsed = (System.currentTimeMillis() - stamp) / 50f;
        // Never below 0 once the cooldown has run out.
        return Math.max(0f, s.cooldownLeft() - elapsed);
    }

    /** Forget the slots. */
    public static void clear() { slots = List.of(); }
}

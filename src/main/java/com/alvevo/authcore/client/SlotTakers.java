package com.alvevo.authcore.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Lets features take over hotbar slots.
 *
 * Takers register by id with a rank: the highest-ranked active taker whose
 * slot mask covers the slot wins. Registering an id again replaces the
 * earlier registration.
 */
public final class SlotTakers {
    /**
     * Rank above ADDON, so its takers win any slot they share with addon takers.
     */
    public static final int SPEC = 300;
    /** Rank for addon takers, below {@link #SPEC}. */
    public static final int ADDON = 200;

    @FunctionalInterface
    public interface Handler {
        Handler NONE = (slot, clicks, held) -> { };

        void slot(int slot, int clicks, boolean held);
    }

    private record Taker(String id, int rank, int mask, BooleanSupplier active, Handler handler) { }

    private static final List<Taker> ALL = new ArrayList<>();

    private SlotTakers() { }

    /**
     * @param mask bit n set = this taker fires on hotbar slot n
     */
    public static synchronized void register(String id, int rank, int mask,
            BooleanSupplier active, Handler handler) {
        ALL.removeIf(taker -> taker.id().equals(id));
        ALL.add(new Taker(id, rank, mask, active, handler));
        // List.sort is stable, so takers of equal rank keep registration order and the earlier one
        // wins. A re-registered id goes last among its rank.
        ALL.sort(Comparator.comparingInt(Taker::rank).reversed());
    }

    static synchronized Handler taker(int slot) {
        for (Taker taker : ALL)
            if ((taker.mask() & (1 << slot)) != 0 && taker.active().getAsBoolean()) return taker.handler();
        // Null when no active taker covers the slot.
        return null;
    }
}
